/*
 * Checks the mappings generated for functions that span several records: outer-join analysis,
 * primary key / foreign key inference and overlap analysis, mostly over CUSTOMER and ORDERS. The
 * helpers build each function with its records and fields, an inter-source tuning, and table hints
 * with row counts, distinct counts, value ranges, patterns and inferred types. graph and generate
 * then call MappingGeneratorImpl with a fresh tables map and warehouse connect info. Tests expand
 * the lightweight mappings in key order and inspect instances by name prefix, ports by name, links
 * as strings and the SQL of the first source. They cover how joins are grouped into mappings,
 * which signature mappings precede an analysis, how tunings and column types change the compared
 * values, and how repeated join columns are renamed.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.common.mapping.Instance;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.metadata.common.transformation.TransformationDataInterface;
import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.profile.Condition;
import com.valmeto.metadata.profile.InterSourceStructuralInferenceTuning;
import com.valmeto.metadata.profile.InterSourceTuningTrimValue;
import com.valmeto.metadata.profile.Key;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.VerbosePolicy;
import com.valmeto.metadata.profile.impl.InterSourceStructuralAnalysisFunctionImpl;
import com.valmeto.metadata.profile.impl.RedundancyAnalysisFunctionImpl;
import com.valmeto.metadata.profile.impl.ReferentialIntegrityFunctionImpl;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.metadata.seed.odbc.ODBC;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.LightWeightMapping;
import com.valmeto.profiling.mapping.MappingColumnHint;
import com.valmeto.profiling.mapping.MappingTableHint;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.valmeto.profiling.mapping.ProfileFixture.customer;
import static com.valmeto.profiling.mapping.ProfileFixture.field;
import static com.valmeto.profiling.mapping.ProfileFixture.named;
import static com.valmeto.profiling.mapping.ProfileFixture.orders;
import static com.valmeto.profiling.mapping.ProfileFixture.record;
import static com.valmeto.profiling.mapping.ProfileFixture.table;
import static com.valmeto.profiling.mapping.ProfileFixture.task;
import static com.valmeto.profiling.mapping.impl.MappingGeneratorImplTest.fieldNames;
import static com.valmeto.profiling.mapping.impl.MappingGeneratorImplTest.first;
import static com.valmeto.profiling.mapping.impl.MappingGeneratorImplTest.kinds;
import static com.valmeto.profiling.mapping.impl.MappingGeneratorImplTest.warehouse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Join (J1.6), primary key / foreign key (J1.7) and overlap (J1.8) analysis over CUSTOMER and ORDERS. */
class MultiRecordProfileTest {

	/** ORDERS that name their customer instead of numbering it: ORDER_ID, CUST_NAME string 40, AMOUNT */
	static ProfileableRecord ordersByName() {
		// CUST_NAME is text of 40 where orders() has CUST_ID, so joins and key analyses on it
		// compare names rather than numbers.
		return record(table("ORDERS", "ORDER_ID", ODBC.integerDT, 10, "CUST_NAME", ODBC.varcharDT, 40, "AMOUNT", ODBC.decimalDT, 12));
	}

	static ReferentialIntegrityFunctionImpl join(String name, ProfileableField... pairs) {
		// Every join gets the given name and the function kind IFN_OUTERJOIN.
		ReferentialIntegrityFunctionImpl join = named(new ReferentialIntegrityFunctionImpl(), name, "IFN_OUTERJOIN");
		join.setVerbosePolicy(VerbosePolicy.NO_ROW);
		Condition condition = new Condition();
		// All fields go into one condition in the order given, and the tests show the first
		// becomes the Master side and the second the Detail side: join(.., ID, CUST_ID) gives
		// Master_ID = Detail_CUST_ID.
		for (ProfileableField field : pairs) {
			condition.getConditionFields().add(field);
			// A record is listed once however many of its fields are passed, so a self-join on
			// ORDERS lists ORDERS once.
			if (!join.getProfileRecords().contains(field.getProfileableRecord())) join.getProfileRecords().add(field.getProfileableRecord());
		}
		// Only one condition is built; tests that need more add further Condition objects to
		// getConditions themselves.
		join.getConditions().add(condition);
		return join;
	}

	/** the primary key of the parent field's record, and the foreign key field of the child */
	static InterSourceStructuralAnalysisFunctionImpl pkfk(ProfileableField primaryKey, ProfileableField foreignKey) {
		InterSourceStructuralAnalysisFunctionImpl pkfk = named(new InterSourceStructuralAnalysisFunctionImpl(), "pkfk", "IFN_PKFKEVAL");
		Key key = new Key();
		key.setName("PK_" + primaryKey.getProfileableRecord().getName());
		key.getKeyFields().add(primaryKey);
		// The key is also registered on the parent record itself, so calling pkfk twice for the
		// same record leaves two keys on it.
		primaryKey.getProfileableRecord().getKeys().add(key);
		// Parent record first, then the child's, even when both fields belong to the same record.
		pkfk.getProfileRecords().add(primaryKey.getProfileableRecord());
		pkfk.getProfileRecords().add(foreignKey.getProfileableRecord());
		pkfk.getPrimaryKeys().add(key);
		pkfk.getForeignKeyFields().add(foreignKey);
		return pkfk;
	}

	static RedundancyAnalysisFunctionImpl overlap(ProfileableField... fields) {
		// Each record is listed once and the selected fields stay in the order given; no condition
		// is built.
		RedundancyAnalysisFunctionImpl overlap = named(new RedundancyAnalysisFunctionImpl(), "overlap", "IFN_REDUNDANCY_ANAL");
		for (ProfileableField field : fields) {
			if (!overlap.getProfileRecords().contains(field.getProfileableRecord())) overlap.getProfileRecords().add(field.getProfileableRecord());
			overlap.getSelectedFields().add(field);
		}
		return overlap;
	}

	static InterSourceStructuralInferenceTuning tuning(boolean caseSensitive, InterSourceTuningTrimValue trim) {
		InterSourceStructuralInferenceTuning tuning = new InterSourceStructuralInferenceTuning();
		tuning.setComparisonCaseSensitive(caseSensitive);
		tuning.setTrimValue(trim);
		// Confidence 80 and at most 5 results are the same in every test; the analyses show them
		// as the settings 80.0 and 5.
		tuning.setMinimumConfidencePercent(80);
		tuning.setMaximumForeignKeysReturned(5);
		return tuning;
	}

