/*
 * Decides whether every expression in a derived field set ends in a boolean, IS NULL or IN node at
 * its root. The constructor registers the source signature's output ports in a shared parser
 * context. isValidationRule then parses each bound expression against that context with one reused
 * visitor, stopping at the first expression that fails the check.
 */
package com.valmeto.profiling.mapping.rule;

import com.valmeto.metadata.common.sourcespec.BoundExpression;
import com.valmeto.metadata.common.sourcespec.DerivedFieldSet;
import com.valmeto.metadata.common.sourcespec.ExpressionSet;
import com.valmeto.platform.sdk.expression.IExpression;
import com.valmeto.platform.sdk.expression.IExpressionImpl;
import com.valmeto.platform.sdk.expression.TraversalOrder;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature;

import java.util.Iterator;

/**
 * 
 * Validation Rule Validator
 * @see ValidationRuleValidator
 */
public class ValidationRuleValidatorImpl implements ValidationRuleValidator {
	
    /**
     * Reset before each expression because once it reports eValidationRule it ignores all later
     * nodes.
     */
    private final ValidationRuleExprVisitor exprVisitor = new ValidationRuleExprVisitor();
	private final StatelessRuleParserContext exprParserContext = new StatelessRuleParserContext();
	
	public ValidationRuleValidatorImpl(SourceSpecSignature signature) {
		// An output field whose platform type has no expression mapping throws
		// IllegalArgumentException here and aborts construction.
		for(SourceSpecSignature.SourceOutputField field : signature.getSourceOutputFields()) {
			exprParserContext.addPort(field.getName(), 
					StatelessRuleParserContext.mapPlatformTypeToExpressionType(field.getType()), 
					(int) field.getPrecision());
		}
	}

	@Override
	public boolean isValidationRule(DerivedFieldSet fieldSet) {
		// Starts as validation, so any field set that is not an ExpressionSet, and an empty one,
		// returns true.
		RuleType result = RuleType.eValidationRule;
		IExpression expr = null;
		try {
			if(fieldSet instanceof ExpressionSet) {
				Iterator<BoundExpression> expressions = ((ExpressionSet) fieldSet).getExpressions().iterator();
				while(expressions.hasNext()) {
				    BoundExpression boundExpr = expressions.next();
				    exprVisitor.reset();
				    if (expr != null) {
				        expr.dispose();
				    }
				    expr = new IExpressionImpl(exprParserContext);
				    //recursively evaluate the expression;
				    result = (RuleType) expr.visit(boundExpr.getExpression(), exprVisitor, 
				    		TraversalOrder.POST_ORDER, false);
				    // An expression whose root is not boolean, IS NULL or IN leaves the visitor at
				    // eNone and ends the loop; for example, with two expressions where the first
				    // root is a comparison and the second is arithmetic, the results are
				    // validation then none, so the method returns false.
				    if(result != RuleType.eValidationRule) break;
				}
			}
		} finally {
	        if (expr != null) {
	            expr.dispose();
	            expr = null;
	        }
		}
 		return result == RuleType.eValidationRule;
	}

}
