// Stand-in for the semantic layer's view of a generic (custom) transformation.
package com.valmeto.products.semanticlayer.interfaces;

import com.valmeto.metadata.common.transformation.TransformationScope;

public interface SemanticGenericTx extends SemanticTransformation {
    SemanticGenericInterface addGenericInterface(String name, boolean input, boolean output);

    void setTransformationProperty(String name, String value);

    void setScope(TransformationScope scope);
}
