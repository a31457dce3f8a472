// Stand-in for the semantic layer's view of a field of a platform transformation.
package com.valmeto.products.semanticlayer.interfaces;

import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.common.types.Type;

public interface SemanticTransformationField {
    String getName();

    Type getType();

    long getPrecision();

    /** the platform field this view stands for */
    TransformationField getAdaptee();
}
