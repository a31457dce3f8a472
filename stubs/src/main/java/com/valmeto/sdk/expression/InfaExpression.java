// Stand-in for an expression of the run-time engine, written against the fields of an instance.
package com.valmeto.sdk.expression;

import com.valmeto.metadata.common.mapping.Instance;

public class InfaExpression {
    private final String expression;
    private final Instance instance;

    public InfaExpression(String expression, Instance instance) {
        this.expression = expression;
        this.instance = instance;
    }

    public String getExpression() {
        return expression;
    }

    public Instance getInstance() {
        return instance;
    }
}
