// Stand-in for the platform parser's operand description: the type and precision of a named port.
package com.valmeto.platform.sdk.expression;

public class IOperandMetadataImpl implements IOperandMetadata {
    private final Type type;
    private final int precision;

    public IOperandMetadataImpl(Type type, int precision) {
        this.type = type;
        this.precision = precision;
    }

    public Type getType() {
        return type;
    }

    public int getPrecision() {
        return precision;
    }
}
