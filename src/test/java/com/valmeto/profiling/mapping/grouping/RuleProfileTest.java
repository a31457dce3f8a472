/*
 * Builds customer records whose source specs carry a derived expression set and rule mapplet
 * bindings. It then runs a single root function group through SourceAndFunctionCriteria,
 * ValidationRuleCriteria and StatelessRuleCriteria in that order, and checks how the resulting
 * column groups divide the record's fields. The static builders ruleMapplet, derive, expression,
 * rule and hint are also used by other tests. derive mutates the record it is given, so each test
 * builds fresh records through customerWithRules or customer. ruleGrouping feeds each criterion
 * the previous one's output with the same sampling policy and hints, and the tests compare field
 * names through the names and columns helpers.
 */
package com.valmeto.profiling.mapping.grouping;

import com.valmeto.metadata.common.mapping.Instance;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.mapping.mapplet.MappletInputField;
import com.valmeto.metadata.common.mapping.mapplet.MappletInputInterface;
import com.valmeto.metadata.common.mapping.mapplet.MappletInputTx;
import com.valmeto.metadata.common.mapping.mapplet.MappletOutputField;
import com.valmeto.metadata.common.mapping.mapplet.MappletOutputInterface;
import com.valmeto.metadata.common.mapping.mapplet.MappletOutputTx;
import com.valmeto.metadata.common.sourcespec.BoundExpression;
import com.valmeto.metadata.common.sourcespec.DerivedFieldSet;
import com.valmeto.metadata.common.sourcespec.ExpressionSet;
import com.valmeto.metadata.common.sourcespec.RuleBinding;
import com.valmeto.metadata.common.sourcespec.RuleOutput;
import com.valmeto.metadata.common.transformation.TransformationDataInterface;
import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.common.transformation.expression.ExpressionTx;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.profile.AggregateFunction;
import com.valmeto.metadata.profile.FilterCriteria;
import com.valmeto.metadata.profile.FilterMode;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.profiling.mapping.MappingColumnHint;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.utils.ProfileDOMRuleSetBuilder;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.valmeto.profiling.mapping.ProfileFixture.customer;
import static com.valmeto.profiling.mapping.ProfileFixture.field;
import static com.valmeto.profiling.mapping.ProfileFixture.fieldFunction;
import static com.valmeto.profiling.mapping.ProfileFixture.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** How validation and stateless rules of a record's source spec split its column group. */
public class RuleProfileTest {

	/** a rule mapplet as the platform keeps it: input IN_VALUE, an expression giving the output, the output */
	public static Mapping ruleMapplet(String name, String output, DataType type, int precision, String expression) {
		// The three instances are added as input, expression and output, and the two links join
		// them by port name, so the output port must carry the same name in the expression and in
		// the output interface. A test relies on getTransformations listing the expression second
		// when it inserts a variable port there.
		Mapping mapplet = new Mapping(name);
		MappletInputTx inputTx = new MappletInputTx("Input");
		MappletInputInterface inputs = new MappletInputInterface("Input");
		inputs.getTxFields().add(new MappletInputField("IN_VALUE", Platform.stringDT, 255, 0));
		inputTx.getInputInterfaces().add(inputs);
		ExpressionTx expressionTx = new ExpressionTx("exp_" + name);
		TransformationDataInterface ports = new TransformationDataInterface(null, true, true);
		ports.getTxFields().add(new TransformationField("IN_VALUE", Platform.stringDT, 255, 0, true, false));
		// The result port takes the caller's type and precision and holds the expression, which
		// reads the IN_VALUE port by name.
		TransformationField result = new TransformationField(output, type, precision, 0, false, true);
		result.setExpression(expression);
		ports.getTxFields().add(result);
		expressionTx.getTxInterfaces().add(ports);
		MappletOutputTx outputTx = new MappletOutputTx("Output");
		MappletOutputInterface outputs = new MappletOutputInterface("Output");
		outputs.getTxFields().add(new MappletOutputField(output, type, precision, 0));
		outputTx.getOutputInterfaces().add(outputs);
		Instance in = mapplet.addInstance(inputTx);
		Instance exp = mapplet.addInstance(expressionTx);
		Instance out = mapplet.addInstance(outputTx);
		mapplet.addLink(in, "IN_VALUE", exp, "IN_VALUE");
		mapplet.addLink(exp, output, out, output);
		return mapplet;
	}

