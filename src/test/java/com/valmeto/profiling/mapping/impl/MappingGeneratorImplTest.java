/*
 * Checks what MappingGeneratorImpl builds for profile tasks over one record: column profiles
 * written as files or pushed down to SQL, aggregate-only profiles, verbose staging, batching of
 * wide records, the row count mapping and a refused virtual task. Each test builds a task from
 * ProfileFixture and columnProfile, then calls one of the two generateMapping overloads. The
 * result maps each lightweight mapping to the mappings that hang under it, and the tests rely on
 * the key order of that map and on the order of each child list. Mappings are expanded with
 * generateMapping and searched by instance-name prefix through first, kinds and fieldNames, which
 * MultiRecordProfileTest imports too.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.common.mapping.Instance;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.profile.AggregateFunction;
import com.valmeto.metadata.profile.DistinctValueCountFunction;
import com.valmeto.metadata.profile.DomainInferenceTuning;
import com.valmeto.metadata.profile.FieldFunction;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.VerbosePolicy;
import com.valmeto.metadata.profile.VirtualProfileTask;
import com.valmeto.metadata.relational.connectinfo.OracleNativeConnectInfo;
import com.valmeto.metadata.relational.datasourceoperation.WriteRelationalDataSourceOperation;
import com.valmeto.metadata.seed.odbc.ODBC;
import com.valmeto.profiling.mapping.LightWeightMapping;
import com.valmeto.profiling.mapping.MappingTableHint;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.valmeto.profiling.mapping.ProfileFixture.customer;
import static com.valmeto.profiling.mapping.ProfileFixture.fieldFunction;
import static com.valmeto.profiling.mapping.ProfileFixture.record;
import static com.valmeto.profiling.mapping.ProfileFixture.table;
import static com.valmeto.profiling.mapping.ProfileFixture.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MappingGeneratorImplTest {
	/**
	 * Collections.emptyList is immutable, so one list can be shared by every test without hints
	 * from one test reaching another.
	 */
	private static final List<MappingTableHint> NO_HINTS = Collections.emptyList();
	/**
	 * Unlike NO_HINTS this map is mutable, and being static it is the very same instance in every
	 * test that passes it; MultiRecordProfileTest builds a fresh map for each call instead.
	 */
	private static final Map<ProfileableRecord, String> NO_TABLES = new HashMap<ProfileableRecord, String>();

	/** a column profile of every field of the record: value frequencies, aggregates and patterns */
	static ProfileTask columnProfile(String sampling, ProfileableRecord record) {
		// Starts from the fixture task for the sampling type and record, then adds three function
		// definitions per field, so the three-column customer record ends with nine definitions
		// and one tuning.
		ProfileTask task = task(sampling, record);
		for (ProfileableField field : record.getProfileableFields()) {
			DistinctValueCountFunction distinct = fieldFunction(new DistinctValueCountFunction(), "CFN_DISTINCT", field);
			// Only the distinct value count gets the NO_ROW verbose policy; the aggregate and
			// domain inference functions keep the policy they are created with.
			distinct.setVerbosePolicy(VerbosePolicy.NO_ROW);
			task.getFunctionDefinitions().add(distinct);
			task.getFunctionDefinitions().add(fieldFunction(new AggregateFunction(), "CFN_AGGREGATE", field));
			task.getFunctionDefinitions().add(fieldFunction(new FieldFunction(), "CFN_DOMAIN_INFERENCE", field));
		}
		DomainInferenceTuning patterns = new DomainInferenceTuning();
		// One pattern tuning per task, capped at ten patterns, however many fields the record has.
		patterns.setMaximumPatterns(10);
		task.getProfileTunings().add(patterns);
		return task;
	}

	static OracleNativeConnectInfo warehouse() {
		OracleNativeConnectInfo warehouse = new OracleNativeConnectInfo();
		warehouse.setName("pwh");
		return warehouse;
	}

	static List<String> kinds(Mapping mapping) {
		List<String> kinds = new ArrayList<String>();
		// Kinds come in the mapping's transformation order, so comparing a whole list, such as
		// Source, Generic, Filter, Target, checks that order as well.
		for (AbstractTransformation tx : mapping.getTransformations()) kinds.add(tx.getKind());
		return kinds;
	}

	static AbstractTransformation first(Mapping mapping, String namePrefix) {
		for (Instance instance : mapping.getInstances()) {
			// Returns the earliest instance in instance order whose name starts with the prefix,
			// so a short prefix such as t_DP_SRC or t_DP_DIMUPDATE also hits longer names like
			// t_DP_SRC_CUSTOMER; a prefix singles out one instance only when no earlier instance
			// shares it.
			if (instance.getName().startsWith(namePrefix)) return instance.getTransformation();
		}
		// An AssertionError that prints the mapping makes a missing instance fail the test with
		// context, instead of handing null to the caller.
		throw new AssertionError("no " + namePrefix + " in " + mapping);
	}

	static List<String> fieldNames(AbstractTransformation tx) {
		List<String> names = new ArrayList<String>();
		// Names follow getAllFields order and repeats are kept, so comparing with a list checks
		// both order and count.
		for (TransformationField field : tx.getAllFields()) names.add(field.getName());
		return names;
	}

	@Test
	void columnProfilingToFiles() {
		ProfileableRecord customer = customer();
		ProfileTask task = columnProfile("First N Sampling", customer);
		// A domain validation function on the first field, switched off, so the rule-set checks
		// below can show that disabled definitions are dropped.
		FieldFunction disabled = fieldFunction(new FieldFunction(), "CFN_DOMAIN_VALIDATION", customer.getProfileableFields().get(0));
		disabled.setEnabled(false);
		task.getFunctionDefinitions().add(disabled);

		// The overload taking two strings where the other one takes a connect info and two names;
		// the last argument is null in every call in these tests.
		Map<LightWeightMapping, List<LightWeightMapping>> graph =
				new MappingGeneratorImpl().generateMapping(task, NO_TABLES, "customer_profile", "/exports", NO_HINTS, null);

		// Exactly one key, and it is synchronous, unlike the drilldown staging mapping of the
		// verbose test.
		assertEquals(1, graph.size());
		LightWeightMapping profile = graph.keySet().iterator().next();
		assertTrue(profile.isSynchronousMapping());
		Mapping mapping = profile.generateMapping();
		// The source passes all three customer columns, in the order ID, NAME, CITY.
		assertEquals(List.of("ID", "NAME", "CITY"), fieldNames(first(mapping, "t_DP_SRC_CUSTOMER")));
		// value frequencies, patterns and aggregates over the three columns, written to the result tables
		AbstractTransformation frequencies = first(mapping, "t_DP_VAL_FREQ");
		assertEquals("pmdpvalfreq", frequencies.getSettings().get("module"));
		// Each column n from 1 to 3 must appear as the port ColumnValue@@@_1_in<n>_value; the
		// second column, for example, is ColumnValue@@@_1_in2_value.
		for (int column = 1; column <= 3; column++) assertTrue(fieldNames(frequencies).contains("ColumnValue@@@_1_in" + column + "_value"));
		assertEquals("pmdppatterninf", first(mapping, "t_DP_PATTERN").getSettings().get("module"));
		assertEquals("pmdpaggregate", first(mapping, "t_DP_AGG_CT").getSettings().get("module"));
		assertTrue(kinds(mapping).contains("Target"));
		// the disabled function is left out of the rule set the profiling transformations carry
		String ruleSet = (String) first(mapping, "t_DP_DIMUPDATE").getSettings().get("DP_PROFILE_METADATA");
		// The rule set is one string, so membership is checked by substring: CFN_DISTINCT_CITY
		// shows the enabled distinct count on CITY is present, and no CFN_DOMAIN_VALIDATION text
		// may appear.
		assertTrue(ruleSet.contains("CFN_DISTINCT_CITY") && !ruleSet.contains("CFN_DOMAIN_VALIDATION"));
		// The sampling type given to columnProfile is carried into the rule set as a quoted
		// SAMPLING_TYPE attribute.
		assertTrue(ruleSet.contains("SAMPLING_TYPE=\"First N Sampling\""));
	}

	@Test
	void aggregatesWithoutValueFrequenciesOnTheRowReadingPath() {
		// Four columns, each given as name, type and precision.
		ProfileableRecord product = record(table("PRODUCT", "SKU", ODBC.varcharDT, 20, "TITLE", ODBC.varcharDT, 60,
				"PRICE", ODBC.decimalDT, 10, "CATEGORY", ODBC.varcharDT, 20));
		ProfileTask task = task("First N Sampling", product);
		// Only aggregate functions are added, with no distinct value counts.
		for (ProfileableField field : product.getProfileableFields()) {
			task.getFunctionDefinitions().add(fieldFunction(new AggregateFunction(), "CFN_AGGREGATE", field));
		}

		Mapping mapping = new MappingGeneratorImpl().generateMapping(task, NO_TABLES, "product_profile", "/exports", NO_HINTS, null)
				.keySet().iterator().next().generateMapping();

		// All four columns still reach the source.
		assertEquals(4, fieldNames(first(mapping, "t_DP_SRC_PRODUCT")).size());
		// The t_DP_VAL_FREQ instance is still there, since first would throw otherwise, but it
		// lacks the port for the value frequency function key.
		assertFalse(fieldNames(first(mapping, "t_DP_VAL_FREQ")).contains("FUNCTION_KEY_VF_@@@"));
		assertTrue(fieldNames(first(mapping, "t_DP_AGG_CT")).contains("COLUMN_FUNCTION_KEY"));
		// the three aggregate result tables and no value frequency results
		assertEquals(3, Collections.frequency(kinds(mapping), "Target"));
		// The summary-detail aggregate result table is checked only as text somewhere in the
		// mapping's toString.
		assertTrue(mapping.toString().contains("IDP_AGG_RES_SMRY_DTL"));
	}

	@Test
	void verboseFieldsGiveAnAsynchronousMappingUnderTheRootAndTheTargetGetsTheConnection() {
		ProfileableRecord customer = customer();
		// Every field flagged verbose and the task set to stage verbose data; the second half of
		// this test shows that flagged fields alone are not enough.
		for (ProfileableField field : customer.getProfileableFields()) field.setVerbose(true);
		ProfileTask task = columnProfile("No Sampling", customer);
		task.setStageVerbose(true);
		OracleNativeConnectInfo warehouse = warehouse();

		Map<LightWeightMapping, List<LightWeightMapping>> graph =
				new MappingGeneratorImpl().generateMapping(task, NO_TABLES, warehouse, "RESULTS", "PROFILES", NO_HINTS, null);

		LightWeightMapping root = graph.keySet().iterator().next();
		List<LightWeightMapping> children = graph.get(root);
		// the three columns are offloaded to SQL, one mapping each, all under the root; the verbose data last
		assertEquals(4, children.size());
		LightWeightMapping verbose = children.get(3);
		// The staging mapping is the one child asserted asynchronous, and its name carries
		// _DrilldownStaging_.
		assertFalse(verbose.isSynchronousMapping());
		assertTrue(verbose.getName().contains("_DrilldownStaging_"));
		Mapping staging = verbose.generateMapping();
		assertEquals("pmdppivoter", first(staging, "t_DP_PVT_VERBOSE").getSettings().get("module"));
		WriteRelationalDataSourceOperation detail = (WriteRelationalDataSourceOperation)
				first(staging, "IDP_VERBOSE_FIELD_DTL_RES").getSettings().get("dataSourceOperation");
		// assertSame: the first default config of the verbose detail target holds the very connect
		// info object passed to the generator, not an equal copy.
		assertSame(warehouse, detail.getDefaultConfigs().get(0).getConnectInfo());
		// the SQL of each column mapping reads the one column from the record's table
		Mapping column = children.get(0).generateMapping();
		// The first child's source SQL selects ID with COUNT(*) as the value frequency, read from
		// SALES.CUSTOMER; it is checked through toString of the data source operation.
		assertTrue(first(column, "t_DP_SRC").getSettings().get("dataSourceOperation").toString()
				.contains("SELECT ID AS \"ColumnValue@@@\",COUNT(*) AS \"VALUE_FREQ_@@@\" FROM SALES.CUSTOMER"));
		// the table and schema given travel in the rule set of the control mapping
		String ruleSet = (String) first(root.generateMapping(), "t_DP_MASTER_DIMUPDATE").getSettings().get("DP_PROFILE_METADATA");
		assertTrue(ruleSet.contains("REPO_NAME=\"RESULTS\"") && ruleSet.contains("PARENT_ID=\"PROFILES\""));

		// unless the task stages verbose data, the verbose flags are cleared and no verbose mapping is made
		ProfileableRecord unstaged = customer();
		// Only the first field is flagged, and columnProfile never calls setStageVerbose on the
		// task.
		unstaged.getProfileableFields().get(0).setVerbose(true);
		Map<LightWeightMapping, List<LightWeightMapping>> plain =
				new MappingGeneratorImpl().generateMapping(columnProfile("No Sampling", unstaged), NO_TABLES, warehouse, "RESULTS", "PROFILES", NO_HINTS, null);
		// The flag is cleared on the record that was passed in, so generation changes the caller's
		// record.
		assertFalse(unstaged.getProfileableFields().get(0).isVerbose());
		// Every key of this graph is synchronous, so no staging mapping was made.
		for (LightWeightMapping mapping : plain.keySet()) assertTrue(mapping.isSynchronousMapping());
	}

	@Test
	void controlMappingChainsTheBatchesOnePerLevel() {
		// Twelve columns at three entries each (name, type, precision) make the 36 entries given
		// to table: C0 to C11, each varchar of 20.
		Object[] columns = new Object[36];
		for (int i = 0; i < 12; i++) {
			columns[3 * i] = "C" + i;
			columns[3 * i + 1] = ODBC.varcharDT;
			columns[3 * i + 2] = 20;
		}
		ProfileTask task = columnProfile("First N Sampling", record(table("WIDE", columns)));

		Map<LightWeightMapping, List<LightWeightMapping>> graph =
				new MappingGeneratorImpl().generateMapping(task, NO_TABLES, warehouse(), "RESULTS", "PROFILES", NO_HINTS, null);

		// batches of 5, 5 and 2 columns; with one parallel batch a level, each hangs under the one before
		List<LightWeightMapping> mappings = new ArrayList<LightWeightMapping>(graph.keySet());
		// Four keys: the control mapping and one mapping for each batch of 5, 5 and 2 columns, 12
		// in all.
		assertEquals(4, mappings.size());
		for (int level = 0; level < 3; level++) {
			// The only child of the key at level n is the key at n + 1, so each batch runs after
			// the one before it.
			assertEquals(List.of(mappings.get(level + 1)), graph.get(mappings.get(level)));
		}
		// The last batch has no entry at all, null rather than an empty child list.
		assertNull(graph.get(mappings.get(3)));
		Mapping control = mappings.get(0).generateMapping();
		assertEquals(List.of("Source", "Generic", "Filter", "Target"), kinds(control));
		// The control filter condition 1 != 1 is never true, so no row passes through to its
		// target.
		assertEquals(" 1 != 1", first(control, "t_DP_MASTER_FILTER").getSettings().get("filterCondition"));
		// The first batch reads five of the twelve columns.
		assertEquals(5, first(mappings.get(1).generateMapping(), "t_DP_SRC_WIDE").getAllFields().size());
	}

	@Test
	void rowCountMappingCountsTheRecordRows() {
		// Static, and built from a record alone, with no task, tables or hints.
		Mapping mapping = MappingGeneratorImpl.createRowCountMapping(customer());

		assertEquals(List.of("Source", "Aggregator", "Output"), kinds(mapping));
		// The aggregator's field at index 1 must be the row count.
		TransformationField count = first(mapping, "t_DP_AGG").getAllFields().get(1);
		assertEquals("ROW_COUNT", count.getName());
		assertEquals("count(*)", count.getExpression());
		// Links are strings of the form <instance>.<port> > <instance>.<port>; the second
		// instance's ROW_COUNT must feed output.ROW_COUNT.
		assertTrue(mapping.getLinks().contains(mapping.getInstances().get(1).getName() + ".ROW_COUNT > output.ROW_COUNT"));
	}

	@Test
	void aVirtualTaskIsRefusedByTheProfileTaskCall() {
		VirtualProfileTask virtual = new VirtualProfileTask();
		// A VirtualProfileTask given to the overload that takes a profile task is refused with
		// UnsupportedOperationException, so no graph is returned.
		assertThrows(UnsupportedOperationException.class,
				() -> new MappingGeneratorImpl().generateMapping(virtual, NO_TABLES, warehouse(), "RESULTS", "PROFILES", NO_HINTS, null));
	}
}
