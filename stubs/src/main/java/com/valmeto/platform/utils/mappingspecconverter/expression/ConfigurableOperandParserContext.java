// Stand-in for the platform's parser context built from a list of operands (name, type, precision).
package com.valmeto.platform.utils.mappingspecconverter.expression;

import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.platform.sdk.expression.IFunctionMetadata;
import com.valmeto.platform.sdk.expression.IOperandMetadata;
import com.valmeto.platform.sdk.expression.IOperandMetadataImpl;
import com.valmeto.platform.sdk.expression.IParserContext;
import com.valmeto.platform.sdk.expression.Type;

import java.util.HashMap;
import java.util.Map;

public class ConfigurableOperandParserContext implements IParserContext {
    private final Map<String, IOperandMetadata> operands = new HashMap<String, IOperandMetadata>();
    private boolean initialized;

    public void addOperand(String name, DataType type, long precision) {
        if (initialized) throw new IllegalStateException("Operands are added before finishInit");
        operands.put(name, new IOperandMetadataImpl(expressionType(type), (int) precision));
    }

    /** ends the adding of operands */
    public void finishInit() {
        initialized = true;
    }

    private static Type expressionType(DataType type) {
        if (type == Platform.integerDT || type == Platform.bigIntegerDT) return Type.INT;
        if (type == Platform.decimalDT) return Type.HIPRECDECIMAL;
        if (type == Platform.doubleDT) return Type.FLOAT;
        if (type == Platform.dateDT) return Type.DATE;
        if (type == Platform.binaryDT) return Type.BINARY;
        return Type.UNISTRING;
    }

    public IFunctionMetadata findFunctionMetadata(String function, IOperandMetadata[] arguments) {
        return null;
    }

    public IOperandMetadata findOperandMetadata(String operand) {
        return operands.get(operand);
    }

    /** the position of the first operand name in the string at or after the position, or -1 */
    public int findToken(String string, int fromPosition) {
        int found = -1;
        for (String name : operands.keySet()) {
            int at = string.indexOf(name, fromPosition);
            if (at >= 0 && (found < 0 || at < found)) found = at;
        }
        return found;
    }
}