	/** the hint the service gives for a record: its row count and, for each field, the distinct count */
	static MappingTableHint hint(ProfileableRecord record, long rows, long... distinct) {
		// The hint is identified by the record's datasource identity and its source name; column()
		// later finds it by that source name.
		MappingTableHint hint = new MappingTableHint(ProfileCommonUtility.getDatasourceIdentity(record), ProfileCommonUtility.getSourceName(record));
		hint.setRowCount(rows);
		// Counts are matched to fields by position: distinct needs at least one value per field or
		// distinct[i] throws ArrayIndexOutOfBoundsException, and extra values are ignored.
		for (int i = 0; i < record.getProfileableFields().size(); i++) {
			MappingColumnHint column = new MappingColumnHint(record.getProfileableFields().get(i).getName());
			column.setDistinctRows(distinct[i]);
			hint.addFieldHint(column);
		}
		return hint;
	}

	static MappingColumnHint column(List<MappingTableHint> hints, ProfileableField field) {
		for (MappingTableHint hint : hints) {
			// The first hint whose record name equals the field's source name is used; a field
			// whose record has no hint fails with an AssertionError naming the field.
			if (hint.getRecordName().equals(ProfileCommonUtility.getSourceName(field.getProfileableRecord()))) return hint.getFieldHint(field.getName());
		}
		throw new AssertionError(field.getName());
	}

	/** hints for 500000 customers with distinct ids and 500000 orders of 1000 customers */
	static List<MappingTableHint> largeTables(ProfileableRecord customer, ProfileableRecord orders) {
		List<MappingTableHint> hints = new ArrayList<MappingTableHint>();
		// CUSTOMER: 500000 rows, with 500000, 400000 and 2000 distinct values by field position.
		hints.add(hint(customer, 500000, 500000, 400000, 2000));
		// ORDERS: 500000 rows, with 500000, 1000 and 30000 distinct values by field position; the
		// list is a mutable ArrayList, so callers can append a hint for a third record.
		hints.add(hint(orders, 500000, 500000, 1000, 30000));
		return hints;
	}

	static List<LightWeightMapping> generate(ProfileTask task, List<MappingTableHint> hints) {
		// Keeps only the keys, in the map's order, and drops which mapping hangs under which.
		return new ArrayList<LightWeightMapping>(graph(task, hints).keySet());
	}

	static Map<LightWeightMapping, List<LightWeightMapping>> graph(ProfileTask task, List<MappingTableHint> hints) {
		// Each call gets a new tables map and a new warehouse connect info, so no state crosses
		// calls through them.
		return new MappingGeneratorImpl().generateMapping(task, new HashMap<ProfileableRecord, String>(), warehouse(), "RESULTS", "PROFILES", hints, null);
	}

	/**
	 * Unlike first, collects every match and returns an empty list when there is none, so
	 * instances can be counted.
	 */
	static List<AbstractTransformation> all(Mapping mapping, String namePrefix) {
		List<AbstractTransformation> found = new ArrayList<AbstractTransformation>();
		for (Instance instance : mapping.getInstances()) {
			if (instance.getName().startsWith(namePrefix)) found.add(instance.getTransformation());
		}
		return found;
	}

	static TransformationField port(AbstractTransformation tx, String name) {
		for (TransformationField field : tx.getAllFields()) {
			if (field.getName().equals(name)) return field;
		}
		// null rather than a failure, so tests can assert that a port is absent.
		return null;
	}

	static List<String> inputs(AbstractTransformation tx) {
		List<String> names = new ArrayList<String>();
		for (TransformationField field : tx.getAllFields()) {
			// Only input fields count, which is how the tests see which columns a pipeline takes
			// in.
			if (field.isInput()) names.add(field.getName());
		}
		return names;
	}

	static String sql(Mapping mapping) {
		// The SQL of the first instance whose name starts with t_DP_SRC, cast to a read operation;
		// the cast throws if that instance holds another kind of operation.
		return ((ReadRelationalDataSourceOperation) first(mapping, "t_DP_SRC").getSettings().get("dataSourceOperation")).getSqlQuery();
	}

	static String instanceName(Mapping mapping, String namePrefix) {
		for (Instance instance : mapping.getInstances()) {
			// Links name instances, not transformations, so link strings are built from the full
			// instance name found here.
			if (instance.getName().startsWith(namePrefix)) return instance.getName();
		}
		throw new AssertionError(namePrefix);
	}

	@Test
	void joinAnalysisOfOrdersOnTheirCustomer() {
		ProfileableRecord customer = customer();
		ProfileableRecord orders = orders();
		ProfileTask task = task("No Sampling", customer, orders);
		// One join comparing CUSTOMER.ID with ORDERS.CUST_ID, with no tuning added.
		task.getFunctionDefinitions().add(join("orders_customer", field(customer, "ID"), field(orders, "CUST_ID")));

		// An empty mutable list: no hints for either record.
		List<LightWeightMapping> mappings = generate(task, new ArrayList<MappingTableHint>());

		// one join group gives one mapping and no control mapping
		assertEquals(1, mappings.size());
		Mapping mapping = mappings.get(0).generateMapping();
		AbstractTransformation joiner = first(mapping, "t_DP_Joiner");
		// The join type is compared through its toString.
		assertEquals("fullOuter", joiner.getSettings().get("joinType").toString());
		assertEquals(List.of("Master_ID = Detail_CUST_ID"), joiner.getSettings().get("joinConditions"));
		// each record is read once and only its join column is passed on
		assertEquals(List.of("ID", "NAME", "CITY"), fieldNames(first(mapping, "t_DP_SRC_CUSTOMER")));
		assertEquals(List.of("ID"), inputs(first(mapping, "t_DP_DIMUPDATE_t_DP_SRC_CUSTOMER")));
		assertEquals(List.of("CUST_ID"), inputs(first(mapping, "t_DP_DIMUPDATE_t_DP_SRC_ORDERS")));
		// The Master side has its own value frequency instance; the link checked in a later test
		// shows it feeds the joiner.
		assertEquals("pmdpvalfreq", first(mapping, "t_DP_VALFREQ_Master_").getSettings().get("module"));
		// orders with no customer are the detail rows with no master key
		AbstractTransformation aggregate = first(mapping, "t_DP_AGG");
		// Unmatched detail rows are the detail value frequencies summed where the master's profile
		// version key is null, that is, the rows the outer join left empty on the master side.
		assertTrue(port(aggregate, "UnmatRowsDetail_@@@").getExpression().contains("SUM(Detail_VALUE_FREQ_@@@, ISNULL(Master_PROFILE_VERSION_KEY_@@@))"));
		// Null detail values are counted on the original CUST_ID.
		assertTrue(port(aggregate, "DetailNullRows@@@").getExpression().contains("ISNULL(Detail_CUST_ID)"));
		// The aggregate's joined-row count must be linked to JOINED_ROWS of the summary result
		// instance.
		assertTrue(mapping.getLinks().contains(instanceName(mapping, "t_DP_AGG") + ".JoinedRows_@@@ > "
				+ instanceName(mapping, "IDP_RIA_RES_SMRY") + ".JOINED_ROWS"));
		// matched and unmatched values of both sides go to the verbose summary, one pivoter a side
		assertEquals(2, all(mapping, "IDP_JOIN_VERBOSE_SMRY_DATA").size());
		// The verbose filter keeps rows whose ColumnKey@@@ is not null and drops the rest.
		assertEquals("IIF(ISNULL(ColumnKey@@@),FALSE,TRUE)", first(mapping, "t_DP_VERB_FILTER").getSettings().get("filterCondition"));
	}

