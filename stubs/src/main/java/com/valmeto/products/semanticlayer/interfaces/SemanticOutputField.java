// Stand-in for the semantic layer's view of a field of an output transformation.
package com.valmeto.products.semanticlayer.interfaces;

import com.valmeto.metadata.common.types.Type;

public interface SemanticOutputField extends SemanticTransformationField {
    void setType(Type type);
}
