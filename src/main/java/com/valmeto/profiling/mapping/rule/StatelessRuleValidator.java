package com.valmeto.profiling.mapping.rule;

import com.valmeto.metadata.common.sourcespec.DerivedFieldSet;

/**
 * Validator interface
 * that is used to determine 
 * if a rule is stateless
 * @see StatelessRuleValidatorImpl
 */
public interface StatelessRuleValidator {
	/**
	 * Indicates whether the 
	 * dervied fieldset is a stateless rule
	 * @return true if the fieldset is stateless,
	 * otherwise false 
	 */
	public boolean isStatelessRule(DerivedFieldSet fieldSet);
}
