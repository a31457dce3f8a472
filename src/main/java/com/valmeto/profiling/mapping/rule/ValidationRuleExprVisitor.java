package com.valmeto.profiling.mapping.rule;

import com.valmeto.platform.sdk.expression.INodeMetadata;
import com.valmeto.platform.sdk.expression.IVisitor;
import com.valmeto.platform.sdk.expression.NodeType;

/**
 *  This visitor is used to
 * determine if a given expression
 * terminates in a boolean or 
 * IS NULL statement.isValidationRule
 *
 */
public class ValidationRuleExprVisitor implements IVisitor<RuleType> {
	/**
	 * Starts as eNone. visitNode can only move it to eValidationRule.
	 */
	private RuleType type;
	private String IN_METHOD =  "IN";
	
	public ValidationRuleExprVisitor() {
		type = RuleType.eNone;
	}

	public void reset() {
		type = RuleType.eNone;
	}
	
	/**
	 * Returns the type of rule for the visited nodes
	 */
	@Override
	public RuleType getResult() {
		return type;
	}
	
	@Override
	public boolean init(String expressionString) {
		return true;
	}
	
	/**
	 * visitNode determines if the root node is a boolean,
	 * IS NULL or IN statement;
	 */
	@Override
	public boolean visitNode(INodeMetadata metadata) {
		// Once the expression is a validation rule, further nodes are ignored.
		if(type == RuleType.eValidationRule) return true;
		// Only the root node is examined. In post-order traversal the root is visited last.
		if(!metadata.isRoot()) return true;
		final NodeType nodeType = metadata.getType();

		if(nodeType.isBooleanType()) {type = RuleType.eValidationRule; return true;}
		switch(nodeType) {
		case IsNull:
			type = RuleType.eValidationRule;
			break;
		// An external function counts only when its trimmed token is exactly "IN". The match is
		// case-sensitive.
		case ExtFunc:
			String token = metadata.getNodeToken();
			if(IN_METHOD.equals(token.trim())) type = RuleType.eValidationRule;
			break;
		}

    	return true;
    }
	
}
