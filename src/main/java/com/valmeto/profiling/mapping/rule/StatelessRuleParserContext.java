package com.valmeto.profiling.mapping.rule;

import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.platform.sdk.expression.IFunctionMetadata;
import com.valmeto.platform.sdk.expression.IOperandMetadata;
import com.valmeto.platform.sdk.expression.IOperandMetadataImpl;
import com.valmeto.platform.sdk.expression.IParserContext;
import com.valmeto.platform.sdk.expression.Type;

import java.util.HashMap;
import java.util.Map;

/**
 * This expression parser context 
 * is used by the visitor to
 * parse the rule/mapplet expression
 * into an expression syntax tree.
 *
 */
public class StatelessRuleParserContext implements IParserContext {
	
	/**
	 * Keyed by port name. Adding a port with an existing name replaces the earlier entry.
	 */
	private final Map<String, IOperandMetadata> operands = new HashMap<String, IOperandMetadata>();

	@Override
    public IFunctionMetadata findFunctionMetadata(String function, IOperandMetadata[] arguments) {
        // No function metadata is supplied, so this returns null for every function.
        return null;
    }

	@Override
    public IOperandMetadata findOperandMetadata(String operand) {
        // Returns null for any name not registered through addPort.
        return operands.get(operand);
    }

	@Override
    public int findToken(String string, int fromPosition) {
        // Always 0, whatever the string or start position.
        return 0;
    }

	/**
	 * Adds a new port to the list of ports
	 * @param name of the port
	 * @param type of the port
	 * @param prec of the port
	 */
	public void addPort(final String name, final Type type, final int prec) {
		//string ports are registered as unicode strings
		final Type portType = (type == Type.STRING) ? Type.UNISTRING : type;
        final IOperandMetadataImpl obj = new IOperandMetadataImpl(portType, prec);
        operands.put(name, obj);
	}

	public void reset() {
		operands.clear();
	}
	
	/**
	 * Utility method to convert
	 * from platform to expression
	 * domain
	 * @param platformType Type
	 * @return expression type for the value
	 */
	public static Type mapPlatformTypeToExpressionType(final DataType platformType) {
		// Matches by identity against the Platform constants. Both integerDT and bigIntegerDT
		// become INT. Any unlisted type throws IllegalArgumentException, which also aborts the
		// validator constructors that call this.
		if(platformType == Platform.integerDT)
			return Type.INT;
		else if(platformType == Platform.bigIntegerDT)
			return Type.INT;
		else if(platformType == Platform.decimalDT)
			return Type.HIPRECDECIMAL;
		else if(platformType == Platform.stringDT)
			return Type.UNISTRING;
		else if(platformType == Platform.textDT)
			return Type.UNISTRING;
		else if(platformType == Platform.dateDT)
			return Type.DATE;
		else if(platformType == Platform.doubleDT)
			return Type.FLOAT;
		else if(platformType == Platform.binaryDT)
			return Type.BINARY;
		else 
			throw new IllegalArgumentException();
	}
	
	/**
	 * Utility method to convert
	 * from expression domain type
	 * to platform type
	 * @param expressionType Type
	 * @return dataType for the value
	 */
	public static DataType mapExpressionTypeToPlatformType(final Type expressionType) {
		// Not the inverse of the method above. BOOLEAN becomes integerDT, STRING and UNISTRING
		// both become stringDT, and NULL returns null. For example, bigIntegerDT maps to INT and
		// then back to integerDT.
		if(expressionType == Type.INT)
			return Platform.integerDT;
		else if(expressionType == Type.FLOAT)
			return Platform.doubleDT;
		else if(expressionType == Type.HIPRECDECIMAL)
			return Platform.decimalDT;
		else if(expressionType == Type.DATE)
			return Platform.dateDT;
		else if(expressionType == Type.STRING)
			return Platform.stringDT;
		else if(expressionType == Type.UNISTRING)
			return Platform.stringDT;
		else if(expressionType == Type.BINARY)
			return Platform.binaryDT;
		else if(expressionType == Type.BIGINT)
			return Platform.bigIntegerDT;
		else if(expressionType == Type.BOOLEAN)
			return Platform.integerDT;
		else if(expressionType == Type.NULL)
			return null;
		else 
			throw new IllegalArgumentException();
	}
}