	/** adds the derived field set to the record's source spec and a profileable virtual field for its output */
	public static ProfileableField derive(ProfileableRecord record, DerivedFieldSet set, String output) {
		// Both the set and the field are appended at the end, so the order of derive calls fixes
		// where the virtual field appears; this is why CITY_KNOWN precedes NAME_STD in the
		// expected column lists.
		record.getSourceSpec().getDerivedFieldSets().add(set);
		ProfileableField field = new ProfileableField(record, output);
		field.setProfileable(true);
		field.setVirtual(true);
		record.getProfileableFields().add(field);
		return field;
	}

	public static ExpressionSet expression(String output, String expression) {
		ExpressionSet set = new ExpressionSet();
		set.setName("exp_" + output);
		// The output is declared an integer of precision 10 whatever the expression returns, and
		// the set is named exp_ plus the output.
		set.getExpressions().add(new BoundExpression(output, expression, Platform.integerDT, 10, 0));
		return set;
	}

	/** the rule mapplet bound to one source field, giving a string output */
	public static RuleBinding rule(Mapping mapplet, String sourceField, String output, int precision) {
		RuleBinding rule = new RuleBinding(mapplet);
		rule.setName(mapplet.getName());
		// Binds the mapplet's only input port to the named source field; the output is declared a
		// string of the given precision even when the mapplet's own output has another type.
		rule.getInputBindings().put("IN_VALUE", sourceField);
		rule.getRuleOutputs().add(new RuleOutput(output, Platform.stringDT, precision, 0));
		return rule;
	}

	/** CUSTOMER with a validation rule CITY_KNOWN on CITY and a rule NAME_STD that standardises NAME */
	public static ProfileableRecord customerWithRules() {
		ProfileableRecord customer = customer();
		// The validation rule is an expression set on CITY whose NOT ISNULL form later comes out
		// as SQL; the rule on NAME outputs 40 characters, the width used in the 2 MB cardinality
		// example.
		derive(customer, expression("CITY_KNOWN", "NOT ISNULL(CITY)"), "CITY_KNOWN");
		derive(customer, rule(ruleMapplet("rule_name_std", "NAME_STD", Platform.stringDT, 40, "UPPER(LTRIM(RTRIM(IN_VALUE)))"),
				"NAME", "NAME_STD", 40), "NAME_STD");
		return customer;
	}

	/** the source's row count, and the distinct values of one of its fields */
	public static MappingTableHint hint(long rows, String field, long distinct) {
		// The table hint always names table CUSTOMER and carries a hint for one field only, so
		// every other field has no distinct count; the tests pass -1 where the count is to be
		// unknown.
		MappingTableHint hint = new MappingTableHint("src", "CUSTOMER");
		hint.setRowCount(rows);
		MappingColumnHint column = new MappingColumnHint(field);
		column.setDistinctRows(distinct);
		hint.addFieldHint(column);
		return hint;
	}

	/** the record's column group (an aggregate on each field) after the validation and stateless rule criteria */
	private static List<FunctionGroup> ruleGrouping(ProfileableRecord record, String sampling, boolean hive, MappingTableHint... hint) {
		// One CFN_AGGREGATE function is added for every profileable field, virtual ones included,
		// so CITY_KNOWN and NAME_STD get functions that move between groups with their fields.
		ProfileTask task = task(sampling, record);
		for (ProfileableField field : record.getProfileableFields()) {
			task.getFunctionDefinitions().add(fieldFunction(new AggregateFunction(), "CFN_AGGREGATE", field));
		}
		// The root group starts with every function and no type, standing for the whole record
		// before any criterion splits it.
		FunctionGroup root = new FunctionGroup();
		root.setType(FunctionGroup.FunctionGroupType.eNone);
		root.setProfileTask(task);
		root.setRuleSetBuilder(new ProfileDOMRuleSetBuilder("repo", "parent"));
		root.setHiveEnabled(hive);
		root.getFunctions().addAll(task.getFunctionDefinitions());
		// The root is copied into an ArrayList so the criteria receive a modifiable list rather
		// than the fixed-size singletonList.
		List<FunctionGroup> groups = new ArrayList<FunctionGroup>(Collections.singletonList(root));
		// List.of throws on a null element, so every hint passed must be non-null.
		List<MappingTableHint> hints = List.of(hint);
		// Each later criterion works on the groups the earlier ones produced, so the stateless
		// criterion also sees any SQL validation group split off before it.
		groups = new SourceAndFunctionCriteria().grouping(groups, task.getSamplingPolicy(), hints);
		groups = new ValidationRuleCriteria().grouping(groups, task.getSamplingPolicy(), hints);
		return new StatelessRuleCriteria().grouping(groups, task.getSamplingPolicy(), hints);
	}

