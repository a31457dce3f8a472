// Stand-in for the semantic layer's view of a platform transformation.
package com.valmeto.products.semanticlayer.interfaces;

import com.valmeto.metadata.common.transformation.AbstractTransformation;

import java.util.List;

public interface SemanticTransformation {
    String getName();

    /** the platform transformation this view stands for */
    AbstractTransformation getAdaptee();

    List<SemanticTransformationField> getAllSemanticFields();

    /** the field view of that name, or null */
    SemanticTransformationField getSemanticField(String name);

    /** the views of the transformation's data interfaces, in order */
    List<SemanticTransformationDataInterface> getAllSemanticTransformationDataInterfaces();
}
