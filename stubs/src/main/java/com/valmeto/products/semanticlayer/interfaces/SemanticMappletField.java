// Stand-in for the semantic layer's view of a field of a mapplet instance.
package com.valmeto.products.semanticlayer.interfaces;

import com.valmeto.metadata.common.transformation.TransformationField;

public interface SemanticMappletField extends SemanticTransformationField {
    /** the field inside the mapplet that this field stands for */
    void setMappletField(TransformationField mappletField);
}
