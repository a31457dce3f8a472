/*
 * Decides whether a derived field set can be treated as a stateless rule by parsing its
 * expressions and looking for node kinds that make a rule stateful. The constructor fills one
 * shared parser context with the source signature's output ports. For an expression set,
 * isStatelessRule parses each bound expression against that shared context. For a rule binding, it
 * parses the output expressions of each expression transformation in the rule mapplet, each
 * against a fresh context holding only that transformation's input ports. One visitor instance is
 * reset and reused for every parse, so all calls on an instance share its state.
 */
package com.valmeto.profiling.mapping.rule;

import com.valmeto.imf.semanticframework.metadata.utils.AdapterUtils;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.mapping.mapplet.MappletInputTx;
import com.valmeto.metadata.common.mapping.mapplet.MappletOutputTx;
import com.valmeto.metadata.common.sourcespec.BoundExpression;
import com.valmeto.metadata.common.sourcespec.DerivedFieldSet;
import com.valmeto.metadata.common.sourcespec.ExpressionSet;
import com.valmeto.metadata.common.sourcespec.RuleBinding;
import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.metadata.common.transformation.expression.ExpressionTx;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.platform.sdk.expression.IExpression;
import com.valmeto.platform.sdk.expression.IExpressionImpl;
import com.valmeto.platform.sdk.expression.TraversalOrder;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature;
import com.valmeto.products.semanticlayer.interfaces.SemanticExpressionField;
import com.valmeto.products.semanticlayer.interfaces.SemanticExpressionTx;
import com.valmeto.products.semanticlayer.interfaces.SemanticInstance;
import com.valmeto.products.semanticlayer.interfaces.SemanticMapping;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformationField;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Determine if a rule is stateless
 * 
 *
 */
public class StatelessRuleValidatorImpl implements StatelessRuleValidator {

	/**
	 * Reset before each parse because once it records eStatefulRule it skips further checks and
	 * keeps that result.
	 */
	private final StatelessRuleExprVisitor exprVisitor = new StatelessRuleExprVisitor();
	/**
	 * Holds the source signature's ports for the validator's whole life; only the expression-set
	 * branch parses against it.
	 */
	private final StatelessRuleParserContext exprParserContext = new StatelessRuleParserContext();
	
	/**
	 * build the port list of the source
	 * signature on the context.
	 * @param signature signature
	 */
	public StatelessRuleValidatorImpl(SourceSpecSignature signature) {
		// A field whose platform type has no expression mapping makes
		// mapPlatformTypeToExpressionType throw IllegalArgumentException, so construction fails.
		for(SourceSpecSignature.SourceOutputField field : signature.getSourceOutputFields()) {
			exprParserContext.addPort(field.getName(), 
					StatelessRuleParserContext.mapPlatformTypeToExpressionType(field.getType()), 
					(int) field.getPrecision());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isStatelessRule(DerivedFieldSet fieldSet) {
		// Starts as stateless, so a field set of neither kind, an empty expression set or a
		// mapplet without expression transformations all return true.
		RuleType result = RuleType.eStatelessRule;
		
		Set<Mapping> mappings = new LinkedHashSet<Mapping>(1); 
		IExpression expr = null;
				
		try {
			if(fieldSet instanceof ExpressionSet) {
				for(BoundExpression expression : ((ExpressionSet) fieldSet).getExpressions()) {
		            exprVisitor.reset();
		            // The previous parse is disposed before the next is created so only one
		            // expression object is live at a time; the last one is released in the finally
		            // block.
		            if (expr != null) {
		                expr.dispose();
		            }
		            expr = new IExpressionImpl(exprParserContext);
		            //recursively evaluate the expression;
		            result = (RuleType) expr.visit((expression).getExpression(), exprVisitor, 
		            		TraversalOrder.POST_ORDER, false);
		            // Stops at the first non-stateless expression; for example, with three
		            // expressions where the second refers to a mapping variable, the third is
		            // never parsed and the method returns false.
		            if(result != RuleType.eStatelessRule) break;
		        }
			} else if (fieldSet instanceof RuleBinding) {
				Mapping mapping = ((RuleBinding) fieldSet).getRuleMapplet();
				SemanticMapping sm = (SemanticMapping) AdapterUtils.getAdapter(mapping, SemanticMapping.class);
				
				// Only expression transformations are checked; mapplet input and output
				// transformations hold no expressions.
				for(SemanticInstance semInstance :  sm.getAllSemanticInstances()) {
					AbstractTransformation tx = semInstance.getTransformation();
					if(tx instanceof ExpressionTx) {
						// The semantic view of an ExpressionTx instance is cast to
						// SemanticExpressionTx, and the cast throws ClassCastException if it is
						// another type.
						result = handleExpressionTransformation((SemanticExpressionTx) semInstance.getSemanticTransformation());
						if(result == RuleType.eStatefulRule) break;
					} else if (tx instanceof MappletInputTx || tx instanceof MappletOutputTx) {
						//nothing to check
					}
				}
				mappings.add(mapping);
			}
		} finally {
	        // Runs even when parsing throws, so the last expression object is always disposed.
	        if (expr != null) {
	            expr.dispose();
	            expr = null;
	        }
		}
		mappings.clear();
 		return result == RuleType.eStatelessRule;
	}
	
	/**
	 * verify if a transformation is a stateless tx
	 * @param tx tx
	 * @return the rule type found for the transformation
	 */
	private RuleType handleExpressionTransformation(SemanticExpressionTx tx) {
		// Reset once per transformation rather than per field, so once one output is stateful
		// every later visit also reports stateful.
		exprVisitor.reset();
		RuleType result = RuleType.eStatelessRule;
		SemanticExpressionField field = null;
		//a new context holding only the input ports of this tx
		final StatelessRuleParserContext rc = new StatelessRuleParserContext();
		final IExpression expr = new IExpressionImpl(rc);
		try {
			for(SemanticTransformationField f :  tx.getAllSemanticFields()) {
				field = (SemanticExpressionField) f;
				// Inputs are added as they are met in field order, so findOperandMetadata can
				// resolve only inputs already added when an output is parsed.
				if(field.isInput()) {
					rc.addPort(f.getName(), StatelessRuleParserContext.mapPlatformTypeToExpressionType((DataType) field.getType()), (int) f.getPrecision());
				}
				
				// A variable port alone makes the transformation stateful, without parsing
				// anything.
				if(field.isVariable()) {
					result = RuleType.eStatefulRule;
					break;
				}
				// Outputs with a null or empty expression are skipped; a transformation with no
				// parsed outputs stays stateless.
				if(field.isOutput() && field.getExpression() != null && field.getExpression().length() > 0) {
					result = (RuleType) expr.visit(field.getExpression(), exprVisitor, TraversalOrder.POST_ORDER, false);
					
					if(result == RuleType.eStatefulRule) break;
				}
			}     
		} finally {
			expr.dispose();
		}
		return result;
	}
	
	
}
