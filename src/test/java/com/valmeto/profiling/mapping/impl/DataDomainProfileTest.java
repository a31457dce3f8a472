/*
 * Generates data domain discovery mappings through MappingGeneratorImpl and inspects them by
 * instance name prefix, link text and field expression. discovery builds a task with one
 * CFN_DATA_DOMAIN_INFERENCE function per field, the selected domains, and a tuning of rows and
 * confidence. Each domain's membership rules are rule mapplets from RuleProfileTest.ruleMapplet
 * whose IS_MEMBER output is 1 or 0. generate flattens the generator's graph into the mappings of
 * its keys, and the tests index that list, so they depend on the map's key order. Two tests change
 * shared state: one overrides MaxDataDomains on the PropertiesReader singleton and sets it back,
 * and the Hive test sets a connection type through DSOUtilsImpl.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.common.datasourceoperation.util.impl.DSOUtilsImpl;
import com.valmeto.metadata.common.mapping.Instance;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.profile.DataDomain;
import com.valmeto.metadata.profile.DataDomainInferenceFunction;
import com.valmeto.metadata.profile.DataDomainInferenceTuning;
import com.valmeto.metadata.profile.DataDomainMembershipDefn;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableDataDomain;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.profiling.common.ProfilingRunDetail;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.LightWeightMapping;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.utils.PropertiesReader;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.valmeto.profiling.mapping.ProfileFixture.customer;
import static com.valmeto.profiling.mapping.ProfileFixture.fieldFunction;
import static com.valmeto.profiling.mapping.ProfileFixture.task;
import static com.valmeto.profiling.mapping.grouping.RuleProfileTest.ruleMapplet;
import static com.valmeto.profiling.mapping.impl.MappingGeneratorImplTest.first;
import static com.valmeto.profiling.mapping.impl.MappingGeneratorImplTest.warehouse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataDomainProfileTest {
	/**
	 * Passed where no table hints are given, so the generator knows no row count for the source.
	 */
	private static final List<MappingTableHint> NO_HINTS = Collections.emptyList();

	/** a membership rule: IS_MEMBER is 1 for a value (or column name) of the domain */
	private static Mapping membership(String name, String test) {
		// The mapplet outputs an integer of precision 1 from IIF, so the test must be a boolean
		// expression over IN_VALUE, which carries either a column's values or its name.
		return ruleMapplet(name, "IS_MEMBER", Platform.integerDT, 1, "IIF(" + test + ", 1, 0)");
	}

	/**
	 * Matches capitalised words separated by single spaces.
	 */
	private static final String CITY_PATTERN = "REG_MATCH(IN_VALUE, '[A-Z][a-z]+( [A-Z][a-z]+)*')";
	/**
	 * Compares the upper-cased value, so the list holds upper-case names only.
	 */
	private static final String COUNTRY_LIST = "IN(UPPER(IN_VALUE), 'FRANCE', 'ITALY', 'SPAIN')";

	/** a domain selected in the task, with its data and metadata rules (either may be null) and the inference asked for */
	private static ProfileableDataDomain domain(String name, Mapping dataRule, Mapping metadataRule, boolean data, boolean metadata) {
		// Either rule may be null, and the two flags ask for inference independently of which
		// rules exist; the tests use this to check that asking without the matching rule yields
		// nothing.
		DataDomain domain = new DataDomain();
		domain.setName(name);
		DataDomainMembershipDefn membership = new DataDomainMembershipDefn();
		membership.setDataMembershipRule(dataRule);
		membership.setMetaDataMembershipRule(metadataRule);
		domain.setDataDomainMembershipDefn(membership);
		ProfileableDataDomain selected = new ProfileableDataDomain();
		selected.setDataDomain(domain);
		selected.setDataBasedInference(data);
		selected.setMetaDataBasedInference(metadata);
		return selected;
	}

	private static ProfileableDataDomain city() {
		return domain("City", membership("rule_city", CITY_PATTERN), null, true, false);
	}

	private static ProfileableDataDomain country() {
		return domain("Country", membership("rule_country", COUNTRY_LIST), null, true, false);
	}

	/** data domain discovery on every field of the record, reading up to maxRows rows (or all) at 80% confidence */
	private static ProfileTask discovery(ProfileableRecord record, long maxRows, boolean allRows, ProfileableDataDomain... domains) {
		// One inference function per profileable field, so the three-field customer gives three
		// columns to profile, as the processedColumns split of 2 and 1 shows.
		ProfileTask task = task("First N Sampling", record);
		for (ProfileableField field : record.getProfileableFields()) {
			task.getFunctionDefinitions().add(fieldFunction(new DataDomainInferenceFunction(), "CFN_DATA_DOMAIN_INFERENCE", field));
		}
		Collections.addAll(task.getSelectedDomains(), domains);
		DataDomainInferenceTuning tuning = new DataDomainInferenceTuning();
		tuning.setMaxRows(maxRows);
		tuning.setAllRows(allRows);
		// 80.5 is not whole; the generated filter truncates it to 80.
		tuning.setMinimumConfidencePercent(80.5f);
		task.getProfileTunings().add(tuning);
		return task;
	}

	private static List<Mapping> generate(ProfileTask task, List<MappingTableHint> hints, ProfilingRunDetail runDetail) {
		// runDetail is null in every test except the Hive one.
		Map<LightWeightMapping, List<LightWeightMapping>> graph = new MappingGeneratorImpl().generateMapping(
				task, new HashMap<ProfileableRecord, String>(), warehouse(), "RESULTS", "PROFILES", hints, runDetail);
		List<Mapping> mappings = new ArrayList<Mapping>();
		// Each key of the graph is turned into a full Mapping in iteration order; the values are
		// not used.
		for (LightWeightMapping mapping : graph.keySet()) mappings.add(mapping.generateMapping());
		return mappings;
	}

	/** whether a field of an instance named from the prefix is linked to the field of an instance named from the other */
	private static boolean linked(Mapping mapping, String from, String fromField, String to, String toField) {
		for (String link : mapping.getLinks()) {
			// Each link is expected as text of the form instance.field > instance.field. Prefixes
			// match instance names and suffixes match the field after the dot, so rule_city_
			// matches whatever follows that name.
			String[] ends = link.split(" > ");
			if (ends[0].startsWith(from) && ends[0].endsWith("." + fromField) && ends[1].startsWith(to) && ends[1].endsWith("." + toField)) {
				return true;
			}
		}
		return false;
	}

	/** the field of that name on any transformation of the mapping */
	private static TransformationField field(Mapping mapping, String name) {
		for (Instance instance : mapping.getInstances()) {
			// Returns the first field with that name in instance order, so a name shared by two
			// transformations yields the earlier one.
			for (TransformationField field : instance.getTransformation().getAllFields()) {
				if (field.getName().equals(name)) return field;
			}
		}
		// Throwing AssertionError fails the calling test with the mapping in the message.
		throw new AssertionError("no field " + name + " in " + mapping);
	}

	private static int count(Mapping mapping, String namePrefix) {
		int count = 0;
		for (Instance instance : mapping.getInstances()) {
			// Counts instances by name prefix, so two instances of one rule count twice.
			if (instance.getName().startsWith(namePrefix)) count++;
		}
		return count;
	}

	@Test
	void dataDomainDiscovery() {
		// Two domains with a data rule each, reading 1000 rows, with no hints and no run detail.
		List<Mapping> mappings = generate(discovery(customer(), 1000, false, city(), country()), NO_HINTS, null);

		assertEquals(1, mappings.size());
		Mapping mapping = mappings.get(0);
		// each domain's rule reads the values counted by the value frequency; its answer is tagged with the domain key
		assertTrue(linked(mapping, "t_DP_VAL_FREQ", "ColumnValue@@@_1", "rule_city_", "IN_VALUE"));
		assertTrue(linked(mapping, "t_DP_VAL_FREQ", "ColumnValue@@@_1", "rule_country_", "IN_VALUE"));
		assertTrue(linked(mapping, "rule_country_", "IS_MEMBER", "t_DP_EXPRESSION", "IS_DOMAIN_@@@_in2"));
		assertTrue(linked(mapping, "t_DP_VAL_FREQ", "DATA_DOMAIN_KEY_@@@Country", "t_DP_EXPRESSION", "DOMAIN_KEY_@@@_in2"));
		// Data inference tags its rows with the SemanticDataInference type.
		assertEquals("'SemanticDataInference'", field(mapping, "DOMAIN_TYPE_@@@_in1").getExpression());
		// the confidence asked for is cut to a whole percent
		assertEquals("SATISFIED_COUNT_PERCENT >= 80", first(mapping, "t_DP_FILTER").getSettings().get("filterCondition"));
		assertTrue(linked(mapping, "t_DP_FILTER", "SATISFIED_COUNT_PERCENT", "IDP_DATA_DOM_INF_RES_SMRY", "SATISFIED_COUNT_PERCENT"));
		// The tuning's 1000 rows become the mapping's dtmTestRows.
		assertEquals(1000, mapping.getProperties().get("dtmTestRows"));
		assertEquals(true, mapping.getProperties().get("dqOverrideLicenseRequested"));
		// The dimension update carries the profile metadata as text; the assertion message prints
		// it on failure.
		String ruleSet = (String) first(mapping, "t_DP_DIMUPDATE").getSettings().get("DP_PROFILE_METADATA");
		assertTrue(ruleSet.contains("DOMAIN_NAME=\"Country\" IS_DATA_INFERENCE=\"1\" IS_METADATA_INFERENCE=\"0\""), ruleSet);
		assertTrue(ruleSet.contains("SAMPLING_TYPE=\"No Sampling\""), ruleSet);
	}

	@Test
	void metadataInferenceReadsTheColumnNamesAndKeepsOnlyFullMatches() {
		// Only a metadata rule, and only metadata inference asked for.
		ProfileableDataDomain city = domain("City", null, membership("meta_city", "INSTR(UPPER(IN_VALUE), 'CITY') > 0"), false, true);

		Mapping mapping = generate(discovery(customer(), 1000, false, city), NO_HINTS, null).get(0);

		// No value frequency is built, as metadata inference reads the column names instead of
		// values.
		assertEquals(0, count(mapping, "t_DP_VAL_FREQ"));
		// Column names enter as quoted literals, here CITY.
		assertEquals("'CITY'", field(mapping, "ColumnName@@@_2").getExpression());
		assertTrue(linked(mapping, "t_DP_PVT", "ColumnName@@@_1", "meta_city_", "IN_VALUE"));
		assertEquals("'SemanticMetaDataInference'", field(mapping, "DOMAIN_TYPE_@@@_in1").getExpression());
		// metadata rule identifiers follow those of the data rules: key 1 of 1 domain gives 2
		assertEquals("2", field(mapping, "RULE_IDENTIFIER_@@@_in1").getExpression());
		// Only full matches are kept, at 100 percent rather than the 80.5 asked for, and one test
		// row is read.
		assertEquals("SATISFIED_COUNT_PERCENT >= 100", first(mapping, "t_DP_FILTER").getSettings().get("filterCondition"));
		assertEquals(1, mapping.getProperties().get("dtmTestRows"));
	}

	@Test
	void askingBothKindsGivesTheDataMappingAndOneMetadataMappingEachWithItsOwnRules() {
		// City has both rules and both inferences asked for; Country has a data rule only.
		ProfileableDataDomain city = domain("City", membership("rule_city", CITY_PATTERN),
				membership("meta_city", "INSTR(UPPER(IN_VALUE), 'CITY') > 0"), true, true);

		List<Mapping> mappings = generate(discovery(customer(), 1000, false, city, country()), NO_HINTS, null);

		// Three mappings: the data mapping at index 1 and the metadata one at index 2.
		assertEquals(3, mappings.size());
		Mapping data = mappings.get(1);
		Mapping metadata = mappings.get(2);
		// The data mapping runs both data rules and no metadata rule, and the metadata mapping the
		// reverse.
		assertEquals(List.of(1, 1, 0), List.of(count(data, "rule_city_"), count(data, "rule_country_"), count(data, "meta_city_")));
		assertEquals(List.of(0, 0, 1), List.of(count(metadata, "rule_city_"), count(metadata, "rule_country_"), count(metadata, "meta_city_")));
		// With two domains, City's key 1 gives identifier 3 by the same rule as the single-domain
		// case.
		assertEquals("3", field(metadata, "RULE_IDENTIFIER_@@@_in1").getExpression());

		// when no domain has a metadata rule, the metadata half of the request is dropped
		ProfileableDataDomain both = domain("City", membership("rule_city", CITY_PATTERN), null, true, true);
		assertEquals(1, generate(discovery(customer(), 1000, false, both), NO_HINTS, null).size());
		// when none has the rule asked for, or none is selected, no mapping is made
		ProfileableDataDomain namesOnly = domain("City", null, membership("meta_city", "INSTR(UPPER(IN_VALUE), 'CITY') > 0"), true, false);
		assertTrue(generate(discovery(customer(), 1000, false, namesOnly), NO_HINTS, null).isEmpty());
		assertTrue(generate(discovery(customer(), 1000, false), NO_HINTS, null).isEmpty());
	}

	@Test
	void theRowsToReadSetTheTestRowsAndHowManyColumnsAMappingTakes() {
		// all rows of a source not known to be small: two columns a mapping, under a control mapping
		List<Mapping> allRows = generate(discovery(customer(), 0, true, city()), NO_HINTS, null);
		assertEquals(3, allRows.size());
		// The three fields are split two and one over the mappings at indexes 1 and 2.
		assertEquals(List.of(2, 1), List.of(allRows.get(1).getProperties().get("processedColumns"), allRows.get(2).getProperties().get("processedColumns")));
		// Reading all rows is written as dtmTestRows -1.
		assertEquals(-1, allRows.get(1).getProperties().get("dtmTestRows"));
		// all rows of a small source: one mapping
		MappingTableHint small = new MappingTableHint("src", "CUSTOMER");
		// 5000 known rows let all three fields stay in one mapping.
		small.setRowCount(5000);
		assertEquals(1, generate(discovery(customer(), 0, true, city()), List.of(small), null).size());
		// more rows than a single mapping takes: two columns a mapping again
		List<Mapping> manyRows = generate(discovery(customer(), 500000, false, city()), NO_HINTS, null);
		assertEquals(3, manyRows.size());
		assertEquals(500000, manyRows.get(2).getProperties().get("dtmTestRows"));
	}

	@Test
	void domainsBeyondTheLimitOfAMappingGoToAnotherMapping() {
		// Allows one domain per mapping, so City and Country each get a mapping of their own.
		PropertiesReader.getInstance().overrideOptionsFromPlugInService(Map.of("MaxDataDomains", "1"));
		List<Mapping> mappings;
		try {
			mappings = generate(discovery(customer(), 1000, false, city(), country()), NO_HINTS, null);
		} finally {
			// Sets the limit to 50 even if generation throws, so later tests run with that value.
			PropertiesReader.getInstance().overrideOptionsFromPlugInService(Map.of("MaxDataDomains", "50"));
		}

		// The two single-domain mappings sit at indexes 1 and 2.
		assertEquals(3, mappings.size());
		assertEquals(List.of(1, 0), List.of(count(mappings.get(1), "rule_city_"), count(mappings.get(1), "rule_country_")));
		assertEquals(List.of(0, 1), List.of(count(mappings.get(2), "rule_city_"), count(mappings.get(2), "rule_country_")));
		// the domain keeps its key, so its rule identifier is the same as in a single mapping
		assertEquals("2", field(mappings.get(2), "RULE_IDENTIFIER_@@@_in1").getExpression());
	}

	@Test
	void validationKeepsEveryRowOfTheDomainsTheFunctionNames() {
		ProfileableDataDomain city = city();
		ProfileTask task = discovery(customer(), 1000, false, city, country());
		// Every function is switched to validation and limited to City, so Country's rule is left
		// out although Country is selected in the task.
		for (Object function : task.getFunctionDefinitions()) {
			((DataDomainInferenceFunction) function).setValidateFunction(true);
			((DataDomainInferenceFunction) function).getSelectedDataDomains().add(city);
		}
		// Automatic profiling adds the source group settings and targets checked below.
		task.setAutoProfile(true);

		Mapping mapping = generate(task, NO_HINTS, null).get(0);

		assertEquals(List.of(1, 0), List.of(count(mapping, "rule_city_"), count(mapping, "rule_country_")));
		// TRUE keeps every row, and validation sets no test-row count.
		assertEquals("TRUE", first(mapping, "t_DP_FILTER").getSettings().get("filterCondition"));
		assertNull(mapping.getProperties().get("dtmTestRows"));
		// an automatic task records the source groups: the details only, as this is a validation
		assertEquals("0", first(mapping, "t_DP_DIMUPDATE").getSettings().get("SOURCE_GROUP_KEY_INCR_VALUE"));
		assertEquals("1", field(mapping, "IS_VERIFIED").getExpression());
		assertEquals(List.of(1, 0), List.of(count(mapping, "IDP_SOURCE_GROUP_DETAILS_DD"), count(mapping, "IDP_SOURCE_GROUP_SMRY")));
	}

	@Test
	void anAutomaticDiscoveryAlsoSummarisesTheSourceGroupsOfEachDomain() {
		ProfileTask task = discovery(customer(), 1000, false, city());
		task.setAutoProfile(true);

		Mapping mapping = generate(task, NO_HINTS, null).get(0);

		// Discovery increments the source group key by 1, against 0 for validation.
		assertEquals("1", first(mapping, "t_DP_DIMUPDATE").getSettings().get("SOURCE_GROUP_KEY_INCR_VALUE"));
		// Each domain's cluster key feeds the source group key.
		assertTrue(linked(mapping, "t_DP_VAL_FREQ", "CLUSTER_DOMAIN_KEY_@@@City", "t_DP_EXPRESSION", "SOURCE_GROUP_KEY_@@@_in1"));
		assertEquals("0", field(mapping, "IS_VERIFIED").getExpression());
		assertEquals("'CUSTOMER'", field(mapping, "PROFILE_RECORD_NAME").getExpression());
		// Both the details and the summary targets are written.
		assertEquals(List.of(1, 1), List.of(count(mapping, "IDP_SOURCE_GROUP_DETAILS_DD"), count(mapping, "IDP_SOURCE_GROUP_SMRY")));
	}

	@Test
	void onHiveTheKeysComeFromTheRunDetailAndAUnionTurnsColumnsIntoRows() {
		ProfileableRecord customer = customer();
		// Sets the connection type on the config reached through the DSOUtilsImpl singleton for
		// this record's DSO, which the rest of the test takes as a Hive source.
		DSOUtilsImpl.getInstance().getReadSignature(ProfileCommonUtility.getDSO(customer)).getDefaultConfig().getConnectInfo()
				.setConnectionType("Hive");
		// Known keys: version 3, run 7, record 40, the function 501, the CITY field 602 and the
		// City domain 9.
		ProfilingRunDetail run = new ProfilingRunDetail();
		run.setProfileVersionKey(3);
		run.setProfileRunKey(7);
		run.getRecordKeyMap().put("CUSTOMER", 40);
		run.getFunctionKeyMap().put("CFN_DATA_DOMAIN_INFERENCE_NAME", 501);
		run.getFieldKeyMap().put("CUSTOMER_CITY", 602);
		run.getDataDomainKeyMap().put("City", 9);

		List<Mapping> mappings = generate(discovery(customer, 1000, false, city(), country()), NO_HINTS, run);

		// with a run detail no control mapping is made
		assertEquals(1, mappings.size());
		Mapping mapping = mappings.get(0);
		assertEquals(true, mapping.getProperties().get("hiveMapping"));
		// No value frequency is built; values reach the rules through the union instead.
		assertEquals(0, count(mapping, "t_DP_VAL_FREQ"));
		// keys the run detail does not know are numbered: functions from 1000, fields from 2000, domains after the fields
		List<String> keys = new ArrayList<String>();
		for (String name : List.of("PROFILE_VERSION_KEY", "PROFILE_RUN_KEY", "SOURCE_KEY", "FUNCTION_KEY_SI_1", "FUNCTION_KEY_SI_2",
				"COLUMN_KEY_1", "COLUMN_KEY_3", "DATA_DOMAIN_KEY_City", "DATA_DOMAIN_KEY_Country")) {
			keys.add(field(mapping, name).getExpression());
		}
		// FUNCTION_KEY_SI_1 has no entry and gets 1000, COLUMN_KEY_1 gets 2000, and COLUMN_KEY_3
		// takes 602 from CUSTOMER_CITY; City takes 9 from the map.
		assertEquals(List.of("3", "7", "40", "1000", "501", "2000", "602", "9", "4"), keys);
		// Field names here have no @@@ part, unlike the links in the other tests.
		assertTrue(linked(mapping, "t_DP_UNION", "VALUE", "rule_city_", "IN_VALUE"));
		assertTrue(linked(mapping, "t_DP_UNION", "DATA_DOMAIN_KEY_Country", "t_DP_EXPRESSION", "DOMAIN_KEY_in2"));
		// each domain's columns enter the union under the Hive names of its output
		assertTrue(linked(mapping, "t_DP_AGGREGATE", "SATISFIED_COUNT_in2", "t_DP_UNION", "SATISFIED_COUNT"));
		assertTrue(linked(mapping, "t_DP_AGGREGATE", "DOMAIN_TYPE_in2", "t_DP_UNION", "DOMAIN_TYPE"));
		// No t_DP_PVT instance appears in any link.
		assertFalse(mapping.getLinks().toString().contains("t_DP_PVT"));
	}
}