	@Test
	void primaryKeyForeignKeyAnalysisRunsAfterTheSignaturesOfItsFields() {
		ProfileableRecord customer = customer();
		ProfileableRecord orders = orders();
		ProfileTask task = task("No Sampling", customer, orders);
		task.getFunctionDefinitions().add(pkfk(field(customer, "ID"), field(orders, "CUST_ID")));
		// Case-insensitive and untrimmed; these come back at the end of the analysis SQL as
		// CASE_SENSITIVE = 0 and TRIM_RULE = 0.
		task.getProfileTunings().add(tuning(false, InterSourceTuningTrimValue.NONE));

		Map<LightWeightMapping, List<LightWeightMapping>> graph = graph(task, largeTables(customer, orders));

		// control, signature of CUSTOMER.ID from the table, signature of ORDERS.CUST_ID from the
		// value frequencies in the warehouse, and the analysis last
		List<LightWeightMapping> mappings = new ArrayList<LightWeightMapping>(graph.keySet());
		assertEquals(4, mappings.size());
		// The analysis is the only child of the ORDERS signature mapping, so it runs after that
		// signature.
		assertEquals(List.of(mappings.get(3)), graph.get(mappings.get(2)));
		// Being last, the analysis has an empty child list, where the batches of
		// MappingGeneratorImplTest end with no entry at all.
		assertTrue(graph.get(mappings.get(3)).isEmpty());
		Mapping fromTable = mappings.get(1).generateMapping();
		assertEquals("pmdpsignature", first(fromTable, "t_DP_SIGNATURE").getSettings().get("module"));
		// With these hints ID, distinct in each of 500000 rows, is read from the CUSTOMER table
		// itself.
		assertTrue(first(fromTable, "t_DP_SRC_CUSTOMER").getSettings().get("dataSourceOperation").toString().contains("CUSTOMER"));
		String fromWarehouse = sql(mappings.get(2).generateMapping());
		// CUST_ID, 1000 values over 500000 rows, is taken from stored value frequencies, with
		// LOWER on the values to go with the case-insensitive tuning.
		assertTrue(fromWarehouse.contains("'CUST_ID' AS \"ColumnName@@@\"") && fromWarehouse.contains("LOWER(FIELD_VALUE)"));
		assertTrue(fromWarehouse.contains("FROM IDP_FIELD_VERBOSE_SMRY_DATA"));

		Mapping analysis = mappings.get(3).generateMapping();
		String query = sql(analysis);
		// Both sides are looked up in IDP_SOURCE_INFO by datasource identity and field name.
		assertTrue(query.contains("IDP_SOURCE_INFO.SOURCE_ID = '" + ProfileCommonUtility.getDatasourceIdentity(customer) + "' AND IDP_SOURCE_INFO.FIELD_NAME = 'ID'"));
		assertTrue(query.contains("IDP_SOURCE_INFO.SOURCE_ID = '" + ProfileCommonUtility.getDatasourceIdentity(orders) + "' AND IDP_SOURCE_INFO.FIELD_NAME = 'CUST_ID'"));
		// Tuning false and NONE become 0 and 0 here; the overlap test's true and BOTH become 1 and
		// 3.
		assertTrue(query.endsWith(" ) AND CASE_SENSITIVE = 0 AND TRIM_RULE = 0"));
		AbstractTransformation inference = first(analysis, "t_DP_PKFKINFERENCE");
		// The confidence percent 80 is written as the string 80.0, and the maximum 5 as 5.
		assertEquals("80.0", inference.getSettings().get("INCLUSION_THRESHOLD"));
		assertEquals("5", inference.getSettings().get("MAX_NO_FOREIGN_KEYS"));
		// A setting keyed by the ORDERS datasource identity, whose text starts with the record
		// name and a newline.
		assertTrue(((String) inference.getSettings().get(ProfileCommonUtility.getDatasourceIdentity(orders))).startsWith("ORDERS\n"));
		// two records make at most two clusters
		assertEquals("2", first(analysis, "t_DP_DIMUPDATE").getSettings().get("SOURCE_GROUP_KEY_INCR_VALUE"));
		// Six instances in the analysis mapping carry the IDP_ prefix.
		assertEquals(6, all(analysis, "IDP_").size());
	}

	@Test
	void aJoinAfterAKeyAnalysisOfTheSameRecordsLeavesItsSignaturesAlone() {
		ProfileableRecord customer = customer();
		ProfileableRecord orders = orders();
		ProfileTask task = task("No Sampling", customer, orders);
		task.getFunctionDefinitions().add(pkfk(field(customer, "ID"), field(orders, "CUST_ID")));
		task.getFunctionDefinitions().add(join("orders_customer", field(customer, "ID"), field(orders, "CUST_ID")));
		task.getProfileTunings().add(tuning(false, InterSourceTuningTrimValue.NONE));

		int joins = 0;
		int signatures = 0;
		int keyAnalyses = 0;
		// Counts are summed over every generated mapping, so it does not matter which mapping
		// holds each transformation.
		for (LightWeightMapping lightWeight : generate(task, largeTables(customer, orders))) {
			Mapping mapping = lightWeight.generateMapping();
			joins += all(mapping, "t_DP_Joiner").size();
			signatures += all(mapping, "t_DP_SIGNATURE").size();
			keyAnalyses += all(mapping, "t_DP_PKFKINFERENCE").size();
		}

		// the join, the signature of each key field and the analysis that reads them
		assertEquals(List.of(1, 2, 1), List.of(joins, signatures, keyAnalyses));
	}

