// Stand-in for one derived field of an expression set: its name and the expression that computes it.
package com.valmeto.metadata.common.sourcespec;

public class BoundExpression {
    private final String name;
    private final String expression;

    public BoundExpression(String name, String expression) {
        this.name = name;
        this.expression = expression;
    }

    public String getName() {
        return name;
    }

    public String getExpression() {
        return expression;
    }
}
