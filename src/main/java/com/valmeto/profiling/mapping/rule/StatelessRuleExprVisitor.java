package com.valmeto.profiling.mapping.rule;

import com.valmeto.platform.sdk.expression.INodeMetadata;
import com.valmeto.platform.sdk.expression.IVisitor;
import com.valmeto.platform.sdk.expression.NodeType;

/**
 * This visitor is used to
 * parse a mapplet expression.
 * if one of the refered 
 * node(s) is a pmd object or
 * expression object the expression
 * is to be consided not a sateless
 * expression
 *
 */
public class StatelessRuleExprVisitor implements IVisitor<RuleType> {

	/**
	 * Starts as stateless. Only visitNode changes it, only to eStatefulRule, and only reset puts
	 * it back.
	 */
	private RuleType type = RuleType.eStatelessRule;
	
	/**
	 * The visitor is reused across expressions, so call this before each one or an earlier
	 * stateful result carries over.
	 */
	public void reset() {
		type = RuleType.eStatelessRule;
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
	 * visits a node and marks if it is
	 * a extended expression
	 */
	@Override
	public boolean visitNode(INodeMetadata metadata) {
		//if we already know it is a stateful rule
		//then we skip complex checks. 
		if(type == RuleType.eStatefulRule) return true;
		final NodeType nodeType = metadata.getType();
		switch(nodeType) {
			// Variables, external functions, macros, procedures and system time values make the
			// rule stateful. Other node types leave the result unchanged.
			case MapVar: case WFVar: case ExtFunc: case Macro: 
			case Sp: case Ext: case SESSSTARTTIME: case SYSDATE:
			case WORKFLOWSTARTTIME: case Systimestamp:
			case SetCountVar: case SetMaxVar: case SetMinVar:
			case SetVar:
				type = RuleType.eStatefulRule;
		}
		// Always true, so the traversal visits every node.
		return true;
	}
}