	private static List<String> names(List<ProfileableField> fields) {
		List<String> names = new ArrayList<String>();
		for (ProfileableField field : fields) names.add(field.getName());
		return names;
	}

	private static List<String> columns(FunctionGroup group) {
		// Casts, so calling this on a group that is not a ColumnFunctionGroup fails with
		// ClassCastException.
		return names(((ColumnFunctionGroup) group).getColumns());
	}

	@Test
	void rulesStayWithTheRecordUnlessALargeUnsampledNonHiveSourceIsRead() {
		// A million rows with 100 distinct NAME values is large enough for the split, while 40
		// characters times 100 values is only 4000 bytes, far under the cardinality limit.
		MappingTableHint large = hint(1000000, "NAME", 100);
		// Each case lacks one condition for the split: the first samples, the second reads only
		// 500 rows and the third is on Hive. Each one leaves a single group with all five columns
		// in field order.
		for (List<FunctionGroup> groups : List.of(
				ruleGrouping(customerWithRules(), "First N Sampling", false, large),
				ruleGrouping(customerWithRules(), "No Sampling", false, hint(500, "NAME", 100)),
				ruleGrouping(customerWithRules(), "No Sampling", true, large))) {
			assertEquals(1, groups.size());
			assertEquals(List.of("ID", "NAME", "CITY", "CITY_KNOWN", "NAME_STD"), columns(groups.get(0)));
		}
		// the unsampled large source: the validation rule goes to SQL, the stateless rule joins its input
		List<FunctionGroup> groups = ruleGrouping(customerWithRules(), "No Sampling", false, large);
		// Three groups: the record's remaining fields, the SQL validation group for CITY_KNOWN,
		// and a batched stateless group.
		assertEquals(3, groups.size());
		assertEquals(List.of("ID", "CITY"), columns(groups.get(0)));
		assertEquals(FunctionGroup.FunctionGroupType.eColumnValidationFunction, groups.get(1).getType());
		assertEquals(List.of("CITY_KNOWN"), columns(groups.get(1)));
		ColumnFunctionGroup stateless = (ColumnFunctionGroup) groups.get(2);
		// NAME is the stateless group's own column and NAME_STD rides along as a dependent column,
		// so the group holds two aggregates, one per field.
		assertEquals(List.of("NAME"), names(stateless.getColumns()));
		assertEquals(List.of("NAME_STD"), names(stateless.getDependentColumns()));
		assertEquals(2, stateless.getFunctions().size());
		assertTrue(stateless.isBatched());
	}

	@Test
	void aValidationRuleGoesToSqlOnlyWhenItAndTheSourceFilterHaveASqlForm() {
		// This hint describes CITY with an unknown count and says nothing of NAME, so the
		// stateless rule stays with the record and only the validation rule can move, making the
		// validation group the second in the list.
		MappingTableHint large = hint(1000000, "CITY", -1);
		ProfileableRecord filtered = customerWithRules();
		FilterCriteria sql = new FilterCriteria();
		sql.setEnabled(true);
		sql.setFilterMode(FilterMode.SQL);
		sql.setCondition("CITY <> 'n/a'");
		filtered.getSourceFilters().add(sql);
		ValidationRuleData rule = ((ColumnFunctionGroup) ruleGrouping(filtered, "No Sampling", false, large).get(1)).getValidationRuleData();
		// NOT ISNULL(CITY) comes out as NOT CITY IS NULL, and the negated form wraps that whole
		// text in NOT(...).
		assertEquals("NOT CITY IS NULL", rule.getRuleSqlScript());
		assertEquals("NOT(NOT CITY IS NULL)", rule.getNotRuleSqlScript());
		// The SQL filter's condition is carried over as the same text.
		assertEquals("CITY <> 'n/a'", rule.getFilterSql());

		// an expression filter with no SQL form keeps the rule with the record's fields
		ProfileableRecord unpushable = customerWithRules();
		FilterCriteria expression = new FilterCriteria();
		expression.setEnabled(true);
		expression.setFilterMode(FilterMode.EXPRESSION);
		expression.setCondition("LENGTH(CITY) > 2");
		unpushable.getSourceFilters().add(expression);
		// Neither rule moves: group 0 still holds all five fields.
		assertEquals(List.of("ID", "NAME", "CITY", "CITY_KNOWN", "NAME_STD"), columns(ruleGrouping(unpushable, "No Sampling", false, large).get(0)));

		// IN is a validation rule but has no SQL form; a rule other than an expression set is never SQL
		ProfileableRecord listed = customer();
		derive(listed, expression("CITY_LISTED", "IN(CITY, 'Paris', 'Rome')"), "CITY_LISTED");
		derive(listed, rule(ruleMapplet("rule_city", "CITY_OK", Platform.stringDT, 5, "IIF(ISNULL(IN_VALUE), 'N', 'Y')"), "CITY", "CITY_OK", 5), "CITY_OK");
		// CITY's distinct count is unknown in this hint, so CITY_OK stays with the record too,
		// though its mapplet has no variable port.
		List<FunctionGroup> groups = ruleGrouping(listed, "No Sampling", false, large);
		assertEquals(1, groups.size());
		assertEquals(List.of("ID", "NAME", "CITY", "CITY_LISTED", "CITY_OK"), columns(groups.get(0)));
	}

