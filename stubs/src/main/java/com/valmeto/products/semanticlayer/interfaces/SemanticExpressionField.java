// Stand-in for the semantic layer's view of a field of an expression transformation.
package com.valmeto.products.semanticlayer.interfaces;

public interface SemanticExpressionField extends SemanticTransformationField {
    boolean isInput();

    boolean isOutput();

    boolean isVariable();

    void setVariable(boolean variable);

    String getExpression();

    void setExpression(String expression);
}