	@Test
	void overlapAnalysisRunsAfterTheSignaturesOfTheSelectedFields() {
		ProfileableRecord customer = customer();
		ProfileableRecord orders = orders();
		ProfileTask task = task("No Sampling", customer, orders);
		task.getFunctionDefinitions().add(overlap(field(customer, "ID"), field(orders, "CUST_ID")));
		// Case-sensitive with both sides trimmed; the SQL ends with CASE_SENSITIVE = 1 and
		// TRIM_RULE = 3.
		task.getProfileTunings().add(tuning(true, InterSourceTuningTrimValue.BOTH));

		Map<LightWeightMapping, List<LightWeightMapping>> graph = graph(task, largeTables(customer, orders));

		List<LightWeightMapping> mappings = new ArrayList<LightWeightMapping>(graph.keySet());
		assertEquals(4, mappings.size());
		assertEquals(List.of(mappings.get(3)), graph.get(mappings.get(2)));
		// As in the key analysis, ID is read from CUSTOMER and CUST_ID from the stored value
		// frequencies.
		assertEquals(1, all(mappings.get(1).generateMapping(), "t_DP_SRC_CUSTOMER").size());
		assertTrue(sql(mappings.get(2).generateMapping()).contains("'CUST_ID' AS \"ColumnName@@@\""));

		Mapping analysis = mappings.get(3).generateMapping();
		String query = sql(analysis);
		// fields without a stored signature are still listed, hence the outer join
		assertTrue(query.contains(" FROM IDP_SOURCE_INFO LEFT OUTER JOIN IDP_SIGNATURE ON IDP_SOURCE_INFO.SIG_KEY = IDP_SIGNATURE.SIG_KEY WHERE ( "));
		// Each field is one parenthesised clause of identity and field name, and the clauses are
		// joined by OR.
		assertTrue(query.contains("IDP_SOURCE_INFO.FIELD_NAME = 'ID' ) OR  ( IDP_SOURCE_INFO.SOURCE_ID = '"
				+ ProfileCommonUtility.getDatasourceIdentity(orders) + "' AND IDP_SOURCE_INFO.FIELD_NAME = 'CUST_ID' )"));
		assertTrue(query.endsWith(" ) AND CASE_SENSITIVE = 1 AND TRIM_RULE = 3"));
		AbstractTransformation inference = first(analysis, "t_DP_OverlapINFERENCE");
		assertEquals("pmdpoverlapinf", inference.getSettings().get("module"));
		assertEquals("80.0", inference.getSettings().get("INCLUSION_THRESHOLD"));
		// Same 80 and 5 as the key analysis, but the cap is written under MAX_NO_OVERLAP_PAIRS.
		assertEquals("5", inference.getSettings().get("MAX_NO_OVERLAP_PAIRS"));
		// OVERLAP_PERCENT is multiplied by 100 in an expression, and that output, not the raw
		// value, feeds OVERLAP_PERCENT of the summary.
		assertEquals("OVERLAP_PERCENT * 100", port(first(analysis, "t_DP_EXPRESSION"), "OVERLAP_PERCENT_OUT").getExpression());
		assertTrue(analysis.getLinks().contains(instanceName(analysis, "t_DP_EXPRESSION") + ".OVERLAP_PERCENT_OUT > "
				+ instanceName(analysis, "IDP_REDUN_RES_SMRY") + ".OVERLAP_PERCENT"));
	}

	@Test
	void joinsSharingARecordShareOneMappingOfAtMostThreeAndEachRecordPipeline() {
		ProfileableRecord customer = customer();
		ProfileableRecord orders = orders();
		ProfileTask task = task("No Sampling", customer, orders);
		// Joins one to four: CUSTOMER-ORDERS, an ORDERS self-join, CUSTOMER-ORDERS on ORDER_ID,
		// and a repeat of the first.
		task.getFunctionDefinitions().add(join("orders_customer", field(customer, "ID"), field(orders, "CUST_ID")));
		// a self-join reads its one record on both sides
		task.getFunctionDefinitions().add(join("order_as_customer", field(orders, "ORDER_ID"), field(orders, "CUST_ID")));
		task.getFunctionDefinitions().add(join("customer_as_order", field(customer, "ID"), field(orders, "ORDER_ID")));
		task.getFunctionDefinitions().add(join("orders_customer_again", field(customer, "ID"), field(orders, "CUST_ID")));

		List<LightWeightMapping> mappings = generate(task, new ArrayList<MappingTableHint>());

		// a group takes functions while it holds at most two, so the fourth starts a new group
		assertEquals(3, mappings.size());
		// Three mappings in this order: the control, the group holding only the fourth join, then
		// the group of the first three.
		assertEquals(List.of("Source", "Generic", "Filter", "Target"), kinds(mappings.get(0).generateMapping()));
		Mapping fourth = mappings.get(1).generateMapping();
		assertEquals(1, all(fourth, "t_DP_Joiner").size());
		Mapping three = mappings.get(2).generateMapping();
		assertEquals(3, all(three, "t_DP_Joiner").size());
		List<Object> conditions = new ArrayList<Object>();
		for (AbstractTransformation joiner : all(three, "t_DP_Joiner")) conditions.add(joiner.getSettings().get("joinConditions"));
		// One condition list per joiner, in the order the joins were added.
		assertEquals(List.of(List.of("Master_ID = Detail_CUST_ID"), List.of("Master_ORDER_ID = Detail_CUST_ID"),
				List.of("Master_ID = Detail_ORDER_ID")), conditions);
		// CUSTOMER is read once for the two functions on it; ORDERS once, and once more for the
		// detail side of the self-join
		assertEquals(1, all(three, "t_DP_SRC_CUSTOMER").size());
		assertEquals(2, all(three, "t_DP_SRC_ORDERS").size());
		// a shared pipeline passes on the join columns and function keys of every function
		assertEquals(List.of("ORDER_ID", "CUST_ID"), inputs(first(three, "t_DP_DIMUPDATE_t_DP_SRC_ORDERS")));
		List<String> functionKeys = new ArrayList<String>();
		for (String name : fieldNames(first(three, "t_DP_DIMUPDATE_t_DP_SRC_CUSTOMER"))) {
			if (name.startsWith("FUNCTION_KEY_JOIN_")) functionKeys.add(name);
		}
		// Three keys, one for each join in the group, although the self-join never reads CUSTOMER.
		assertEquals(3, functionKeys.size());
	}