	@Test
	void aStatelessRuleJoinsItsInputOnlyWhenTheInputIsOfLowCardinality() {
		// 40 characters of NAME times 60000 distinct values passes the 2 MB limit; an unknown count does too
		for (MappingTableHint wide : List.of(hint(1000000, "NAME", 60000), hint(1000000, "NAME", -1), hint(1000000, "ID", 10))) {
			List<FunctionGroup> groups = ruleGrouping(customerWithRules(), "No Sampling", false, wide);
			// In each case the validation rule still goes to its SQL group, leaving two groups,
			// with NAME_STD beside NAME in the first.
			assertEquals(List.of("ID", "NAME", "CITY", "NAME_STD"), columns(groups.get(0)));
			assertEquals(2, groups.size());
		}
		// a rule whose expression keeps state between rows is not stateless
		ProfileableRecord stateful = customer();
		// The output appends V_SEQ, a variable that adds 1 to itself on every row.
		Mapping counting = ruleMapplet("rule_name_seq", "NAME_SEQ", Platform.stringDT, 50, "IN_VALUE || TO_CHAR(V_SEQ)");
		TransformationField sequence = new TransformationField("V_SEQ", Platform.integerDT, 10, 0, false, false);
		sequence.setVariable(true);
		sequence.setExpression("V_SEQ + 1");
		// Inserts the variable at index 1, after IN_VALUE and before the output, in the first
		// interface of the second transformation, which is the expression given the order
		// ruleMapplet added them.
		counting.getTransformations().get(1).getTxInterfaces().get(0).getTxFields().add(1, sequence);
		derive(stateful, rule(counting, "NAME", "NAME_SEQ", 50), "NAME_SEQ");
		// The record has no validation rule and the stateful rule is not split off, so one group
		// remains even with a low count of 100.
		assertEquals(1, ruleGrouping(stateful, "No Sampling", false, hint(1000000, "NAME", 100)).size());

		// the distinct count is read from the hint of the profiled record, not from another table's
		MappingTableHint orders = new MappingTableHint("src2", "ORDERS");
		// Reuses the NAME column hint with 60000 distinct values but puts it on table ORDERS; read
		// for CUSTOMER, that count would keep the rule in place and give only two groups.
		orders.addFieldHint(hint(10, "NAME", 60000).getFieldHint("NAME"));
		// Three groups show that the CUSTOMER hint's count of 100 was the one used.
		assertEquals(3, ruleGrouping(customerWithRules(), "No Sampling", false, orders, hint(1000000, "NAME", 100)).size());

		// two stateless rules on NAME share one group, which profiles NAME once
		ProfileableRecord twoRules = customerWithRules();
		// Adds a second rule on NAME after NAME_STD, so the record now has three derived outputs.
		derive(twoRules, rule(ruleMapplet("rule_name_len", "NAME_LEN", Platform.stringDT, 10, "TO_CHAR(LENGTH(IN_VALUE))"), "NAME", "NAME_LEN", 10), "NAME_LEN");
		List<FunctionGroup> groups = ruleGrouping(twoRules, "No Sampling", false, hint(1000000, "NAME", 100));
		assertEquals(3, groups.size());
		ColumnFunctionGroup shared = (ColumnFunctionGroup) groups.get(2);
		assertEquals(List.of("NAME"), names(shared.getColumns()));
		assertEquals(List.of("NAME_STD", "NAME_LEN"), names(shared.getDependentColumns()));
		// One aggregate for NAME and one for each of the two dependent outputs.
		assertEquals(3, shared.getFunctions().size());
		// The stateless group carries no validation rule data.
		assertNull(shared.getValidationRuleData());
	}
}
