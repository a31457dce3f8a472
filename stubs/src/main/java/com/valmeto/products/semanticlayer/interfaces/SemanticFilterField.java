// Stand-in for the semantic layer's view of a field of a filter transformation.
package com.valmeto.products.semanticlayer.interfaces;

import com.valmeto.metadata.common.types.Type;

public interface SemanticFilterField extends SemanticTransformationField {
    void setPrecision(long precision);

    void setScale(int scale);

    void setType(Type type);
}