	@Test
	void comparisonTuningDecidesTheValuesTheJoinCompares() {
		// case-insensitive and trimmed: names are joined on lowered, trimmed copies, which stay out
		// of the statistics
		ProfileableRecord customer = customer();
		ProfileableRecord orders = ordersByName();
		ProfileTask task = task("No Sampling", customer, orders);
		task.getFunctionDefinitions().add(join("orders_customer", field(customer, "NAME"), field(orders, "CUST_NAME")));
		// Case-insensitive with both sides trimmed.
		task.getProfileTunings().add(tuning(false, InterSourceTuningTrimValue.BOTH));

		Mapping folded = generate(task, largeTables(customer, orders)).get(0).generateMapping();

		// The joiner compares the _CASE copies on both sides, not the original columns.
		assertEquals(List.of("Master_NAME_CASE = Detail_CUST_NAME_CASE"), first(folded, "t_DP_Joiner").getSettings().get("joinConditions"));
		// Only the end of the copy's expression is checked: CUST_NAME as text, lowered, then
		// trimmed left and right.
		assertTrue(port(first(folded, "t_DP_EXPRESSION_t_DP_DIMUPDATE_t_DP_SRC_ORDERS"), "CUST_NAME_CASE").getExpression()
				.endsWith(",LTRIM(RTRIM(LOWER(TO_CHAR(CUST_NAME)))))"));
		AbstractTransformation aggregate = first(folded, "t_DP_AGG");
		// The aggregate has no _CASE port, and null rows are still counted on the original NAME.
		assertNull(port(aggregate, "Master_NAME_CASE"));
		assertTrue(port(aggregate, "MasterNullRows@@@").getExpression().contains("ISNULL(Master_NAME)"));
		// A plain join sets the source group key increment of its dimension update to 1.
		assertEquals("1", first(folded, "t_DP_DIMUPDATE_t_DP_SRC_CUSTOMER").getSettings().get("SOURCE_GROUP_KEY_INCR_VALUE"));

		// case-sensitive and untrimmed: the columns are compared as text with numbers normalised
		ProfileableRecord customer2 = customer();
		ProfileableRecord orders2 = orders();
		ProfileTask exact = task("No Sampling", customer2, orders2);
		exact.getFunctionDefinitions().add(join("orders_customer", field(customer2, "ID"), field(orders2, "CUST_ID")));
		// Case-sensitive and untrimmed, so no _CASE copies are made.
		exact.getProfileTunings().add(tuning(true, InterSourceTuningTrimValue.NONE));

		Mapping plain = generate(exact, largeTables(customer2, orders2)).get(0).generateMapping();

		assertEquals(List.of("Master_ID = Detail_CUST_ID"), first(plain, "t_DP_Joiner").getSettings().get("joinConditions"));
		AbstractTransformation expression = first(plain, "t_DP_EXPRESSION_t_DP_DIMUPDATE_t_DP_SRC_CUSTOMER");
		assertNull(port(expression, "ID_CASE"));
		// Commas are stripped and a numeric result is turned to float and back to text: '1,000'
		// becomes '1000', passes IS_NUMBER and is compared as TO_CHAR of its float value, while
		// 'A12' fails IS_NUMBER and is compared as TO_CHAR(ID).
		assertEquals("IIF(IS_NUMBER(REPLACESTR(0,TO_CHAR(ID),',','')),TO_CHAR(TO_FLOAT(REPLACESTR(0,TO_CHAR(ID),',',''))),TO_CHAR(ID))",
				port(expression, "ID_in").getExpression());
	}

	@Test
	void joinColumnsOfDifferentTypesAreComparedInACommonType() {
		// without a tuning, an integer key joined to a decimal column is cast to decimal
		ProfileableRecord customer = customer();
		// CUST_ID is a decimal of precision 12 here, against the integer ID of CUSTOMER.
		ProfileableRecord orders = record(table("ORDERS", "ORDER_ID", ODBC.integerDT, 10, "CUST_ID", ODBC.decimalDT, 12, "AMOUNT", ODBC.decimalDT, 12));
		ProfileTask task = task("No Sampling", customer, orders);
		task.getFunctionDefinitions().add(join("orders_customer", field(customer, "ID"), field(orders, "CUST_ID")));

		Mapping cast = generate(task, new ArrayList<MappingTableHint>()).get(0).generateMapping();

		TransformationField id = port(first(cast, "t_DP_EXPRESSION_t_DP_DIMUPDATE_t_DP_SRC_CUSTOMER"), "ID@1");
		// The cast copy of ID is the port ID@1, and it takes precision 12 from the decimal side.
		assertEquals("TO_DECIMAL(ID,0)", id.getExpression());
		assertEquals(12, id.getPrecision());
		assertEquals("decimal", port(first(cast, "t_DP_Joiner"), "Master_ID").getType().getName());
		// The decimal side needs no cast, so ORDERS gets no CUST_ID@1 copy.
		assertNull(port(first(cast, "t_DP_EXPRESSION_t_DP_DIMUPDATE_t_DP_SRC_ORDERS"), "CUST_ID@1"));

		// with a tuning, text columns inferred as dates on both sides are compared as dates in the
		// inferred format; against a column inferred as text they are compared as text
		String date = "Date {MM/dd/yyyy:100%}";
		ProfileableRecord customer2 = customer();
		ProfileableRecord orders2 = ordersByName();
		ProfileTask dates = task("No Sampling", customer2, orders2);
		dates.getFunctionDefinitions().add(join("orders_customer", field(customer2, "NAME"), field(orders2, "CUST_NAME")));
		dates.getProfileTunings().add(tuning(true, InterSourceTuningTrimValue.NONE));
		List<MappingTableHint> hints = largeTables(customer2, orders2);
		column(hints, field(customer2, "NAME")).setInferredDataType(date);
		column(hints, field(orders2, "CUST_NAME")).setInferredDataType(date);

		Mapping asDates = generate(dates, hints).get(0).generateMapping();

		TransformationField name = port(first(asDates, "t_DP_EXPRESSION_t_DP_DIMUPDATE_t_DP_SRC_CUSTOMER"), "NAME_in");
		// NAME is parsed with the inferred date format and turned back into text.
		assertEquals("TO_CHAR(TO_DATE(TO_CHAR(NAME),'MM/dd/yyyy'))", name.getExpression());
		assertEquals(80, name.getPrecision());

		// Only CUST_NAME changes, to an inferred string, and the same task and hints are generated
		// again.
		column(hints, field(orders2, "CUST_NAME")).setInferredDataType("String {40:100%}");
		Mapping asText = generate(dates, hints).get(0).generateMapping();

		// With one side text the date parse is dropped, and the numeric-normalising text
		// comparison beginning IIF(IS_NUMBER( is used, as in the case-sensitive exact join.
		assertTrue(port(first(asText, "t_DP_EXPRESSION_t_DP_DIMUPDATE_t_DP_SRC_CUSTOMER"), "NAME_in").getExpression().startsWith("IIF(IS_NUMBER("));
	}

	@Test
	void aJoinVerifyingAnOverlapCountsRowsAndLeavesTheSourceGroupKeyAlone() {
		ProfileableRecord customer = customer();
		ProfileableRecord orders = orders();
		ProfileTask task = task("No Sampling", customer, orders);
		ReferentialIntegrityFunctionImpl verify = join("verify_overlap", field(customer, "ID"), field(orders, "CUST_ID"));
		// Marks the join as originating from an overlap analysis.
		verify.setOriginatingFunctionName("IFN_REDUNDANCY_ANAL");
		task.getFunctionDefinitions().add(verify);
		task.getProfileTunings().add(tuning(true, InterSourceTuningTrimValue.NONE));

		Mapping mapping = generate(task, largeTables(customer, orders)).get(0).generateMapping();

		AbstractTransformation aggregate = first(mapping, "t_DP_AGG");
		// Rows are counted with COUNT, where a plain join sums Detail_VALUE_FREQ_@@@ as in the
		// join analysis test.
		assertEquals("COUNT(*, ISNULL(Master_PROFILE_VERSION_KEY_@@@))", port(aggregate, "UnmatRowsDetail_@@@").getExpression());
		assertEquals("COUNT(Master_VALUE_FREQ_@@@)", port(aggregate, "MasterTotalRows@@@").getExpression());
		// Neither dimension update gets a source group key increment, where a plain join gets 1.
		assertNull(first(mapping, "t_DP_DIMUPDATE_t_DP_SRC_CUSTOMER").getSettings().get("SOURCE_GROUP_KEY_INCR_VALUE"));
		assertNull(first(mapping, "t_DP_DIMUPDATE_t_DP_SRC_ORDERS").getSettings().get("SOURCE_GROUP_KEY_INCR_VALUE"));
	}

