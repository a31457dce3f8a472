// Stand-in for an expression of the platform's expression language, parsed against a parser context.
package com.valmeto.platform.sdk.expression;

public interface IExpression {
    Object visit(String expression, IVisitor<?> visitor, TraversalOrder order, boolean flag);

    void dispose();
}
