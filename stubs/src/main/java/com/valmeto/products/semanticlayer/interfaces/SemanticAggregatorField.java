// Stand-in for the semantic layer's view of a field of an aggregator transformation.
package com.valmeto.products.semanticlayer.interfaces;

import com.valmeto.metadata.common.types.Type;

public interface SemanticAggregatorField extends SemanticTransformationField {
    void setPrecision(long precision);

    void setScale(int scale);

    void setType(Type type);

    void setVariable(boolean variable);

    void setInput(boolean input);

    void setOutput(boolean output);

    void setExpression(String expression);

    void setGroupBy(boolean groupBy);
}
