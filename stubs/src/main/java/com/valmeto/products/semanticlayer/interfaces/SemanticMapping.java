// Stand-in for the semantic layer's view of a platform mapping.
package com.valmeto.products.semanticlayer.interfaces;

import com.valmeto.metadata.common.mapping.Characteristic;
import com.valmeto.metadata.common.runtime.RuntimeCharacteristic;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.common.typesystem.typelibrary.TypeLibrary;

import java.util.List;

public interface SemanticMapping {
    String getName();

    /** the platform mapping this view stands for */
    Object getAdaptee();

    List<SemanticInstance> getAllSemanticInstances();

    /** places the transformation in the mapping and gives its instance */
    SemanticInstance addTransformation(SemanticTransformation transformation);

    /** the live list of the mapping's characteristics */
    List<Characteristic> getCharacteristics();

    /** the first run-time characteristic; when there is none, a new one added to the list if create, else null */
    RuntimeCharacteristic getRuntimeCharacteristic(boolean create);

    TypeLibrary getDefinedLibraries();

    void setDefinedLibraries(TypeLibrary typeLibrary);

    /** links a field of one instance (or the feature inside it, where one is given) to a field (or feature) of another */
    void createAndLinkPorts(SemanticInstance fromInstance, SemanticTransformationField fromField, StructuralFeature fromFeature,
                            SemanticInstance toInstance, SemanticTransformationField toField, StructuralFeature toFeature,
                            boolean option);

    /**
     * links the columns of one instance, from the index given on, to the columns of another, from the index given on,
     * pair by pair while both have columns; the columns are the fields in order, a field of a structured type
     * counting as the features of that type
     */
    void linkTxByColIdx(SemanticInstance fromInstance, int fromIndex, SemanticInstance toInstance, int toIndex, boolean option);

    void linkTxByColIdx(SemanticInstance fromInstance, int fromIndex, SemanticInstance toInstance, int toIndex);
}
