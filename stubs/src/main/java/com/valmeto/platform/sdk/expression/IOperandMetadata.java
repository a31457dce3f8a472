// Stand-in for the platform parser's description of an operand (a port) that an expression can name.
package com.valmeto.platform.sdk.expression;

public interface IOperandMetadata {
    Type getType();
    int getPrecision();
}
