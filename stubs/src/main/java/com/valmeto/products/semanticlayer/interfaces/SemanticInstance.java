// Stand-in for the semantic layer's view of an instance in a platform mapping.
package com.valmeto.products.semanticlayer.interfaces;

import com.valmeto.metadata.common.transformation.AbstractTransformation;

import java.util.List;

public interface SemanticInstance {
    /** the platform instance this view stands for */
    Object getAdaptee();

    AbstractTransformation getTransformation();

    /** the semantic view of the instance's transformation */
    SemanticTransformation getSemanticTransformation();

    /** the field views of the instance's transformation, in order */
    List<SemanticTransformationField> getAllSemanticFields();
}
