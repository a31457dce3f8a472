/*
 * Exercises the validation-rule and stateless-rule validators, and the static type mappings of
 * StatelessRuleParserContext. Each validator is built from a signature with NAME (string,
 * precision 20) and AGE (integer, precision 10), which are the names the test expressions use.
 * expressions() builds a set of bound expression texts, and rule() builds a binding backed by a
 * small mapplet. The tests expect a comparison, a NOT/AND combination, or ISNULL or IN at an
 * expression's root to count as a rule, and UPPER or IIF not to. Parameters, SYSDATE, an unknown
 * function or a variable port make a rule stateful.
 */
package com.valmeto.profiling.mapping.rule;

import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.sourcespec.BoundExpression;
import com.valmeto.metadata.common.sourcespec.ExpressionSet;
import com.valmeto.metadata.common.sourcespec.RuleBinding;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.TypeSystem;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.platform.sdk.expression.Type;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature;
import com.valmeto.products.semanticlayer.field.impl.SemanticExpressionFieldImpl;
import com.valmeto.products.semanticlayer.impl.SemanticMappingImpl;
import com.valmeto.products.semanticlayer.interfaces.SemanticExpressionField;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticExpressionTxImpl;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RuleValidatorTest {

    /**
     * Both validators parse against these two fields, so any other name in an expression must come
     * from a mapplet port.
     */
    private static SourceSpecSignature signature() {
        SourceSpecSignature signature = new SourceSpecSignature();
        signature.getSourceOutputFields().add(new SourceSpecSignature.SourceOutputField("NAME", Platform.stringDT, 20));
        signature.getSourceOutputFields().add(new SourceSpecSignature.SourceOutputField("AGE", Platform.integerDT, 10));
        return signature;
    }

    /**
     * Binds every text to the same output name OUT, so a set can hold several expressions for one
     * output. With no texts the set is empty.
     */
    private static ExpressionSet expressions(String... texts) {
        ExpressionSet set = new ExpressionSet();
        for (String text : texts) {
            set.getExpressions().add(new BoundExpression("OUT", text));
        }
        return set;
    }

    /** a rule mapplet holding one expression transformation with an input port IN_NAME and the given output expression */
    private static RuleBinding rule(String outputExpression, boolean withVariable) {
        SemanticMappingImpl mapplet = new SemanticMappingImpl("rule");
        SemanticExpressionTxImpl tx = new SemanticExpressionTxImpl("exp_rule");
        tx.addField(new SemanticExpressionFieldImpl("IN_NAME", Platform.stringDT, 20, 0, true, false));
        // V_COUNT is only flagged as a variable port, yet statelessRules expects its presence
        // alone to make the rule stateful, even when the output expression itself is stateless.
        if (withVariable) {
            SemanticExpressionField variable = new SemanticExpressionFieldImpl("V_COUNT", Platform.integerDT, 10, 0, false, false);
            variable.setVariable(true);
            tx.addField(variable);
        }
        SemanticExpressionField output = new SemanticExpressionFieldImpl("OUT", Platform.stringDT, 20, 0, false, true);
        output.setExpression(outputExpression);
        tx.addField(output);
        mapplet.addTransformation(tx);
        // The binding wraps the mapplet's underlying platform Mapping, so validators receive a
        // field set that is not an ExpressionSet.
        return new RuleBinding((Mapping) mapplet.getAdaptee());
    }

    @Test
    void validationRules() {
        ValidationRuleValidator validator = new ValidationRuleValidatorImpl(signature());
        assertTrue(validator.isValidationRule(expressions("AGE > 18")));
        assertTrue(validator.isValidationRule(expressions("ISNULL(NAME)")));
        assertFalse(validator.isValidationRule(expressions("UPPER(NAME)")));
        // An empty set has no expression to fail the check, so it counts as a rule.
        assertTrue(validator.isValidationRule(expressions()));
    }

    @Test
    void validationRuleBranches() {
        ValidationRuleValidator validator = new ValidationRuleValidatorImpl(signature());
        // only the root decides: a comparison inside a function call does not make it a rule
        assertFalse(validator.isValidationRule(expressions("IIF(AGE > 18, 'adult', 'minor')")));
        // A logical combination at the root is accepted even though its operands are themselves
        // calls and comparisons.
        assertTrue(validator.isValidationRule(expressions("NOT ISNULL(NAME) AND AGE >= 18")));
        // the external function IN counts, matched case-sensitively
        assertTrue(validator.isValidationRule(expressions("IN(AGE, 18, 21)")));
        assertFalse(validator.isValidationRule(expressions("in(AGE, 18, 21)")));
        // every expression of the set must be a rule
        assertFalse(validator.isValidationRule(expressions("AGE > 18", "AGE + 1")));
        // a field set other than an expression set counts as a rule
        assertTrue(validator.isValidationRule(rule("UPPER(IN_NAME)", false)));
    }

    @Test
    void statelessRules() {
        StatelessRuleValidator validator = new StatelessRuleValidatorImpl(signature());
        assertTrue(validator.isStatelessRule(expressions("UPPER(NAME)")));
        // A $$ parameter reference makes the expression stateful even though the arithmetic is
        // plain.
        assertFalse(validator.isStatelessRule(expressions("AGE + $$LIMIT")));
        // SYSDATE on its own is enough to make the expression stateful.
        assertFalse(validator.isStatelessRule(expressions("SYSDATE")));
        assertFalse(validator.isStatelessRule(rule("UPPER(IN_NAME)", true)));
        // Concatenation with a literal keeps the rule stateless when there is no variable port.
        assertTrue(validator.isStatelessRule(rule("UPPER(IN_NAME) || 'X'", false)));
    }

    @Test
    void statelessRuleBranches() {
        StatelessRuleValidator validator = new StatelessRuleValidatorImpl(signature());
        // one stateful expression among stateless ones decides
        assertFalse(validator.isStatelessRule(expressions("UPPER(NAME)", "MY_UDF(NAME)")));
        // the validator is reused: an earlier stateful answer does not carry over
        assertTrue(validator.isStatelessRule(expressions("LENGTH(NAME) > AGE")));
        // a mapplet output expression is parsed against the mapplet's own input ports
        assertFalse(validator.isStatelessRule(rule("IN_NAME || TO_CHAR(SYSDATE)", false)));
        // NAME is a signature field, not a port of the mapplet, so parsing the output expression
        // throws IllegalArgumentException rather than answering false.
        assertThrows(IllegalArgumentException.class, () -> validator.isStatelessRule(rule("UPPER(NAME)", false)));
    }

    @Test
    void typeMapping() {
        // bigInteger narrows to INT on the way in, while text and decimal map to their Unicode and
        // high-precision counterparts.
        assertEquals(Type.INT, StatelessRuleParserContext.mapPlatformTypeToExpressionType(Platform.bigIntegerDT));
        assertEquals(Type.UNISTRING, StatelessRuleParserContext.mapPlatformTypeToExpressionType(Platform.textDT));
        assertEquals(Type.HIPRECDECIMAL, StatelessRuleParserContext.mapPlatformTypeToExpressionType(Platform.decimalDT));
        // On the way back BOOLEAN becomes integer. BIGINT is the only way to get bigInteger back.
        assertEquals(Platform.integerDT, StatelessRuleParserContext.mapExpressionTypeToPlatformType(Type.BOOLEAN));
        assertEquals(Platform.bigIntegerDT, StatelessRuleParserContext.mapExpressionTypeToPlatformType(Type.BIGINT));
        assertEquals(Platform.stringDT, StatelessRuleParserContext.mapExpressionTypeToPlatformType(Type.STRING));
        // The NULL expression type has no platform type and maps to null instead of throwing.
        assertNull(StatelessRuleParserContext.mapExpressionTypeToPlatformType(Type.NULL));
        // round trip is not the identity
        assertEquals(Platform.integerDT, StatelessRuleParserContext.mapExpressionTypeToPlatformType(
                StatelessRuleParserContext.mapPlatformTypeToExpressionType(Platform.bigIntegerDT)));
    }

    @Test
    void unsupportedTypeStopsTheValidator() {
        // A data type from a type system with no mapping. Both validator constructors are expected
        // to throw the same exception once the signature holds a field of this type.
        DataType other = new DataType("xml", new TypeSystem("Other"));
        assertThrows(IllegalArgumentException.class, () -> StatelessRuleParserContext.mapPlatformTypeToExpressionType(other));
        SourceSpecSignature signature = signature();
        signature.getSourceOutputFields().add(new SourceSpecSignature.SourceOutputField("DOC", other, 100));
        assertThrows(IllegalArgumentException.class, () -> new ValidationRuleValidatorImpl(signature));
        assertThrows(IllegalArgumentException.class, () -> new StatelessRuleValidatorImpl(signature));
    }

    @Test
    void stringPortsRegisterAsUnicode() {
        // addPort stores STRING as UNISTRING, and reset() drops the registered ports, so a later
        // lookup of NAME gives null.
        StatelessRuleParserContext context = new StatelessRuleParserContext();
        context.addPort("NAME", Type.STRING, 20);
        assertEquals(Type.UNISTRING, context.findOperandMetadata("NAME").getType());
        context.reset();
        assertNull(context.findOperandMetadata("NAME"));
    }
}
