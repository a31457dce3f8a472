// Stand-in for the context the platform's expression parser resolves names against.
package com.valmeto.platform.sdk.expression;

public interface IParserContext {
    IFunctionMetadata findFunctionMetadata(String function, IOperandMetadata[] arguments);

    IOperandMetadata findOperandMetadata(String operand);

    int findToken(String string, int fromPosition);
}
