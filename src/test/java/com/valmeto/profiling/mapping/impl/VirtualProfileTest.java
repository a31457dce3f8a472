package com.valmeto.profiling.mapping.impl;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.common.mapping.Instance;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.profile.InterSourceStructuralInferenceTuning;
import com.valmeto.metadata.profile.InterSourceTuningTrimValue;
import com.valmeto.metadata.profile.Key;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.metadata.profile.Type;
import com.valmeto.metadata.profile.VirtualFunctionDefinition;
import com.valmeto.metadata.profile.VirtualProfileTask;
import com.valmeto.metadata.profile.VirtualProfileableRecord;
import com.valmeto.profiling.mapping.LightWeightMapping;
import com.valmeto.profiling.mapping.MappingColumnHint;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.VirtualRecordSummary;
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
import static com.valmeto.profiling.mapping.impl.MappingGeneratorImplTest.fieldNames;
import static com.valmeto.profiling.mapping.impl.MappingGeneratorImplTest.first;
import static com.valmeto.profiling.mapping.impl.MappingGeneratorImplTest.warehouse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VirtualProfileTest {
	static {
		// the profiling service resolves the records of a virtual task by their runtime identity
		VirtualProfileUtil.getInstance().setRecordResolver((task, ids) -> {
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
		return runtime.identityToString(runtime.getIObjectInfo(record).getIdentity());
	}

	static void primaryKey(ProfileableRecord record, String field) {
		Key key = new Key();
		key.setName("PK_" + record.getName());
		key.setType(Type.PRIMARY_KEY);
		key.getKeyFields().add(field(record, field));
		record.getKeys().add(key);
	}

	/** the record with all its columns, or with the columns named */
	static VirtualProfileableRecord virtual(ProfileableRecord record, String... columns) {
		VirtualProfileableRecord vpr = new VirtualProfileableRecord();
		vpr.setProfileableRecordIdentifier(identity(record));
		vpr.setAllColumnsSelected(columns.length == 0);
		for (String column : columns) vpr.getSelectedColumns().add(column);
		return vpr;
	}

	static VirtualFunctionDefinition function(VirtualProfileTask task, String name, String type, VirtualProfileableRecord... records) {
		VirtualFunctionDefinition function = new VirtualFunctionDefinition();
		function.setName(name);
		function.setFunctionType(type);
		function.setEnabled(true);
		for (VirtualProfileableRecord record : records) function.getVirtualProfileableRecords().add(record);
		task.getVirtualFunctionDefinitions().add(function);
		return function;
	}

	/** a virtual task over the records with the inter-source tuning: case-sensitive, untrimmed, 80% confidence */
	static VirtualProfileTask task(ProfileableRecord... records) {
		VirtualProfileTask task = new VirtualProfileTask();
		task.setName("virtual");
		task.setTimeLastSaved(new Date(0));
		SamplingPolicy sampling = new SamplingPolicy();
		sampling.setSamplingType("No Sampling");
		task.setSamplingPolicy(sampling);
		InterSourceStructuralInferenceTuning tuning = new InterSourceStructuralInferenceTuning();
		tuning.setTrimValue(InterSourceTuningTrimValue.NONE);
		tuning.setComparisonCaseSensitive(true);
		tuning.setMinimumConfidencePercent(80);
		tuning.setMaximumForeignKeysReturned(5);
		task.getProfileTunings().add(tuning);
		for (ProfileableRecord record : records) task.getProfileableRecords().add(record);
		return task;
	}

	static InterSourceStructuralInferenceTuning tuning(VirtualProfileTask task) {
		return (InterSourceStructuralInferenceTuning) task.getProfileTunings().get(0);
	}

	static List<VirtualRecordSummary> summaries(ProfileableRecord... records) {
		List<VirtualRecordSummary> summaries = new ArrayList<VirtualRecordSummary>();
		for (ProfileableRecord record : records) summaries.add(new VirtualRecordSummary(record));
		return summaries;
	}

	/** the hint of a profiled record: its row count and each column's distinct count */
	static MappingTableHint hint(VirtualRecordSummary summary, long rows, long distinct) {
		MappingTableHint hint = new MappingTableHint(summary.getSourceID(), summary.getSourceName());
		hint.setRowCount(rows);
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
			if (graph.size() == 1 || mapping != graph.keySet().iterator().next()) mappings.add(mapping.generateMapping());
		}
		return mappings;
	}

	static List<AbstractTransformation> all(Mapping mapping, String namePrefix) {
		List<AbstractTransformation> found = new ArrayList<AbstractTransformation>();
		for (Instance instance : mapping.getInstances()) {
			if (instance.getName().startsWith(namePrefix)) found.add(instance.getTransformation());
		}
		return found;
	}

	/** the expressions of the transformation's fields whose names start with the prefix */
	static Set<String> expressions(AbstractTransformation tx, String namePrefix) {
		Set<String> expressions = new LinkedHashSet<String>();
		for (TransformationField field : tx.getAllFields()) {
			if (field.getName().startsWith(namePrefix) && field.getExpression() != null) expressions.add(field.getExpression());
		}
		return expressions;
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

		Map<LightWeightMapping, List<LightWeightMapping>> graph = generate(task, summaries, hints(summaries, 50, 50));

		// the control mapping, the join analysis, a signature of each record and the PK-FK analysis last, one after the other
		List<LightWeightMapping> nodes = new ArrayList<LightWeightMapping>(graph.keySet());
		assertEquals(5, nodes.size());
		for (int level = 0; level < 4; level++) assertEquals(List.of(nodes.get(level + 1)), graph.get(nodes.get(level)));
		assertEquals(List.of(), graph.get(nodes.get(4)));
		List<Mapping> mappings = profileMappings(graph);

		Mapping join = mappings.get(0);
		assertEquals(List.of("Master_ID = Detail_CUST_ID"), first(join, "t_DP_Joiner").getSettings().get("joinConditions"));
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
			for (VirtualRecordSummary.FieldSummary field : summary.getFieldSymmaries()) names.add("'" + field.getName() + "'");
			assertEquals(names, expressions(columns, "ColumnName@@@_"));
			assertEquals(Set.of("'" + summary.getSourceID() + "'"), expressions(columns, "SourceId@@@"));
			assertEquals("pmdpsignature", first(signature, "t_DP_SIGNATURE").getSettings().get("module"));
			assertEquals(1, all(signature, "IDP_SIGNATURE").size());
			assertEquals(1, all(signature, "IDP_SOURCE_INFO").size());
		}

		// the PK-FK analysis reads the signatures of both records from the warehouse and knows their keys
		Mapping pkfk = mappings.get(3);
		assertTrue(sql(pkfk).contains("( IDP_SOURCE_INFO.SOURCE_ID = '" + summaries.get(0).getSourceID() + "') OR  ( IDP_SOURCE_INFO.SOURCE_ID = '"
				+ summaries.get(1).getSourceID() + "') ) AND CASE_SENSITIVE = 1 AND TRIM_RULE = 0"));
		AbstractTransformation inference = first(pkfk, "t_DP_PKFKINFERENCE");
		assertEquals("ORDERS\n" + identity(orders) + "\nORDERS\nora\n" + summaries.get(1).getSourceType(),
				inference.getSettings().get(summaries.get(1).getSourceID()));
		String ruleSet = (String) inference.getSettings().get("DP_PROFILE_METADATA");
		assertTrue(ruleSet.contains("NAME=\"PK_CUSTOMER\"") && ruleSet.contains("NAME=\"PK_ORDERS\""));
		List<String> resultColumns = fieldNames(first(pkfk, "IDP_PK_FK_RES_SMRY"));
		assertEquals(new LinkedHashSet<String>(resultColumns).size(), resultColumns.size());
	}
}
