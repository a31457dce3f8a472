package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.profiling.mapping.LightWeightMapping;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.utils.PropertiesReader;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.valmeto.profiling.mapping.grouping.RuleProfileTest.customerWithRules;
import static com.valmeto.profiling.mapping.grouping.RuleProfileTest.hint;
import static com.valmeto.profiling.mapping.impl.MappingGeneratorImplTest.columnProfile;
import static com.valmeto.profiling.mapping.impl.MappingGeneratorImplTest.fieldNames;
import static com.valmeto.profiling.mapping.impl.MappingGeneratorImplTest.first;
import static com.valmeto.profiling.mapping.impl.MappingGeneratorImplTest.warehouse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RuleProfileTest {

	/** the platform mappings of a column profile of every field of the record, control mapping first */
	private static List<Mapping> profile(ProfileableRecord record, MappingTableHint hint) {
		Map<LightWeightMapping, List<LightWeightMapping>> graph = new MappingGeneratorImpl().generateMapping(
				columnProfile("No Sampling", record), new HashMap<ProfileableRecord, String>(), warehouse(), "RESULTS", "PROFILES", List.of(hint), null);
		List<Mapping> mappings = new ArrayList<Mapping>();
		for (LightWeightMapping mapping : graph.keySet()) mappings.add(mapping.generateMapping());
		return mappings;
	}

	/** the one mapping whose source (kind, settings and fields) mentions the text */
	private static Mapping readingWith(List<Mapping> mappings, String text) {
		Mapping found = null;
		for (Mapping mapping : mappings) {
			AbstractTransformation source = mapping.getInstances().get(0).getTransformation();
			if ((source.getKind() + source.getSettings() + fieldNames(source)).contains(text)) {
				assertNull(found, text);
				found = mapping;
			}
		}
		assertNotNull(found, text);
		return found;
	}

	@Test
	void rulesInAProfile() {
		List<Mapping> mappings = profile(customerWithRules(), hint(1000000, "NAME", 100));

		// the control mapping, one SQL mapping per physical field, the validation rule as SQL, the rule output
		assertEquals(6, mappings.size());
		readingWith(mappings, "SELECT CASE WHEN NOT CITY IS NULL THEN 1  WHEN NOT(NOT CITY IS NULL) THEN 0  ELSE NULL  END AS value FROM SALES.CUSTOMER");
		readingWith(mappings, "SELECT NAME AS \"ColumnValue@@@\"");
		// the rule output is read through the mapplet the converter builds from the source spec, with its input
		Mapping ruleOutput = readingWith(mappings, "Mapplet{mapplet=Mapplet}[NAME_STD, NAME]");
		assertEquals("NAME_STD", fieldNames(first(ruleOutput, "t_DP_DIMUPDATE")).get(0));
		assertTrue(first(ruleOutput, "t_DP_AGG_CT").getSettings().containsKey("NAME_STD"));
	}

	@Test
	void withoutPushdownTheStatelessRuleRunsOnTheDistinctValuesOfItsInput() {
		PropertiesReader.getInstance().overrideOptionsFromPlugInService(Map.of("PushdownColumnProfiling", "false"));
		List<Mapping> mappings;
		try {
			mappings = profile(customerWithRules(), hint(1000000, "NAME", 100));
		} finally {
			PropertiesReader.getInstance().overrideOptionsFromPlugInService(Map.of("PushdownColumnProfiling", "true"));
		}

		// control, ID and CITY together, the validation rule, NAME with the rule output
		assertEquals(4, mappings.size());
		Mapping rule = readingWith(mappings, "Mapplet{mapplet=Mapplet}[NAME, NAME_STD]");
		// NAME's value frequencies feed a copy of the rule whose source is replaced by a mapplet input
		String frequencies = first(rule, "t_DP_VAL_FREQ_RULE").getName();
		String applied = first(rule, "MappletName_").getName();
		String expression = first(rule, "t_DP_EXPRESSION").getName();
		assertTrue(rule.getLinks().contains(frequencies + ".NAME > " + applied + ".NAME"));
		assertTrue(rule.getLinks().contains(applied + ".NAME_STD > " + expression + ".NAME_STD"));
	}
}
