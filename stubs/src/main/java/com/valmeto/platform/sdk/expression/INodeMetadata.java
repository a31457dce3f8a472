// Stand-in for one node of an expression parsed by the platform's expression parser.
package com.valmeto.platform.sdk.expression;

public interface INodeMetadata {
    NodeType getType();

    boolean isRoot();

    String getNodeToken();
}
