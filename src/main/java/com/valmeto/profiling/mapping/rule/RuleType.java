package com.valmeto.profiling.mapping.rule;

/**
 * Describes the type of the rule
 *
 */
public enum RuleType {
    /* rule is a mapplet that has no reference
	 * to stateful declared objects, function or
	 * pmd specific macros
	 */
    eStatelessRule,
    /* rule is a mapplet that has reference to
     * a stateful expression object.
     * ex: var port, pmd, declared macros etc
     */
    eStatefulRule,
    /*rule terminates in a bolean (including isnull)
     * statement.
     */
    eValidationRule,
    /*Undetermined type.*/
    eNone,
}
