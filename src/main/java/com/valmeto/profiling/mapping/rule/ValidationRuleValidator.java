package com.valmeto.profiling.mapping.rule;

import com.valmeto.metadata.common.sourcespec.DerivedFieldSet;

/**
 * ValidationRuleValidator
 *
 */
public interface ValidationRuleValidator {
	
	/**
	 * Verify if a derived field set is a validation rule or not.
	 * @param fieldSet derived field set
	 * @return true if it is ,otherwise false 
	 */
	public boolean isValidationRule(DerivedFieldSet fieldSet);
}