	@Test
	void eachJoinOfAMappingMarksItsDimupdatesByItsOwnOrigin() {
		ProfileableRecord customer = customer();
		ProfileableRecord orders = orders();
		// PAYMENTS has two fields, so its hint below takes two distinct counts.
		ProfileableRecord payments = record(table("PAYMENTS", "PAY_ID", ODBC.integerDT, 10, "ORDER_ID", ODBC.integerDT, 10));
		ProfileTask task = task("No Sampling", customer, orders, payments);
		ReferentialIntegrityFunctionImpl verify = join("verify_overlap", field(customer, "ID"), field(orders, "CUST_ID"));
		verify.setOriginatingFunctionName("IFN_REDUNDANCY_ANAL");
		task.getFunctionDefinitions().add(verify);
		task.getFunctionDefinitions().add(join("payments_orders", field(orders, "ORDER_ID"), field(payments, "ORDER_ID")));
		task.getProfileTunings().add(tuning(true, InterSourceTuningTrimValue.NONE));
		List<MappingTableHint> hints = largeTables(customer, orders);
		// PAYMENTS: 400000 rows, with 400000 and 300000 distinct values.
		hints.add(hint(payments, 400000, 400000, 300000));

		Mapping mapping = generate(task, hints).get(0).generateMapping();

		// Both joins share ORDERS and end up in one mapping.
		assertEquals(2, all(mapping, "t_DP_Joiner").size());
		// CUSTOMER, read only by the verifying join, gets no increment, while PAYMENTS, read only
		// by the plain join, gets 1, so each record follows the join that reads it.
		assertNull(first(mapping, "t_DP_DIMUPDATE_t_DP_SRC_CUSTOMER").getSettings().get("SOURCE_GROUP_KEY_INCR_VALUE"));
		assertEquals("1", first(mapping, "t_DP_DIMUPDATE_t_DP_SRC_PAYMENTS").getSettings().get("SOURCE_GROUP_KEY_INCR_VALUE"));
	}

	/** the PK-FK analysis of CUSTOMER.ID against ORDERS.CUST_ID, comparing documented types, with the range of CUST_ID given */
	static List<LightWeightMapping> documentedIdComparison(String minCustId, String maxCustId) {
		ProfileableRecord customer = customer();
		ProfileableRecord orders = orders();
		ProfileTask task = task("No Sampling", customer, orders);
		task.getFunctionDefinitions().add(pkfk(field(customer, "ID"), field(orders, "CUST_ID")));
		InterSourceStructuralInferenceTuning tuning = tuning(false, InterSourceTuningTrimValue.NONE);
		tuning.setDocumentedDataTypeComparison(true);
		task.getProfileTunings().add(tuning);
		List<MappingTableHint> hints = largeTables(customer, orders);
		// ID runs from 1 to 500000; the CUST_ID range comes from the caller.
		column(hints, field(customer, "ID")).setMinValue("1");
		column(hints, field(customer, "ID")).setMaxValue("500000");
		column(hints, field(orders, "CUST_ID")).setMinValue(minCustId);
		column(hints, field(orders, "CUST_ID")).setMaxValue(maxCustId);
		return generate(task, hints);
	}

	@Test
	void comparingDocumentedTypesKeepsOnlyKeysWhoseValueRangesMeet() {
		// 3 to 450000 lies inside ID's range of 1 to 500000.
		List<LightWeightMapping> overlapping = documentedIdComparison("3", "450000");

		// the key and its foreign key get signatures and are analysed
		assertEquals(4, overlapping.size());
		// The analysis is last, at index 3.
		String query = sql(overlapping.get(3).generateMapping());
		assertTrue(query.contains("FIELD_NAME = 'CUST_ID' ) OR ") && query.contains("FIELD_NAME = 'ID' )"));

		// 600000 to 900000 starts above 500000, so the two ranges do not meet.
		List<LightWeightMapping> apart = documentedIdComparison("600000", "900000");

		// no pair can match: no signatures, and the analysis reads no rows
		assertEquals(1, apart.size());
		// The only mapping is the analysis, and its WHERE clause can match no row.
		assertTrue(sql(apart.get(0).generateMapping()).contains(" AND ( 1 = 0 ) AND CASE_SENSITIVE"));
	}

	/** the PK-FK analysis of CUSTOMER.NAME against ORDERS.CUST_NAME, comparing documented types */
	static String documentedNameComparison(InterSourceStructuralInferenceTuning tuning, String minCustName, String maxCustName, long lowerCaseNames) {
		ProfileableRecord customer = customer();
		ProfileableRecord orders = ordersByName();
		ProfileTask task = task("No Sampling", customer, orders);
		task.getFunctionDefinitions().add(pkfk(field(customer, "NAME"), field(orders, "CUST_NAME")));
		tuning.setDocumentedDataTypeComparison(true);
		task.getProfileTunings().add(tuning);
		List<MappingTableHint> hints = largeTables(customer, orders);
		MappingColumnHint name = column(hints, field(customer, "NAME"));
		// NAME runs from Adams to Young, with 4 values of pattern Xxxxx and 8 of xxxxx, 12 in all.
		name.setMinValue("Adams");
		name.setMaxValue("Young");
		name.getPatterns().put("Xxxxx", 4L);
		name.getPatterns().put("xxxxx", 8L);
		MappingColumnHint custName = column(hints, field(orders, "CUST_NAME"));
		custName.setMinValue(minCustName);
		custName.setMaxValue(maxCustName);
		// CUST_NAME has 10 values of Xxxxx; its count of xxxxx comes from the caller.
		custName.getPatterns().put("Xxxxx", 10L);
		custName.getPatterns().put("xxxxx", lowerCaseNames);
		List<LightWeightMapping> mappings = generate(task, hints);
		// The analysis is the last mapping, however many signature mappings come before it.
		return sql(mappings.get(mappings.size() - 1).generateMapping());
	}

