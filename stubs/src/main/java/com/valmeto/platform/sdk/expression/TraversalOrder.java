// Stand-in for the order in which the platform's expression parser visits the nodes of a parsed expression.
package com.valmeto.platform.sdk.expression;

public enum TraversalOrder {
    /** a node before its arguments */
    PRE_ORDER,
    /** the arguments of a node before the node, so the root comes last */
    POST_ORDER
}
