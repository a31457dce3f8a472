// Stand-in for the platform's visitor that collects the ports an expression reads, in the order visited.
package com.valmeto.platform.utils.mappingspecconverter.expression;

import com.valmeto.platform.sdk.expression.INodeMetadata;
import com.valmeto.platform.sdk.expression.IVisitor;
import com.valmeto.platform.sdk.expression.NodeType;

import java.util.LinkedHashSet;
import java.util.Set;

public class FindOperandsVisitor implements IVisitor<Set<String>> {
    private final Set<String> operands = new LinkedHashSet<String>();

    public Set<String> getResult() {
        return operands;
    }

    public boolean init(String expressionString) {
        operands.clear();
        return true;
    }

    public boolean visitNode(INodeMetadata metadata) {
        if (metadata.getType() == NodeType.Port) operands.add(metadata.getNodeToken());
        return true;
    }
}