	@Test
	void textKeysAreMatchedByRangeOrByPatternsDependingOnCaseAndTrimming() {
		String noRows = " AND ( 1 = 0 ) AND ";
		// case-insensitive: patterns decide; (4 + 5) / (4 + 8) = 75% of the names share patterns
		assertTrue(documentedNameComparison(tuning(false, InterSourceTuningTrimValue.NONE), "Baker", "Ward", 5).contains(noRows));
		// With 8 lower-case names the same reckoning gives (4 + 8) / (4 + 8) = 100%, and the pair
		// is kept.
		assertFalse(documentedNameComparison(tuning(false, InterSourceTuningTrimValue.NONE), "Baker", "Ward", 8).contains(noRows));
		// trimmed values are matched whatever their patterns
		assertFalse(documentedNameComparison(tuning(false, InterSourceTuningTrimValue.TRAILING), "Baker", "Ward", 5).contains(noRows));
		// case-sensitive: ranges that do not meet rule the pair out before patterns are looked at
		assertTrue(documentedNameComparison(tuning(true, InterSourceTuningTrimValue.NONE), "Zeller", "Zwick", 8).contains(noRows));
		// Baker to Ward lies inside Adams to Young, so the pair is kept.
		assertFalse(documentedNameComparison(tuning(true, InterSourceTuningTrimValue.NONE), "Baker", "Ward", 8).contains(noRows));
	}

	@Test
	void signaturesAreComputedOnlyWhereMissingOrAskedForAndFromTheTableWhenSmall() {
		// both fields already have a signature: the analysis alone
		ProfileableRecord customer = customer();
		ProfileableRecord orders = orders();
		ProfileTask task = task("No Sampling", customer, orders);
		task.getFunctionDefinitions().add(pkfk(field(customer, "ID"), field(orders, "CUST_ID")));
		InterSourceStructuralInferenceTuning tuning = tuning(false, InterSourceTuningTrimValue.NONE);
		task.getProfileTunings().add(tuning);
		List<MappingTableHint> hints = largeTables(customer, orders);
		column(hints, field(customer, "ID")).setSignaturePresent(true);
		// Both key fields are marked as already having a signature.
		column(hints, field(orders, "CUST_ID")).setSignaturePresent(true);

		List<LightWeightMapping> stored = generate(task, hints);

		// Only the analysis: no control mapping and no signature mappings.
		assertEquals(1, stored.size());
		assertEquals("pmdppkfkinference", first(stored.get(0).generateMapping(), "t_DP_PKFKINFERENCE").getSettings().get("module"));

		// regenerating: both are read from their tables again, none from the warehouse
		tuning.setRegenerateSignatures(true);
		List<LightWeightMapping> regenerated = generate(task, hints);

		// Four again: control, the two signatures and the analysis.
		assertEquals(4, regenerated.size());
		assertEquals(1, all(regenerated.get(1).generateMapping(), "t_DP_SRC_CUSTOMER").size());
		Mapping ordersSignature = regenerated.get(2).generateMapping();
		assertEquals(1, all(ordersSignature, "t_DP_SRC_ORDERS").size());
		// Read from its table, the signature value is just CUST_ID as text.
		assertEquals("TO_CHAR(CUST_ID)", port(first(ordersSignature, "t_DP_EXPRESSION"), "ColumnValue@@@_1").getExpression());

		// small tables are read whole, however few values the foreign key has
		ProfileableRecord customer2 = customer();
		ProfileableRecord orders2 = orders();
		ProfileTask small = task("No Sampling", customer2, orders2);
		small.getFunctionDefinitions().add(pkfk(field(customer2, "ID"), field(orders2, "CUST_ID")));
		small.getProfileTunings().add(tuning(false, InterSourceTuningTrimValue.NONE));
		List<MappingTableHint> smallHints = new ArrayList<MappingTableHint>();
		// CUSTOMER 5000 rows; ORDERS 50000 rows with the same 1000 distinct values of CUST_ID as
		// in largeTables.
		smallHints.add(hint(customer2, 5000, 5000, 4000, 200));
		smallHints.add(hint(orders2, 50000, 50000, 1000, 3000));

		List<LightWeightMapping> fromTables = generate(small, smallHints);

		assertEquals(4, fromTables.size());
		// Here ORDERS is read from its table, where with 500000 rows CUST_ID came from stored
		// value frequencies.
		assertEquals(1, all(fromTables.get(2).generateMapping(), "t_DP_SRC_ORDERS").size());
	}

	@Test
	void aColumnInTwoConditionsOfAJoinReachesTheJoinerUnderANumberedName() {
		ProfileableRecord customer = customer();
		ProfileableRecord orders = orders();
		ProfileTask task = task("No Sampling", customer, orders);
		ReferentialIntegrityFunctionImpl join = join("orders_customer", field(customer, "ID"), field(orders, "CUST_ID"));
		Condition second = new Condition();
		second.getConditionFields().add(field(customer, "ID"));
		second.getConditionFields().add(field(orders, "ORDER_ID"));
		// The second condition reuses ID against ORDER_ID, so ID sits in two conditions of one
		// join.
		join.getConditions().add(second);
		task.getFunctionDefinitions().add(join);

		Mapping mapping = generate(task, new ArrayList<MappingTableHint>()).get(0).generateMapping();

		AbstractTransformation joiner = first(mapping, "t_DP_Joiner");
		// The second use of ID is renamed ID1, giving Master_ID1 in the second condition.
		assertEquals(List.of("Master_ID = Detail_CUST_ID", "Master_ID1 = Detail_ORDER_ID"), joiner.getSettings().get("joinConditions"));
		// every column the conditions name is a column of the joiner, fed by its own copy of ID
		assertTrue(port(joiner, "Master_ID1") != null && port(joiner, "Detail_ORDER_ID") != null);
		// ID1 is an expression copy that passes ID through unchanged.
		assertEquals("ID", port(first(mapping, "t_DP_EXPRESSION_t_DP_DIMUPDATE_t_DP_SRC_CUSTOMER"), "ID1").getExpression());
		// The copy goes through the master value frequency instance as Master_ID1_in1_value.
		assertTrue(mapping.getLinks().contains(instanceName(mapping, "t_DP_EXPRESSION_t_DP_DIMUPDATE_t_DP_SRC_CUSTOMER") + ".ID1 > "
				+ instanceName(mapping, "t_DP_VALFREQ_Master_") + ".Master_ID1_in1_value"));
	}

	/** each interface of each transformation holds a name once */
	static void assertEachPortNamedOnce(Mapping mapping) {
		for (AbstractTransformation tx : mapping.getTransformations()) {
			for (TransformationDataInterface group : tx.getTxInterfaces()) {
				// One set per interface, so the same name in two interfaces of one transformation
				// is allowed.
				Set<String> names = new HashSet<String>();
				// HashSet.add returns false on a repeat, failing with the transformation and field
				// names.
				for (TransformationField field : group.getTxFields()) assertTrue(names.add(field.getName()), tx.getName() + " " + field.getName());
			}
		}
	}

