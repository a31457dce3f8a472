// Stand-in for one derived field of an expression set: its name, the expression that computes it and its type.
package com.valmeto.metadata.common.sourcespec;

import com.valmeto.metadata.common.typesystem.DataType;

public class BoundExpression {
    private final String name;
    private final String expression;
    private DataType type;
    private long precision;
    private int scale;

    public BoundExpression(String name, String expression) {
        this.name = name;
        this.expression = expression;
    }

    public BoundExpression(String name, String expression, DataType type, long precision, int scale) {
        this(name, expression);
        this.type = type;
        this.precision = precision;
        this.scale = scale;
    }

    public String getName() {
        return name;
    }

    public String getExpression() {
        return expression;
    }

    public DataType getType() {
        return type;
    }

    public long getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }
}
