/*
 * Drives MappingGeneratorImpl with virtual profile tasks that join, PK-FK-evaluate and
 * overlap-check across several records, and checks the resulting mapping graph. Each graph key is
 * a LightWeightMapping mapped to the list of mappings that run after it; a control mapping comes
 * first unless there is only one mapping. The static resolver on the VirtualProfileUtil singleton
 * links a virtual record back to a real one by the runtime identity string that virtual() stores.
 * Per-record MappingTableHints give row, distinct, min and max values, which decide which columns
 * are hashed into signatures and whether a column is read from the source or from stored results.
 * Thread-count overrides on PropertiesReader are reset in finally.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.common.mapping.Instance;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.profile.InterSourceStructuralInferenceTuning;
import com.valmeto.metadata.profile.InterSourceTuningTrimValue;
import com.valmeto.metadata.profile.Key;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.metadata.profile.Type;
import com.valmeto.metadata.profile.VirtualFunctionDefinition;
import com.valmeto.metadata.profile.VirtualProfileTask;
import com.valmeto.metadata.profile.VirtualProfileableRecord;
import com.valmeto.metadata.seed.odbc.ODBC;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.profiling.mapping.LightWeightMapping;
import com.valmeto.profiling.mapping.MappingColumnHint;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.VirtualRecordSummary;
import com.valmeto.profiling.mapping.utils.PropertiesReader;
import com.valmeto.profiling.mapping.utils.VirtualProfileUtil;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.valmeto.profiling.mapping.ProfileFixture.customer;
import static com.valmeto.profiling.mapping.ProfileFixture.field;
import static com.valmeto.profiling.mapping.ProfileFixture.orders;
import static com.valmeto.profiling.mapping.ProfileFixture.record;
import static com.valmeto.profiling.mapping.ProfileFixture.table;
import static com.valmeto.profiling.mapping.impl.MappingGeneratorImplTest.fieldNames;
import static com.valmeto.profiling.mapping.impl.MappingGeneratorImplTest.first;
import static com.valmeto.profiling.mapping.impl.MappingGeneratorImplTest.warehouse;
import static com.valmeto.profiling.mapping.impl.MultiRecordProfileTest.assertEachPortNamedOnce;
import static com.valmeto.profiling.mapping.impl.MultiRecordProfileTest.instanceName;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VirtualProfileTest {
	static {
		// the profiling service resolves the records of a virtual task by their runtime identity
		VirtualProfileUtil.getInstance().setRecordResolver((task, ids) -> {
			// Records come back in the order of the ids. An id with no match adds nothing, and a
			// repeated id adds its record again.
			List<ProfileableRecord> found = new ArrayList<ProfileableRecord>();
			for (String id : ids) {
				for (ProfileableRecord record : task.getProfileableRecords()) {
					if (id.equals(identity(record))) found.add(record);
				}
			}
			return found;
		});
	}

	static String identity(ProfileableRecord record) {
		IMFRuntime runtime = IMFRuntime.getInstance();
		// The identity string is the same value virtual() stores and the resolver compares, so
		// both must go through this method.
		return runtime.identityToString(runtime.getIObjectInfo(record).getIdentity());
	}

	static void primaryKey(ProfileableRecord record, String field) {
		Key key = new Key();
		// The "PK_" + name pattern is what the PK-FK test looks for in the rule set, e.g.
		// NAME="PK_CUSTOMER".
		key.setName("PK_" + record.getName());
		key.setType(Type.PRIMARY_KEY);
		key.getKeyFields().add(field(record, field));
		record.getKeys().add(key);
	}

	/** the record with all its columns, or with the columns named */
	static VirtualProfileableRecord virtual(ProfileableRecord record, String... columns) {
		VirtualProfileableRecord vpr = new VirtualProfileableRecord();
		vpr.setProfileableRecordIdentifier(identity(record));
		// All columns are selected only when none are named. Named columns keep their order and
		// duplicates, and the numbered-name test depends on that.
		vpr.setAllColumnsSelected(columns.length == 0);
		for (String column : columns) vpr.getSelectedColumns().add(column);
		return vpr;
	}

	static VirtualFunctionDefinition function(VirtualProfileTask task, String name, String type, VirtualProfileableRecord... records) {
		VirtualFunctionDefinition function = new VirtualFunctionDefinition();
		function.setName(name);
		function.setFunctionType(type);
		// Functions start enabled and are appended in call order. Callers disable one by calling
		// setEnabled(false) on the returned definition.
		function.setEnabled(true);
		for (VirtualProfileableRecord record : records) function.getVirtualProfileableRecords().add(record);
		task.getVirtualFunctionDefinitions().add(function);
		return function;
	}

	/** a virtual task over the records with the inter-source tuning: case-sensitive, untrimmed, 80% confidence */
	static VirtualProfileTask task(ProfileableRecord... records) {
		VirtualProfileTask task = new VirtualProfileTask();
		task.setName("virtual");
		// A fixed save time of Date(0) keeps the task identical from run to run.
		task.setTimeLastSaved(new Date(0));
		SamplingPolicy sampling = new SamplingPolicy();
		sampling.setSamplingType("No Sampling");
		task.setSamplingPolicy(sampling);
		InterSourceStructuralInferenceTuning tuning = new InterSourceStructuralInferenceTuning();
		tuning.setTrimValue(InterSourceTuningTrimValue.NONE);
		tuning.setComparisonCaseSensitive(true);
		tuning.setMinimumConfidencePercent(80);
		tuning.setMaximumForeignKeysReturned(5);
		// The inter-source tuning is the only profile tuning added, at index 0, where tuning()
		// reads it.
		task.getProfileTunings().add(tuning);
		for (ProfileableRecord record : records) task.getProfileableRecords().add(record);
		return task;
	}

	static InterSourceStructuralInferenceTuning tuning(VirtualProfileTask task) {
		return (InterSourceStructuralInferenceTuning) task.getProfileTunings().get(0);
	}

	static List<VirtualRecordSummary> summaries(ProfileableRecord... records) {
		List<VirtualRecordSummary> summaries = new ArrayList<VirtualRecordSummary>();
		// Summaries follow the record order, and hints() and documentedPkFk index hints on that
		// same order.
		for (ProfileableRecord record : records) summaries.add(new VirtualRecordSummary(record));
		return summaries;
	}

	/** the hint of a profiled record: its row count and each column's distinct count */
	static MappingTableHint hint(VirtualRecordSummary summary, long rows, long distinct) {
		MappingTableHint hint = new MappingTableHint(summary.getSourceID(), summary.getSourceName());
		hint.setRowCount(rows);
		// Every column gets the same distinct count. Tests then change single columns through
		// getFieldHint.
		for (VirtualRecordSummary.FieldSummary field : summary.getFieldSymmaries()) {
			MappingColumnHint column = new MappingColumnHint(field.getName());
			column.setDistinctRows(distinct);
			hint.addFieldHint(column);
		}
		return hint;
	}

	static List<MappingTableHint> hints(List<VirtualRecordSummary> summaries, long rows, long distinct) {
		List<MappingTableHint> hints = new ArrayList<MappingTableHint>();
		for (VirtualRecordSummary summary : summaries) hints.add(hint(summary, rows, distinct));
		return hints;
	}

	static Map<LightWeightMapping, List<LightWeightMapping>> generate(VirtualProfileTask task, List<VirtualRecordSummary> summaries,
			List<MappingTableHint> hints) {
		return new MappingGeneratorImpl().generateMapping(task, warehouse(), "RESULTS", "PROFILES", hints, summaries);
	}

	/** the platform mappings of the graph, the control mapping left out */
	static List<Mapping> profileMappings(Map<LightWeightMapping, List<LightWeightMapping>> graph) {
		List<Mapping> mappings = new ArrayList<Mapping>();
		for (LightWeightMapping mapping : graph.keySet()) {
			// Assumes the control mapping is the first key the graph iterates. It is dropped
			// unless it is the only mapping; with a single mapping there is no control mapping.
			if (graph.size() == 1 || mapping != graph.keySet().iterator().next()) mappings.add(mapping.generateMapping());
		}
		return mappings;
	}

	static List<AbstractTransformation> all(Mapping mapping, String namePrefix) {
		List<AbstractTransformation> found = new ArrayList<AbstractTransformation>();
		for (Instance instance : mapping.getInstances()) {
			// Matching by prefix collects numbered or suffixed instances as well, e.g.
			// t_DP_SRC_CUSTOMER under t_DP_SRC.
			if (instance.getName().startsWith(namePrefix)) found.add(instance.getTransformation());
		}
		return found;
	}

	/** the expressions of the transformation's fields whose names start with the prefix */
	static Set<String> expressions(AbstractTransformation tx, String namePrefix) {
		// Equal expressions collapse and the first-seen order is kept. An empty prefix collects
		// the expression of every field.
		Set<String> expressions = new LinkedHashSet<String>();
		for (TransformationField field : tx.getAllFields()) {
			if (field.getName().startsWith(namePrefix) && field.getExpression() != null) expressions.add(field.getExpression());
		}
		return expressions;
	}

	static List<Object> joinConditions(Mapping mapping) {
		List<Object> conditions = new ArrayList<Object>();
		// One entry per joiner, each being that joiner's list of condition strings, so the result
		// is a list of lists.
		for (AbstractTransformation joiner : all(mapping, "t_DP_Joiner")) conditions.add(joiner.getSettings().get("joinConditions"));
		return conditions;
	}

	static String sql(Mapping mapping) {
		return first(mapping, "t_DP_SRC").getSettings().get("dataSourceOperation").toString();
	}

	@Test
	void virtualTaskGivesJoinSignatureAndPkFkMappingsOverItsRecords() {
		ProfileableRecord customer = customer();
		ProfileableRecord orders = orders();
		primaryKey(customer, "ID");
		primaryKey(orders, "ORDER_ID");
		VirtualProfileTask task = task(customer, orders);
		function(task, "join", "IFN_OUTERJOIN", virtual(customer, "ID"), virtual(orders, "CUST_ID"));
		function(task, "pkfk", "IFN_PKFKEVAL", virtual(customer), virtual(orders));
		List<VirtualRecordSummary> summaries = summaries(customer, orders);

		// Fifty rows and fifty distinct values per column keep both records small.
		Map<LightWeightMapping, List<LightWeightMapping>> graph = generate(task, summaries, hints(summaries, 50, 50));

		// the control mapping, the join analysis, a signature of each record and the PK-FK analysis last, one after the other
		List<LightWeightMapping> nodes = new ArrayList<LightWeightMapping>(graph.keySet());
		assertEquals(5, nodes.size());
		// The graph is a chain: every node's successor list holds only the next node, and the last
		// node's list is empty.
		for (int level = 0; level < 4; level++) assertEquals(List.of(nodes.get(level + 1)), graph.get(nodes.get(level)));
		assertEquals(List.of(), graph.get(nodes.get(4)));
		List<Mapping> mappings = profileMappings(graph);

		Mapping join = mappings.get(0);
		assertEquals(List.of(List.of("Master_ID = Detail_CUST_ID")), joinConditions(join));
		assertTrue(fieldNames(first(join, "t_DP_SRC_CUSTOMER")).contains("ID") && fieldNames(first(join, "t_DP_SRC_ORDERS")).contains("CUST_ID"));
		assertEquals(1, all(join, "IDP_RIA_RES_SMRY").size());

		// each signature reads its record and hashes every column of it
		String[] records = {"CUSTOMER", "ORDERS"};
		for (int i = 0; i < 2; i++) {
			Mapping signature = mappings.get(1 + i);
			VirtualRecordSummary summary = summaries.get(i);
			assertEquals(1, all(signature, "t_DP_SRC_" + records[i]).size());
			AbstractTransformation columns = first(signature, "t_DP_EXPRESSION");
			Set<String> names = new HashSet<String>();
			// Column names appear as quoted string literals in the expressions, e.g. 'ID'.
			for (VirtualRecordSummary.FieldSummary field : summary.getFieldSymmaries()) names.add("'" + field.getName() + "'");
			assertEquals(names, expressions(columns, "ColumnName@@@_"));
			assertEquals(Set.of("'" + summary.getSourceID() + "'"), expressions(columns, "SourceId@@@"));
			assertEquals("pmdpsignature", first(signature, "t_DP_SIGNATURE").getSettings().get("module"));
			assertEquals(1, all(signature, "IDP_SIGNATURE").size());
			assertEquals(1, all(signature, "IDP_SOURCE_INFO").size());
		}

		// the PK-FK analysis reads the signatures of both records from the warehouse and knows their keys
		Mapping pkfk = mappings.get(3);
		// The PK-FK read keeps only the two records' stored signatures, matched by source id and
		// by the tuning's case and trim rules.
		assertTrue(sql(pkfk).contains("( IDP_SOURCE_INFO.SOURCE_ID = '" + summaries.get(0).getSourceID() + "') OR  ( IDP_SOURCE_INFO.SOURCE_ID = '"
				+ summaries.get(1).getSourceID() + "') ) AND CASE_SENSITIVE = 1 AND TRIM_RULE = 0"));
		AbstractTransformation inference = first(pkfk, "t_DP_PKFKINFERENCE");
		// The setting keyed by ORDERS' source id holds newline-separated values that include the
		// record's identity and its source type.
		assertEquals("ORDERS\n" + identity(orders) + "\nORDERS\nora\n" + summaries.get(1).getSourceType(),
				inference.getSettings().get(summaries.get(1).getSourceID()));
		String ruleSet = (String) inference.getSettings().get("DP_PROFILE_METADATA");
		assertTrue(ruleSet.contains("NAME=\"PK_CUSTOMER\"") && ruleSet.contains("NAME=\"PK_ORDERS\""));
		List<String> resultColumns = fieldNames(first(pkfk, "IDP_PK_FK_RES_SMRY"));
		// Comparing the list size with a set size shows that no result column name repeats.
		assertEquals(new LinkedHashSet<String>(resultColumns).size(), resultColumns.size());
	}

	@Test
	void fieldsThatCannotBeProfiledAreDroppedThenRecordsThenFunctions() {
		// precision 255 is kept, 256 and binary, text or ntext types are not
		ProfileableRecord customer = record(table("CUSTOMER", "ID", ODBC.integerDT, 10, "NAME", ODBC.varcharDT, 255,
				"NOTES", ODBC.varcharDT, 256, "PHOTO", ODBC.binaryDT, 100));
		ProfileableRecord orders = orders();
		ProfileableRecord docs = record(table("DOCS", "BODY", Platform.textDT, 100, "SCAN", ODBC.binaryDT, 100,
				"MEMO", new DataType("ntext", Platform.typesystem), 100));
		VirtualProfileTask task = task(customer, orders, docs);
		// A join of DOCS with itself over all its columns. None of those columns can be profiled,
		// so the join is dropped.
		VirtualFunctionDefinition docsJoin = function(task, "docs", "IFN_OUTERJOIN", virtual(docs), virtual(docs));
		VirtualProfileableRecord customerColumns = virtual(customer);
		VirtualProfileableRecord ordersColumns = virtual(orders);
		VirtualFunctionDefinition pkfk = function(task, "pkfk", "IFN_PKFKEVAL", customerColumns, ordersColumns, virtual(docs));
		List<VirtualRecordSummary> summaries = summaries(customer, orders, docs);

		List<Mapping> mappings = profileMappings(generate(task, summaries, hints(summaries, 50, 50)));

		// the customer keeps its two valid columns, the documents leave the PK-FK function, the join over them is dropped
		assertFalse(customerColumns.isAllColumnsSelected());
		assertEquals(Set.of("ID", "NAME"), new HashSet<String>(customerColumns.getSelectedColumns()));
		assertEquals(List.of(customerColumns, ordersColumns), pkfk.getVirtualProfileableRecords());
		// The dropped join keeps its own records; only the PK-FK function loses DOCS.
		assertEquals(2, docsJoin.getVirtualProfileableRecords().size());
		// Two signatures and the PK-FK analysis remain once the control mapping is left out.
		assertEquals(3, mappings.size());
		assertEquals(Set.of("'ID'", "'NAME'"), expressions(first(mappings.get(0), "t_DP_EXPRESSION"), "ColumnName@@@_"));
		assertTrue(all(mappings.get(1), "t_DP_SRC_ORDERS").size() == 1 && all(mappings.get(2), "t_DP_PKFKINFERENCE").size() == 1);
		assertFalse(((String) first(mappings.get(2), "t_DP_PKFKINFERENCE").getSettings().get("DP_PROFILE_METADATA")).contains("NAME=\"DOCS\""));

		// when every function fails, none is dropped and the task is profiled as it is
		VirtualProfileTask docsOnly = task(docs);
		function(docsOnly, "docs", "IFN_OUTERJOIN", virtual(docs), virtual(docs));
		List<Mapping> joins = profileMappings(generate(docsOnly, summaries, hints(summaries, 50, 50)));
		assertEquals(1, joins.size());
		// Three conditions, one for each of DOCS' three columns matched to itself.
		assertEquals(3, ((List<?>) first(joins.get(0), "t_DP_Joiner").getSettings().get("joinConditions")).size());
	}

	/** a PK-FK analysis of a small CUSTOMER and a large ORDERS whose AMOUNT has a signature and whose CUST_ID has few values */
	static List<Mapping> signaturesOfLargeOrders(boolean regenerate) {
		ProfileableRecord customer = customer();
		ProfileableRecord orders = orders();
		VirtualProfileTask task = task(customer, orders);
		// Case-insensitive comparison and trimming on both sides change the hashed values and the
		// warehouse filter.
		tuning(task).setComparisonCaseSensitive(false);
		tuning(task).setTrimValue(InterSourceTuningTrimValue.BOTH);
		tuning(task).setRegenerateSignatures(regenerate);
		function(task, "pkfk", "IFN_PKFKEVAL", virtual(customer), virtual(orders));
		List<VirtualRecordSummary> summaries = summaries(customer, orders);
		// ORDERS claims a million rows and a million distinct values per column. CUST_ID drops to
		// 500 distinct and points at stored results by its version, run and function keys 12, 3
		// and 7.
		MappingTableHint large = hint(summaries.get(1), 1000000, 1000000);
		large.getFieldHint("CUST_ID").setDistinctRows(500);
		large.getFieldHint("CUST_ID").getKeyIdentifier().setProfileVersionKey(12);
		large.getFieldHint("CUST_ID").getKeyIdentifier().setProfileRunKey(3);
		large.getFieldHint("CUST_ID").getKeyIdentifier().setProfileFunctionKey(7);
		large.getFieldHint("AMOUNT").setDistinctRows(500);
		// AMOUNT already has a stored signature, so it is neither read nor hashed.
		large.getFieldHint("AMOUNT").setSignaturePresent(true);
		return profileMappings(generate(task, summaries, List.of(hint(summaries.get(0), 50, 50), large)));
	}

	@Test
	void signaturesAreHashedFromTheSourceOrFromTheStoredValueFrequenciesByRowAndDistinctCounts() {
		List<Mapping> mappings = signaturesOfLargeOrders(false);

		// the small record is read whole; values are lowered and trimmed as tuned, numbers only turned to text
		assertEquals(4, mappings.size());
		AbstractTransformation customerColumns = first(mappings.get(0), "t_DP_EXPRESSION");
		assertEquals(3, expressions(customerColumns, "ColumnName@@@_").size());
		assertTrue(expressions(customerColumns, "ColumnValue@@@_").containsAll(Set.of("TO_CHAR(ID)", "LTRIM(RTRIM(LOWER(TO_CHAR(NAME))))")));
		// The second expression of the customer mapping holds 0 and 3, the same case and trim
		// values the PK-FK read later filters on.
		assertEquals(Set.of("0", "3"), expressions(all(mappings.get(0), "t_DP_EXPRESSION").get(1), ""));
		// of the large record, the column of many values is read from the source, the one of few values from the warehouse;
		// the one with a signature is left alone
		assertEquals(Set.of("'ORDER_ID'"), expressions(first(mappings.get(1), "t_DP_EXPRESSION"), "ColumnName@@@_"));
		Mapping stored = mappings.get(2);
		// The keys 12, 3 and 7 from CUST_ID's hint select its stored value frequencies.
		assertTrue(sql(stored).contains("'CUST_ID' AS \"ColumnName@@@\""));
		assertTrue(sql(stored).contains("FROM IDP_FIELD_VERBOSE_SMRY_DATA WHERE \nPROFILE_VERSION_KEY = 12 AND PROFILE_RUN_KEY = 3 AND FUNCTION_KEY = 7"));
		assertFalse(sql(stored).contains("AMOUNT"));
		// Stored values are lowered and trimmed in the mapping, since they were not read through
		// the source expression.
		assertEquals(Set.of("LTRIM(RTRIM(LOWER(ColumnValue@@@_1)))"), expressions(first(stored, "t_DP_EXPRESSION_TRIM"), "ColumnValue@@@"));
		assertTrue(sql(mappings.get(3)).endsWith("CASE_SENSITIVE = 0 AND TRIM_RULE = 3"));

		// regenerated signatures read every column of the large record from the source
		List<Mapping> regenerated = signaturesOfLargeOrders(true);
		// Regenerating drops the warehouse-read mapping, leaving three mappings.
		assertEquals(3, regenerated.size());
		assertEquals(3, expressions(first(regenerated.get(1), "t_DP_EXPRESSION"), "ColumnName@@@_").size());
	}

	@Test
	void columnsAreSpreadOverTheWorkerThreadsOfASignatureMapping() {
		ProfileableRecord customer = customer();
		ProfileableRecord orders = orders();
		VirtualProfileTask task = task(customer, orders);
		function(task, "pkfk", "IFN_PKFKEVAL", virtual(customer), virtual(orders));
		List<VirtualRecordSummary> summaries = summaries(customer, orders);
		// Two worker threads per mapping; the option is reset to 1 in finally.
		PropertiesReader.getInstance().overrideOptionsFromPlugInService(Map.of("threads_per_mapping", "2"));
		Mapping signature;
		try {
			signature = profileMappings(generate(task, summaries, hints(summaries, 50, 50))).get(0);
		} finally {
			PropertiesReader.getInstance().overrideOptionsFromPlugInService(Map.of("threads_per_mapping", "1"));
		}

		// three columns over two threads: two and one, the keys of the second starting three keys a column later
		List<AbstractTransformation> pivoters = all(signature, "t_DP_PVT_VERBOSE");
		assertEquals(2, pivoters.size());
		for (int i = 0; i < 2; i++) {
			long columns = fieldNames(pivoters.get(i)).stream().filter(name -> name.startsWith("ColumnValue@@@_in")).count();
			// The first thread takes two of the three columns and the second takes one.
			assertEquals(2 - i, columns);
		}
		// The second thread's keys start at 6: two columns of the first thread times three keys
		// each.
		assertEquals(Set.of("SIG_KEY_@@@0+0", "SIG_KEY_@@@0+6"), expressions(first(signature, "t_DP_EXPRESSION"), "SIG_KEY_@@@0"));
		// Each thread has its own signature transformation and its own target.
		assertEquals(2, all(signature, "t_DP_SIGNATURE").size());
		assertEquals(2, all(signature, "IDP_SIGNATURE").size());
	}

	@Test
	void joinAnalysesSharingARecordArePackedIntoOneMappingOfAtMostThree() {
		ProfileableRecord customer = customer();
		ProfileableRecord orders = orders();
		ProfileableRecord shops = record(table("SHOPS", "SHOP_ID", ODBC.integerDT, 10, "CITY", ODBC.varcharDT, 30));
		VirtualProfileTask task = task(customer, orders, shops);
		// Case-insensitive comparison gives every join port a _CASE copy.
		tuning(task).setComparisonCaseSensitive(false);
		function(task, "customerOrders", "IFN_OUTERJOIN", virtual(customer, "ID"), virtual(orders, "CUST_ID"));
		function(task, "customerShops", "IFN_OUTERJOIN", virtual(customer, "CITY"), virtual(shops, "CITY"));
		function(task, "orderShops", "IFN_OUTERJOIN", virtual(orders, "ORDER_ID"), virtual(shops, "SHOP_ID"));
		function(task, "customerOrderIds", "IFN_OUTERJOIN", virtual(customer, "ID"), virtual(orders, "ORDER_ID"));
		List<VirtualRecordSummary> summaries = summaries(customer, orders, shops);

		List<Mapping> mappings = profileMappings(generate(task, summaries, hints(summaries, 50, 50)));

		// the fourth analysis finds the mapping of its records full and gets its own, put first
		assertEquals(2, mappings.size());
		// The split-off fourth analysis, which repeats the customer-orders pair, comes first.
		assertEquals(List.of(List.of("Master_ID_CASE = Detail_ORDER_ID_CASE")), joinConditions(mappings.get(0)));
		Mapping packed = mappings.get(1);
		assertEquals(List.of(List.of("Master_ID_CASE = Detail_CUST_ID_CASE"), List.of("Master_CITY_CASE = Detail_CITY_CASE"),
				List.of("Master_ORDER_ID_CASE = Detail_SHOP_ID_CASE")), joinConditions(packed));
		// each record is read once for the analyses of the mapping; values are compared in lower case
		for (String record : new String[] {"CUSTOMER", "ORDERS", "SHOPS"}) assertEquals(1, all(packed, "t_DP_SRC_" + record).size());
		// The lowered copy is built from LOWER(TO_CHAR(CITY)).
		assertTrue(expressions(first(packed, "t_DP_EXPRESSION_t_DP_DIMUPDATE_t_DP_SRC_CUSTOMER"), "CITY_CASE").iterator().next()
				.endsWith(",LOWER(TO_CHAR(CITY)))"));
	}

	@Test
	void aColumnInTwoConditionsOfAVirtualJoinReachesTheJoinerUnderANumberedName() {
		ProfileableRecord dept = record(table("DEPT", "DEPT_ID", ODBC.integerDT, 10, "NAME", ODBC.varcharDT, 30));
		ProfileableRecord emp = record(table("EMP", "EMP_ID", ODBC.integerDT, 10, "DEPT_ID", ODBC.integerDT, 10));
		VirtualProfileTask task = task(dept, emp);
		// DEPT_ID appears twice on the master side, so the second occurrence needs its own port.
		function(task, "deptEmp", "IFN_OUTERJOIN", virtual(dept, "DEPT_ID", "DEPT_ID"), virtual(emp, "DEPT_ID", "EMP_ID"));
		List<VirtualRecordSummary> summaries = summaries(dept, emp);

		Mapping join = profileMappings(generate(task, summaries, hints(summaries, 50, 50))).get(0);

		assertEachPortNamedOnce(join);
		// The second occurrence reaches the joiner as DEPT_ID1.
		assertEquals(List.of(List.of("Master_DEPT_ID = Detail_DEPT_ID", "Master_DEPT_ID1 = Detail_EMP_ID")), joinConditions(join));
		assertTrue(join.getLinks().contains(instanceName(join, "t_DP_EXPRESSION_t_DP_DIMUPDATE_t_DP_SRC_DEPT")
				+ ".DEPT_ID1 > " + instanceName(join, "t_DP_VALFREQ_Master_") + ".Master_DEPT_ID1_in1_value"));
		assertTrue(join.getLinks().contains(instanceName(join, "t_DP_VALFREQ_Master_") + ".Master_DEPT_ID1 > "
				+ instanceName(join, "t_DP_Joiner") + ".Master_DEPT_ID1"));

		// compared case-insensitively, the second condition joins on its own lowered copy
		tuning(task).setComparisonCaseSensitive(false);
		Mapping caseless = profileMappings(generate(task, summaries, hints(summaries, 50, 50))).get(0);

		assertEachPortNamedOnce(caseless);
		assertEquals(List.of(List.of("Master_DEPT_ID_CASE = Detail_DEPT_ID_CASE", "Master_DEPT_ID1_CASE = Detail_EMP_ID_CASE")), joinConditions(caseless));
	}

	/** a PK-FK analysis by documented types of CUSTOMER, keyed by ID in 1..100, and ORDERS, keyed by ORDER_ID, whose CUST_ID runs as given */
	static List<Mapping> documentedPkFk(String custIdMin, String custIdMax) {
		ProfileableRecord customer = customer();
		ProfileableRecord orders = orders();
		primaryKey(customer, "ID");
		primaryKey(orders, "ORDER_ID");
		VirtualProfileTask task = task(customer, orders);
		// Documented-type comparison uses the hints' min and max values to decide which columns
		// can meet.
		tuning(task).setDocumentedDataTypeComparison(true);
		function(task, "pkfk", "IFN_PKFKEVAL", virtual(customer), virtual(orders));
		List<VirtualRecordSummary> summaries = summaries(customer, orders);
		List<MappingTableHint> hints = hints(summaries, 50, 50);
		String[][] ranges = {{"ID", "1", "100"}, {"NAME", "Ann", "Zoe"}, {"CITY", "Oslo", "Rome"},
				{"ORDER_ID", "5000", "9000"}, {"CUST_ID", custIdMin, custIdMax}, {"AMOUNT", "150.5", "4999"}};
		for (int i = 0; i < ranges.length; i++) {
			// i / 3 picks the hint: rows 0–2 belong to CUSTOMER and rows 3–5 to ORDERS, which
			// relies on each fixture record having three columns.
			MappingColumnHint column = hints.get(i / 3).getFieldHint(ranges[i][0]);
			column.setMinValue(ranges[i][1]);
			column.setMaxValue(ranges[i][2]);
		}
		return profileMappings(generate(task, summaries, hints));
	}

	@Test
	void byDocumentedTypesOnlyKeysWhoseValuesOverlapAComparableColumnAreAnalysed() {
		// only ID meets a column of its type and range, CUST_ID: the signatures hash those two, the ORDER_ID key is left out
		List<Mapping> mappings = documentedPkFk("5", "90");
		assertEquals(3, mappings.size());
		assertEquals(Set.of("'ID'"), expressions(first(mappings.get(0), "t_DP_EXPRESSION"), "ColumnName@@@_"));
		assertEquals(Set.of("'CUST_ID'"), expressions(first(mappings.get(1), "t_DP_EXPRESSION"), "ColumnName@@@_"));
		assertTrue(sql(mappings.get(2)).contains("AND (  ( IDP_SOURCE_INFO.SOURCE_ID = "));

		// no column overlaps a key: nothing to hash and the analysis reads no rows
		List<Mapping> none = documentedPkFk("500", "900");
		assertEquals(1, none.size());
		// A condition of 1 = 0 makes the analysis read no signatures.
		assertTrue(sql(none.get(0)).contains("AND ( 1 = 0 ) AND CASE_SENSITIVE = 1"));
	}

	@Test
	void onlyEnabledJoinAndPkFkAnalysesAreProfiled() {
		ProfileableRecord customer = customer();
		ProfileableRecord orders = orders();
		VirtualProfileTask task = task(customer, orders);
		// The disabled PK-FK and the overlap function both end up out of the graph.
		function(task, "pkfk", "IFN_PKFKEVAL", virtual(customer), virtual(orders)).setEnabled(false);
		function(task, "overlap", "IFN_OVERLAP", virtual(customer, "CITY"), virtual(orders, "AMOUNT"));
		function(task, "join", "IFN_OUTERJOIN", virtual(customer, "ID"), virtual(orders, "CUST_ID"));
		List<VirtualRecordSummary> summaries = summaries(customer, orders);

		Map<LightWeightMapping, List<LightWeightMapping>> graph = generate(task, summaries, hints(summaries, 50, 50));

		// a single mapping needs no control mapping
		assertEquals(1, graph.size());
		Mapping join = graph.keySet().iterator().next().generateMapping();
		assertEquals(List.of(List.of("Master_ID = Detail_CUST_ID")), joinConditions(join));
		String ruleSet = (String) first(join, "t_DP_DIMUPDATE").getSettings().get("DP_PROFILE_METADATA");
		// The rule set names only the join analysis.
		assertTrue(ruleSet.contains("NAME=\"join\"") && !ruleSet.contains("pkfk") && !ruleSet.contains("overlap"));
	}
}
