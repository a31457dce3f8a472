/*
 * Checks how signature mappings are generated for overlap and key analyses. Each selected field is
 * either read from its source table by a live mapping or read from the value frequencies an
 * earlier run stored, according to the row and distinct-value hints built here. The helpers
 * assemble a task, its comparison tuning and the hints. mappingsOf then produces the mappings of
 * one function group, and the assertions inspect instance kinds, expressions, SQL and links. Tests
 * that override a global PropertiesReader option reset it in a finally block, so a failed
 * generation does not carry the override into later tests.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.profile.InterSourceStructuralInferenceTuning;
import com.valmeto.metadata.profile.InterSourceTuningTrimValue;
import com.valmeto.metadata.profile.Key;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.impl.InterSourceStructuralAnalysisFunctionImpl;
import com.valmeto.metadata.profile.impl.RedundancyAnalysisFunctionImpl;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.MappingColumnHint;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.utils.PropertiesReader;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.valmeto.profiling.mapping.ProfileFixture.customer;
import static com.valmeto.profiling.mapping.ProfileFixture.field;
import static com.valmeto.profiling.mapping.ProfileFixture.named;
import static com.valmeto.profiling.mapping.ProfileFixture.orders;
import static com.valmeto.profiling.mapping.ProfileFixture.task;
import static com.valmeto.profiling.mapping.grouping.FunctionGroup.FunctionGroupType.eSignatureFunction;
import static com.valmeto.profiling.mapping.grouping.FunctionGroup.FunctionGroupType.eSignatureFunctionSQL;
import static com.valmeto.profiling.mapping.impl.MappingGeneratorImplTest.fieldNames;
import static com.valmeto.profiling.mapping.impl.MappingGeneratorImplTest.first;
import static com.valmeto.profiling.mapping.impl.MappingGeneratorImplTest.kinds;
import static com.valmeto.profiling.mapping.impl.TableFunctionProfileTest.expression;
import static com.valmeto.profiling.mapping.impl.TableFunctionProfileTest.mappingsOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SignatureProfileTest {

	/** what an earlier run found of the record: its rows and, per field, distinct values (-1 unknown) */
	private static MappingTableHint hint(ProfileableRecord record, long rows, Object... fieldsAndDistinctValues) {
		// The hint is keyed by the record's data source identity and name, which is how it is tied
		// to the record being profiled.
		MappingTableHint hint = new MappingTableHint(ProfileCommonUtility.getDatasourceIdentity(record), record.getName());
		hint.setRowCount(rows);
		// Arguments come in pairs: the field name at i and its distinct count at i + 1. An
		// odd-length argument list fails with an index error. Casting through Number lets plain
		// int literals be passed.
		for (int i = 0; i < fieldsAndDistinctValues.length; i += 2) {
			MappingColumnHint column = new MappingColumnHint((String) fieldsAndDistinctValues[i]);
			column.setDistinctRows(((Number) fieldsAndDistinctValues[i + 1]).longValue());
			column.getKeyIdentifier().setProfileVersionKey(12);
			column.getKeyIdentifier().setProfileRunKey(3);
			// The function key is 40 plus the pair index. In a hint for ID then CITY, ID gets 40
			// and CITY gets 41, which is the FUNCTION_KEY the stored-value SQL is expected to
			// filter on.
			column.getKeyIdentifier().setProfileFunctionKey(40 + i / 2);
			hint.addFieldHint(column);
		}
		return hint;
	}

	/**
	 * The tuning is returned so a test can change it after adding it to the task, as the
	 * regenerate test does.
	 */
	private static InterSourceStructuralInferenceTuning tuning(ProfileTask task, InterSourceTuningTrimValue trim, boolean caseSensitive) {
		InterSourceStructuralInferenceTuning tuning = new InterSourceStructuralInferenceTuning();
		tuning.setTrimValue(trim);
		tuning.setComparisonCaseSensitive(caseSensitive);
		task.getProfileTunings().add(tuning);
		return tuning;
	}

	/** an overlap analysis of the fields (given as record, field name pairs) */
	private static ProfileTask overlap(Object... recordsAndFields) {
		ProfileTask task = task("No Sampling");
		RedundancyAnalysisFunctionImpl overlap = named(new RedundancyAnalysisFunctionImpl(), "overlap", "IFN_REDUNDANCY_ANAL");
		for (int i = 0; i < recordsAndFields.length; i += 2) {
			ProfileableRecord record = (ProfileableRecord) recordsAndFields[i];
			// A record is added to the function and to the task only once, even when several of
			// its fields are listed. Every listed field is still selected.
			if (!overlap.getProfileRecords().contains(record)) {
				overlap.getProfileRecords().add(record);
				task.getProfileableRecords().add(record);
			}
			overlap.getSelectedFields().add(field(record, (String) recordsAndFields[i + 1]));
		}
		task.getFunctionDefinitions().add(overlap);
		return task;
	}

	private static String sql(Mapping mapping) {
		// The SQL is taken from the dataSourceOperation setting of the first t_DP_SRC instance.
		return first(mapping, "t_DP_SRC").getSettings().get("dataSourceOperation").toString();
	}

	/** the fields a stored-value signature mapping reads, from its SQL */
	private static List<String> storedFields(Mapping mapping) {
		List<String> fields = new ArrayList<String>();
		for (String part : sql(mapping).split("\n")) {
			// Keeps each SQL line ending with the column-name alias and takes the text between its
			// opening quote and "' AS". For example, "'CITY' AS \"ColumnName@@@\", " gives CITY.
			if (part.endsWith(" AS \"ColumnName@@@\", ")) fields.add(part.substring(1, part.indexOf("' AS")));
		}
		return fields;
	}

	@Test
	void overlapOfCustomerAndOrdersComputesTheSignatures() {
		ProfileableRecord customer = customer();
		ProfileableRecord orders = orders();
		ProfileTask task = overlap(customer, "ID", customer, "CITY", orders, "CUST_ID");
		tuning(task, InterSourceTuningTrimValue.BOTH, false);
		List<MappingTableHint> hints = List.of(hint(customer, 200000, "ID", 200000, "CITY", 300), hint(orders, 50000, "CUST_ID", 9000));

		// The same task and hints are generated twice, once per function group, so the two results
		// split the same three fields between them.
		List<Mapping> live = mappingsOf(task, hints, eSignatureFunction);
		List<Mapping> stored = mappingsOf(task, hints, eSignatureFunctionSQL);

		// the many customer ids are read from the table; the few cities from the value frequencies
		// the earlier run stored; a small table is read whole
		assertEquals(2, live.size());
		// The customer mapping is expected first in the list, and the orders mapping second.
		Mapping ids = live.get(0);
		assertEquals(List.of("ID"), fieldNames(first(ids, "t_DP_SRC_CUSTOMER")));
		assertEquals(List.of("Source", "Generic", "ExpressionTx", "Router", "Generic", "Generic", "ExpressionTx", "Target", "Target"), kinds(ids));
		assertEquals("TO_CHAR(ID)", expression(ids, "ColumnValue@@@_0"));
		assertEquals("pmdpsignature", first(ids, "t_DP_SIGNATURE").getSettings().get("module"));
		// With trim BOTH and a case-insensitive comparison, the rule value is "3" and the case
		// flag is "0".
		assertEquals("3", expression(ids, "TRIM_RULE"));
		assertEquals("0", expression(ids, "CASE_SENSITIVE"));
		assertTrue(ids.getLinks().stream().anyMatch(link -> link.contains(".SIG_KEY1 > IDP_SIGNATURE")));
		assertEquals(List.of("CUST_ID"), fieldNames(first(live.get(1), "t_DP_SRC_ORDERS")));
		assertEquals(1, stored.size());
		String cities = sql(stored.get(0));
		// With BOTH trimming and case-insensitive comparison, the stored values are shaped in the
		// SQL itself. CITY, the second pair of its hint, is filtered by FUNCTION_KEY 41 with
		// version 12 and run 3.
		assertTrue(cities.contains("'CITY' AS \"ColumnName@@@\", \nLTRIM(RTRIM(LOWER(FIELD_VALUE))) AS \"ColumnValue@@@_1\" , \n"
				+ "FREQUENCY_COUNT AS \"FREQUENCY@@@\" FROM IDP_FIELD_VERBOSE_SMRY_DATA WHERE \n"
				+ "PROFILE_VERSION_KEY = 12 AND PROFILE_RUN_KEY = 3 AND FUNCTION_KEY = 41"), cities);
		// The same shaping appears again in the expression that reads the stored column.
		assertEquals("LTRIM(RTRIM(LOWER(ColumnValue@@@_1)))", expression(stored.get(0), "ColumnValue@@@"));
		// The results are discarded. These calls only look the instances up by name.
		first(stored.get(0), "IDP_SOURCE_INFO");
		first(stored.get(0), "IDP_SIGNATURE");
	}

	@Test
	void fieldsWithASignatureAreSkippedUnlessRegeneratedAndKnownCountsUpToTheLimitAreReadFromStoredValues() {
		ProfileableRecord customer = customer();
		ProfileableRecord orders = orders();
		ProfileTask task = overlap(customer, "ID", customer, "NAME", customer, "CITY", orders, "CUST_ID");
		InterSourceStructuralInferenceTuning tuning = tuning(task, InterSourceTuningTrimValue.NONE, true);
		// NAME's count of -1 marks it as unknown.
		MappingTableHint customerHint = hint(customer, 200000, "ID", 20000, "NAME", -1, "CITY", 300);
		// Marking CITY as already having a signature keeps it out of both groups until signatures
		// are regenerated.
		customerHint.getFieldHint("CITY").setSignaturePresent(true);
		List<MappingTableHint> hints = List.of(customerHint, hint(orders, 50000, "CUST_ID", 9000));

		// more distinct ids than the 16000 value frequencies kept, and an unknown count, read the table
		assertEquals(List.of("ID", "NAME"), fieldNames(first(mappingsOf(task, hints, eSignatureFunction).get(0), "t_DP_SRC_CUSTOMER")));
		// Without the override, nothing is stored: ID is over the limit, NAME is unknown and CITY
		// is skipped.
		assertEquals(0, mappingsOf(task, hints, eSignatureFunctionSQL).size());
		List<Mapping> stored;
		// This option lets ID's 20000 distinct values be read from the stored frequencies despite
		// the limit.
		PropertiesReader.getInstance().overrideOptionsFromPlugInService(Map.of("ReadHighCardinalityDataFromWH", "true"));
		try {
			stored = mappingsOf(task, hints, eSignatureFunctionSQL);
		} finally {
			PropertiesReader.getInstance().overrideOptionsFromPlugInService(Map.of("ReadHighCardinalityDataFromWH", "false"));
		}
		// NAME stays out because its count is unknown, and CITY because its signature is present.
		assertEquals(List.of("ID"), storedFields(stored.get(0)));
		// With no trimming and a case-sensitive comparison, FIELD_VALUE is selected unchanged.
		assertTrue(sql(stored.get(0)).contains("\nFIELD_VALUE AS \"ColumnValue@@@_1\""));
		// Once regeneration is on, CITY is read from the table again along with ID and NAME, and
		// nothing is read from stored values.
		tuning.setRegenerateSignatures(true);
		assertEquals(List.of("ID", "NAME", "CITY"), fieldNames(first(mappingsOf(task, hints, eSignatureFunction).get(0), "t_DP_SRC_CUSTOMER")));
		assertEquals(0, mappingsOf(task, hints, eSignatureFunctionSQL).size());
	}

	@Test
	void keyAnalysisSignsTheKeyAndForeignKeyFieldsOnce() {
		ProfileableRecord customer = customer();
		ProfileableRecord orders = orders();
		ProfileTask task = task("No Sampling", customer, orders);
		InterSourceStructuralAnalysisFunctionImpl keys = named(new InterSourceStructuralAnalysisFunctionImpl(), "pkfk", "IFN_PKFKEVAL");
		keys.getProfileRecords().add(customer);
		keys.getProfileRecords().add(orders);
		// The primary key is ID plus NAME. Customer ID is also listed as a foreign-key field, yet
		// it is expected among the read fields only once.
		Key key = new Key();
		key.getKeyFields().add(field(customer, "ID"));
		key.getKeyFields().add(field(customer, "NAME"));
		keys.getPrimaryKeys().add(key);
		keys.getForeignKeyFields().add(field(orders, "CUST_ID"));
		keys.getForeignKeyFields().add(field(customer, "ID"));
		task.getFunctionDefinitions().add(keys);
		tuning(task, InterSourceTuningTrimValue.NONE, true);
		List<MappingTableHint> hints = List.of(hint(customer, 200000, "ID", 200000, "NAME", 150000), hint(orders, 500000, "CUST_ID", 9000));

		List<Mapping> live = mappingsOf(task, hints, eSignatureFunction);
		List<Mapping> stored = mappingsOf(task, hints, eSignatureFunctionSQL);

		assertEquals(1, live.size());
		assertEquals(List.of("ID", "NAME"), fieldNames(first(live.get(0), "t_DP_SRC_CUSTOMER")));
		// CUST_ID, with 9000 distinct values known, is read from stored values, while the customer
		// key fields are read live.
		assertEquals(1, stored.size());
		assertEquals(List.of("CUST_ID"), storedFields(stored.get(0)));
	}

	@Test
	void comparisonTuningShapesTheValuesSignedButNotConvertedOnes() {
		ProfileableRecord customer = customer();
		ProfileableRecord orders = orders();
		ProfileTask task = overlap(customer, "ID", customer, "CITY", orders, "CUST_ID");
		// LEADING trimming gives a TRIM_RULE of "1", and a case-sensitive comparison gives a
		// CASE_SENSITIVE of "1".
		tuning(task, InterSourceTuningTrimValue.LEADING, true);
		List<MappingTableHint> hints = List.of(hint(customer, 90000, "ID", 90000, "CITY", 300), hint(orders, 10, "CUST_ID", 5));

		Mapping mapping = mappingsOf(task, hints, eSignatureFunction).get(0);

		assertEquals("TO_CHAR(ID)", expression(mapping, "ColumnValue@@@_0"));
		// Only CITY's converted value is wrapped in LTRIM; ID's is left as TO_CHAR alone.
		assertEquals("LTRIM(TO_CHAR(CITY))", expression(mapping, "ColumnValue@@@_2"));
		assertEquals("1", expression(mapping, "CASE_SENSITIVE"));
		assertEquals("1", expression(mapping, "TRIM_RULE"));
	}

	@Test
	void threadsPerMappingSpreadTheFieldsOverRouterGroupsWithTheirOwnSignatureKeys() {
		ProfileableRecord customer = customer();
		ProfileableRecord orders = orders();
		ProfileTask task = overlap(customer, "ID", customer, "NAME", customer, "CITY", orders, "CUST_ID");
		tuning(task, InterSourceTuningTrimValue.NONE, true);
		List<MappingTableHint> hints = List.of(hint(customer, 500, "ID", 500, "NAME", 400, "CITY", 30), hint(orders, 10, "CUST_ID", 5));
		Mapping mapping;
		// Two threads per mapping split the customer fields across two router groups.
		PropertiesReader.getInstance().overrideOptionsFromPlugInService(Map.of("threads_per_mapping", "2"));
		try {
			mapping = mappingsOf(task, hints, eSignatureFunction).get(0);
		} finally {
			PropertiesReader.getInstance().overrideOptionsFromPlugInService(Map.of("threads_per_mapping", "1"));
		}

		// two fields go to the first group, one to the second, whose keys start three per field later
		assertEquals(Map.of("OutputGroup1", "true", "OutputGroup2", "true"), first(mapping, "t_DP_ROUTER").getSettings().get("groupConditions"));
		assertEquals("SIG_KEY_@@@0+0", expression(mapping, "SIG_KEY_@@@00"));
		// The second group's key offset is 6: three keys per field times the two fields of the
		// first group.
		assertEquals("SIG_KEY_@@@0+6", expression(mapping, "SIG_KEY_@@@01"));
		long pivoters = mapping.getInstances().stream().filter(instance -> instance.getName().startsWith("t_DP_PVT_VERBOSE")).count();
		// One pivot instance is expected per router group.
		assertEquals(2, pivoters);
		assertTrue(mapping.getLinks().stream().anyMatch(link -> link.endsWith("ColumnName@@@_in2")));
		// Two links feed the first group's column-name input and one feeds the second's, matching
		// the two-and-one split of the fields.
		assertEquals(2, mapping.getLinks().stream().filter(link -> link.endsWith(".ColumnName@@@_in1")).count());
		assertEquals(1, mapping.getLinks().stream().filter(link -> link.endsWith(".ColumnName@@@_in2")).count());
		// Each group writes to its own signature target.
		assertEquals(2, mapping.getInstances().stream().filter(instance -> instance.getName().startsWith("IDP_SIGNATURE")).count());
	}
}
