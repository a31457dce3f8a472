// Stand-in for a visitor the platform's expression parser calls on each node of a parsed expression.
package com.valmeto.platform.sdk.expression;

public interface IVisitor<T> {
    T getResult();

    /** called once with the expression text before any node */
    boolean init(String expressionString);

    /** called on each node; false stops the traversal */
    boolean visitNode(INodeMetadata metadata);
}