	@Test
	void aColumnInThreeConditionsOfAJoinTakesAFreshNumberInEach() {
		ProfileableRecord orders = orders();
		ProfileableRecord customer = record(table("CUSTOMER", "CUST_ID", ODBC.integerDT, 10, "ALT_ID", ODBC.integerDT, 10,
				"OLD_ID", ODBC.integerDT, 10, "NAME", ODBC.varcharDT, 40));
		// ORDERS comes first, so its CUST_ID is the Master side of every condition.
		ProfileTask task = task("No Sampling", orders, customer);
		ReferentialIntegrityFunctionImpl join = join("orders_customer", field(orders, "CUST_ID"), field(customer, "CUST_ID"));
		// Two more conditions pair ORDERS.CUST_ID with ALT_ID and OLD_ID.
		for (String other : List.of("ALT_ID", "OLD_ID")) {
			Condition condition = new Condition();
			condition.getConditionFields().add(field(orders, "CUST_ID"));
			condition.getConditionFields().add(field(customer, other));
			join.getConditions().add(condition);
		}
		task.getFunctionDefinitions().add(join);

		Mapping mapping = generate(task, new ArrayList<MappingTableHint>()).get(0).generateMapping();

		assertEachPortNamedOnce(mapping);
		// The number grows with each extra use: CUST_ID, then CUST_ID1, then CUST_ID2.
		assertEquals(List.of("Master_CUST_ID = Detail_CUST_ID", "Master_CUST_ID1 = Detail_ALT_ID", "Master_CUST_ID2 = Detail_OLD_ID"),
				first(mapping, "t_DP_Joiner").getSettings().get("joinConditions"));
		// CUST_ID2 is again a plain copy of CUST_ID.
		assertEquals("CUST_ID", port(first(mapping, "t_DP_EXPRESSION_t_DP_DIMUPDATE_t_DP_SRC_ORDERS"), "CUST_ID2").getExpression());
		assertTrue(mapping.getLinks().contains(instanceName(mapping, "t_DP_VALFREQ_Master_") + ".Master_CUST_ID2 > "
				+ instanceName(mapping, "t_DP_Joiner") + ".Master_CUST_ID2"));

		// compared case-insensitively, the second condition on CUST_CODE joins on its own lowered copy
		ProfileableRecord codes = record(table("ORDERS", "ORDER_ID", ODBC.integerDT, 10, "CUST_CODE", ODBC.varcharDT, 10));
		ProfileableRecord customers = record(table("CUSTOMER", "CUST_CODE", ODBC.varcharDT, 10, "ALT_CODE", ODBC.varcharDT, 10));
		ProfileTask folded = task("No Sampling", codes, customers);
		ReferentialIntegrityFunctionImpl byCode = join("orders_customer", field(codes, "CUST_CODE"), field(customers, "CUST_CODE"));
		// Only the condition of the alt join is borrowed; the alt function itself is never added
		// to the task.
		byCode.getConditions().add(join("alt", field(codes, "CUST_CODE"), field(customers, "ALT_CODE")).getConditions().get(0));
		folded.getFunctionDefinitions().add(byCode);
		folded.getProfileTunings().add(tuning(false, InterSourceTuningTrimValue.NONE));

		// Hints for 1000 and 200 rows, passed in an immutable List.of.
		Mapping caseless = generate(folded, List.of(hint(codes, 1000, 1000, 200), hint(customers, 200, 200, 200))).get(0).generateMapping();

		assertEachPortNamedOnce(caseless);
		// The number goes before the _CASE suffix: CUST_CODE1_CASE.
		assertEquals(List.of("Master_CUST_CODE_CASE = Detail_CUST_CODE_CASE", "Master_CUST_CODE1_CASE = Detail_ALT_CODE_CASE"),
				first(caseless, "t_DP_Joiner").getSettings().get("joinConditions"));
		assertTrue(caseless.getLinks().contains(instanceName(caseless, "t_DP_EXPRESSION_t_DP_DIMUPDATE_t_DP_SRC_ORDERS") + ".CUST_CODE1_CASE > "
				+ instanceName(caseless, "t_DP_VALFREQ_Master_") + ".Master_CUST_CODE1_CASE_in1_value"));
		assertTrue(caseless.getLinks().contains(instanceName(caseless, "t_DP_VALFREQ_Master_") + ".Master_CUST_CODE1_CASE > "
				+ instanceName(caseless, "t_DP_Joiner") + ".Master_CUST_CODE1_CASE"));
	}

	@Test
	void twoJoinsComparingAColumnCaseInsensitivelyEachJoinOnTheirOwnLoweredCopy() {
		ProfileableRecord customer = customer();
		ProfileableRecord orders = ordersByName();
		ProfileTask task = task("No Sampling", customer, orders);
		task.getFunctionDefinitions().add(join("orders_customer", field(customer, "NAME"), field(orders, "CUST_NAME")));
		// The same column pair in a second join, compared case-insensitively.
		task.getFunctionDefinitions().add(join("customer_orders", field(customer, "NAME"), field(orders, "CUST_NAME")));
		task.getProfileTunings().add(tuning(false, InterSourceTuningTrimValue.NONE));

		Mapping mapping = generate(task, largeTables(customer, orders)).get(0).generateMapping();

		assertEachPortNamedOnce(mapping);
		assertEquals(2, all(mapping, "t_DP_Joiner").size());
		AbstractTransformation expression = first(mapping, "t_DP_EXPRESSION_t_DP_DIMUPDATE_t_DP_SRC_CUSTOMER");
		// The second join gets its own lowered copy NAME_CASE1, with the same expression as
		// NAME_CASE.
		assertEquals(port(expression, "NAME_CASE").getExpression(), port(expression, "NAME_CASE1").getExpression());
	}

	@Test
	void aJoinOfRecordsReadThroughHiveIsStillSplitIntoAJoinMapping() {
		ProfileableRecord customer = customer();
		ProfileableRecord orders = orders();
		// The connection type of each record's first default config is set to "Hive".
		for (ProfileableRecord record : List.of(customer, orders)) {
			((ReadRelationalDataSourceOperation) ProfileCommonUtility.getDSO(record)).getDefaultConfigs().get(0).getConnectInfo().setConnectionType("Hive");
		}
		ProfileTask task = task("No Sampling", customer, orders);
		task.getFunctionDefinitions().add(join("orders_customer", field(customer, "ID"), field(orders, "CUST_ID")));

		// the inter-source group does not carry the task's Hive flag, so it is grouped as for any connection
		List<LightWeightMapping> mappings = generate(task, largeTables(customer, orders));

		// The task itself counts as a Hive task, yet one join mapping is still produced.
		assertTrue(ProfileCommonUtility.isHiveProfileTask(task));
		assertEquals(1, mappings.size());
		assertEquals(List.of("Master_ID = Detail_CUST_ID"), first(mappings.get(0).generateMapping(), "t_DP_Joiner").getSettings().get("joinConditions"));
	}
}
