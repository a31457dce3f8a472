/*
 * Builds profile tasks over the fixture's CUSTOMER record with candidate-key and
 * functional-dependency functions, runs them through MappingGeneratorImpl, and checks the
 * table-function mappings it produces. The helpers create functions and tunings, keep only the
 * generated mappings whose function group is a table function, and read transformation settings by
 * instance name. Three kinds of mapping are checked: inference through a structure-inference
 * transformation configured from the tuning, validation that groups and counts rows in the
 * database's SQL, and validation that counts values inside the mapping when the read cannot group.
 * Option overrides on the shared PropertiesReader singleton are always reset in a finally block so
 * that later tests see the defaults.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.adapters.sdoadapter.relational.RelationalDSOAdapter;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.sourcespec.datasourceoperation.DSOSourceSpec;
import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.profile.CandidateKeyEvalFunction;
import com.valmeto.metadata.profile.FunctionalDependencyFunction;
import com.valmeto.metadata.profile.FunctionalDependencyTuning;
import com.valmeto.metadata.profile.PrimaryKeyInferenceTuning;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.relational.connectinfo.SQLServerNativeConnectInfo;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.profiling.mapping.LightWeightMapping;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.grouping.FunctionGroup.FunctionGroupType;
import com.valmeto.profiling.mapping.utils.PropertiesReader;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.valmeto.profiling.mapping.ProfileFixture.customer;
import static com.valmeto.profiling.mapping.ProfileFixture.field;
import static com.valmeto.profiling.mapping.ProfileFixture.named;
import static com.valmeto.profiling.mapping.ProfileFixture.orders;
import static com.valmeto.profiling.mapping.ProfileFixture.task;
import static com.valmeto.profiling.mapping.impl.MappingGeneratorImplTest.first;
import static com.valmeto.profiling.mapping.impl.MappingGeneratorImplTest.kinds;
import static com.valmeto.profiling.mapping.impl.MappingGeneratorImplTest.warehouse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TableFunctionProfileTest {

	/** the platform Mappings of the task's groups of that type, relational results */
	static List<Mapping> mappingsOf(ProfileTask task, List<MappingTableHint> hints, FunctionGroupType type) {
		List<Mapping> mappings = new ArrayList<Mapping>();
		// Generates with an empty record-name map and no virtual summaries. Tests index the result
		// by position, so they rely on the returned map iterating its keys in the order the
		// functions were added.
		for (LightWeightMapping lw : new MappingGeneratorImpl().generateMapping(task, new HashMap<ProfileableRecord, String>(),
				warehouse(), "RESULTS", "PROFILES", hints, null).keySet()) {
			// The cast reads the function group, which the LightWeightMapping interface does not
			// expose. Only matching mappings pay for generateMapping.
			if (((LightWeightMappingImpl) lw).getFunctionGroup().getType() == type) mappings.add(lw.generateMapping());
		}
		return mappings;
	}

	private static Mapping tableMapping(ProfileTask task) {
		List<Mapping> mappings = mappingsOf(task, Collections.<MappingTableHint>emptyList(), FunctionGroupType.eTableFunction);
		// Fails the test unless the task yields exactly one table-function mapping, so callers
		// must give a task holding a single key or dependency function.
		assertEquals(1, mappings.size());
		return mappings.get(0);
	}

	private static CandidateKeyEvalFunction keys(ProfileableRecord record, boolean validate, String... fields) {
		CandidateKeyEvalFunction keys = named(new CandidateKeyEvalFunction(), "keys", "SFN_CANDIDATE_KEY_EVAL");
		keys.setProfileRecord(record);
		keys.setValidateFunction(validate);
		// Selected fields keep the order given; that order shows up in the generated SQL, e.g.
		// "GROUP BY ID, NAME".
		for (String name : fields) keys.getSelectedFields().add(field(record, name));
		return keys;
	}

	/** determinants decide the dependent field */
	private static FunctionalDependencyFunction dependency(ProfileableRecord record, boolean validate, String dependent, String... determinants) {
		FunctionalDependencyFunction fd = named(new FunctionalDependencyFunction(), "fd", "SFN_FN_DEPENDENCY");
		fd.setProfileRecord(record);
		fd.setValidateFunction(validate);
		// Determinants become the selected fields, in order, and the one dependent goes to the
		// dependent list. Passing no determinants leaves the selected list empty, which the last
		// test relies on.
		for (String name : determinants) fd.getSelectedFields().add(field(record, name));
		fd.getDependentFields().add(field(record, dependent));
		return fd;
	}

	private static PrimaryKeyInferenceTuning keyTuning(boolean percent) {
		PrimaryKeyInferenceTuning tuning = new PrimaryKeyInferenceTuning();
		tuning.setMaxKeyColumns(2);
		tuning.setMaximumRows(5000);
		// The flag chooses which violation limit reaches the inference transformation. When it is
		// true, confidence 95 becomes MAX_VIOLATED_ROW_CK_PERC "5.0" (100 - 95). When it is false,
		// the row limit 4 becomes MAX_VIOLATED_ROW_CK "4".
		tuning.setMinimumPercentConfidence(percent);
		tuning.setMinimumConfidencePercent(95);
		tuning.setMaximumViolationRows(4);
		return tuning;
	}

	private static FunctionalDependencyTuning dependencyTuning(boolean percent) {
		FunctionalDependencyTuning tuning = new FunctionalDependencyTuning();
		tuning.setMaxDeterminantColumns(1);
		tuning.setMaximumRows(3000);
		// When percent is true, 99.5 becomes MAX_VIOLATED_ROW_FD_PERC "0.5". Otherwise the row
		// limit 7 is used. Maximum rows 3000 becomes the mapping's dtmTestRows, and 20 becomes
		// MAX_FD_TO_LOAD.
		tuning.setMinimumPercentConfidence(percent);
		tuning.setMinimumConfidencePercent(99.5f);
		tuning.setMaximumViolationRows(7);
		tuning.setMaximumDependenciesReturned(20);
		return tuning;
	}

	private static ReadRelationalDataSourceOperation read(ProfileableRecord record) {
		// Assumes the fixture record is read through a DSOSourceSpec wrapping a relational read;
		// any other source spec throws ClassCastException.
		return (ReadRelationalDataSourceOperation) ((DSOSourceSpec) record.getSourceSpec()).getSourceDso();
	}

	/** the record is read through that connection instead of the fixture's Oracle one */
	private static void readThrough(ProfileableRecord record, ConnectInfo connection) {
		// Clearing comes first so that, once the adapter adds the configuration for the new
		// connection, it is the only one on the read.
		read(record).getDefaultConfigs().clear();
		new RelationalDSOAdapter().createRuntimeConfig(connection, read(record));
	}

	private static Object setting(Mapping mapping, String instance, String name) {
		// Yields null when the instance has no such setting; the assertNull checks depend on this
		// to show that a limit was left out.
		return first(mapping, instance).getSettings().get(name);
	}

	/** the expression that computes the field, wherever in the mapping it is computed */
	static String expression(Mapping mapping, String field) {
		// Scans transformations and their fields in mapping order and returns the first non-null
		// expression for the name. If none is found it fails with an AssertionError carrying the
		// field name.
		for (AbstractTransformation tx : mapping.getTransformations()) {
			for (TransformationField candidate : tx.getAllFields()) {
				if (candidate.getName().equals(field) && candidate.getExpression() != null) return candidate.getExpression();
			}
		}
		throw new AssertionError(field);
	}

	private static String sourceRead(Mapping mapping) {
		// The read's settings render as text that ends in the generated SELECT, so tests match its
		// tail or search for parts of it.
		return setting(mapping, "t_DP_SRC", "dataSourceOperation").toString();
	}

	@Test
	void keyAndDependencyInferenceOverCustomer() {
		ProfileableRecord customer = customer();
		ProfileTask task = task("No Sampling", customer);
		task.getFunctionDefinitions().add(keys(customer, false, "ID", "NAME", "CITY"));
		task.getFunctionDefinitions().add(dependency(customer, false, "CITY", "ID"));
		// Percent limit for the key, row limit for the dependency, so each mapping shows the other
		// form of limit.
		task.getProfileTunings().add(keyTuning(true));
		task.getProfileTunings().add(dependencyTuning(false));

		List<Mapping> mappings = mappingsOf(task, Collections.<MappingTableHint>emptyList(), FunctionGroupType.eTableFunction);

		// one mapping per table function, each inferring through the structure inference transformation
		assertEquals(2, mappings.size());
		Mapping keyMapping = mappings.get(0);
		assertEquals("pmdpstructureinf", setting(keyMapping, "t_DP_STRUCTINF", "module"));
		// Three selected columns ID, NAME and CITY give a column set size of 3.
		assertEquals("3", setting(keyMapping, "t_DP_STRUCTINF", "COLUMN_SET_SIZE"));
		assertEquals("2", setting(keyMapping, "t_DP_STRUCTINF", "MAX_KEY_COLUMNS"));
		assertEquals("5.0", setting(keyMapping, "t_DP_STRUCTINF", "MAX_VIOLATED_ROW_CK_PERC"));
		assertNull(setting(keyMapping, "t_DP_STRUCTINF", "MAX_VIOLATED_ROW_CK"));
		// The tuning's maximum rows of 5000 becomes the mapping property as an Integer, not a
		// string.
		assertEquals(5000, keyMapping.getProperties().get("dtmTestRows"));
		assertTrue(kinds(keyMapping).contains("Joiner"));
		first(keyMapping, "IDP_CKE_RES_SMRY");
		first(keyMapping, "IDP_VERBOSE_SMRY_DATA");

		Mapping dependencyMapping = mappings.get(1);
		assertEquals("ID", setting(dependencyMapping, "t_DP_STRUCTINF", "FD_LHS_LIST"));
		assertEquals("CITY", setting(dependencyMapping, "t_DP_STRUCTINF", "FD_RHS_LIST"));
		// One determinant plus one dependent gives a column set size of 2.
		assertEquals("2", setting(dependencyMapping, "t_DP_STRUCTINF", "COLUMN_SET_SIZE"));
		assertEquals("7", setting(dependencyMapping, "t_DP_STRUCTINF", "MAX_VIOLATED_ROW_FD"));
		assertEquals("20", setting(dependencyMapping, "t_DP_STRUCTINF", "MAX_FD_TO_LOAD"));
		assertEquals("1", setting(dependencyMapping, "t_DP_STRUCTINF", "IS_FD_MINIMAL_COVER"));
		assertEquals(3000, dependencyMapping.getProperties().get("dtmTestRows"));
		assertEquals("FD_SIDE_ID_OUT = 0", setting(dependencyMapping, "t_DP_FILTER", "filterCondition"));
		first(dependencyMapping, "IDP_FDA_RES_SMRY");
		// the source reads only the fields the function names
		assertEquals(List.of("ID", "CITY"), MappingGeneratorImplTest.fieldNames(first(dependencyMapping, "t_DP_SRC_CUSTOMER")));
	}

	@Test
	void tuningsLimitViolationsByPercentOrByRowsAndSamplingOnlyDecidesTheOptimization() {
		ProfileableRecord customer = customer();
		// First-N sampling on the key task and no sampling on the dependency task lets one test
		// compare how sampling affects each.
		ProfileTask keyTask = task("First N Sampling", customer);
		keyTask.getFunctionDefinitions().add(keys(customer, false, "ID"));
		keyTask.getProfileTunings().add(keyTuning(false));
		ProfileTask dependencyTask = task("No Sampling", customer);
		dependencyTask.getFunctionDefinitions().add(dependency(customer, false, "CITY", "ID", "NAME"));
		FunctionalDependencyTuning all = dependencyTuning(true);
		// Asking for all dependencies turns IS_FD_MINIMAL_COVER from "1" to "0".
		all.setAllDependenciesReturned(true);
		dependencyTask.getProfileTunings().add(all);

		Mapping keyMapping = tableMapping(keyTask);
		Mapping dependencyMapping = tableMapping(dependencyTask);

		assertEquals("4", setting(keyMapping, "t_DP_STRUCTINF", "MAX_VIOLATED_ROW_CK"));
		assertNull(setting(keyMapping, "t_DP_STRUCTINF", "MAX_VIOLATED_ROW_CK_PERC"));
		assertEquals("0.5", setting(dependencyMapping, "t_DP_STRUCTINF", "MAX_VIOLATED_ROW_FD_PERC"));
		assertNull(setting(dependencyMapping, "t_DP_STRUCTINF", "MAX_VIOLATED_ROW_FD"));
		// Determinants are joined with commas in the order given.
		assertEquals("ID,NAME", setting(dependencyMapping, "t_DP_STRUCTINF", "FD_LHS_LIST"));
		assertEquals("0", setting(dependencyMapping, "t_DP_STRUCTINF", "IS_FD_MINIMAL_COVER"));
		// a first-N sample does not reach the inference source: its row limit is the tuning's, and
		// only an unsampled task gets the engine optimization
		assertFalse(kinds(keyMapping).contains("Filter"));
		assertEquals(5000, keyMapping.getProperties().get("dtmTestRows"));
		assertFalse(keyMapping.getProperties().containsKey("dtmOptimization"));
		assertEquals(true, dependencyMapping.getProperties().get("dtmOptimization"));
	}

	@Test
	void validatingAKeyOrADependencyGroupsTheRowsInTheDatabase() {
		ProfileableRecord customer = customer();
		ProfileTask task = task("No Sampling", customer);
		task.getFunctionDefinitions().add(keys(customer, true, "ID", "NAME"));
		// The validate flag is true and no tunings are added, which is enough to switch both
		// functions from inference to validation.
		task.getFunctionDefinitions().add(dependency(customer, true, "CITY", "ID"));

		List<Mapping> mappings = mappingsOf(task, Collections.<MappingTableHint>emptyList(), FunctionGroupType.eTableFunction);

		// validation needs no tuning and no structure inference
		Mapping keyMapping = mappings.get(0);
		assertTrue(sourceRead(keyMapping).endsWith(
				"SELECT ID AS \"ID\", NAME AS \"NAME\", COUNT(*)  AS \"VALUE_FREQ_@@@\" FROM SALES.CUSTOMER GROUP BY ID, NAME"));
		assertEquals(List.of("ID", "NAME", "VALUE_FREQ_@@@"), MappingGeneratorImplTest.fieldNames(first(keyMapping, "t_DP_SRC")));
		// A key is violated by any group of more than one row, or by a null in any key column.
		assertEquals("(VALUE_FREQ_@@@ > 1 ) OR (ISNULL(ID) OR ISNULL(NAME))", setting(keyMapping, "t_DP_Filter", "filterCondition"));
		assertTrue(keyMapping.getInstances().stream().noneMatch(instance -> instance.getName().startsWith("t_DP_STRUCTINF")));
		first(keyMapping, "IDP_CKE_RES_SMRY");
		Mapping dependencyMapping = mappings.get(1);
		assertTrue(sourceRead(dependencyMapping).endsWith(
				"SELECT ID AS \"ID\", CITY AS \"CITY\", COUNT(*)  AS \"VALUE_FREQ_@@@\" FROM SALES.CUSTOMER GROUP BY ID, CITY ORDER BY 1, 2"));
		assertEquals("VALUE_FREQ_@@@ > 1 OR ISNULL_VALUE_DET_@@@ > 0 ", setting(dependencyMapping, "t_DP_Filter", "filterCondition"));
		first(dependencyMapping, "IDP_FDA_RES_SMRY");
		// Grouping in the database leaves no value-frequency transformation in either mapping.
		for (Mapping mapping : mappings) {
			for (AbstractTransformation tx : mapping.getTransformations()) assertFalse("pmdpvalfreq".equals(tx.getSettings().get("module")));
		}
	}

	@Test
	void validationCountsValuesInTheMappingWhereTheDatabaseMayNotGroup() {
		// a key over a read that joins two tables
		ProfileableRecord joined = customer();
		// Adding ORDERS' table definition to CUSTOMER's read makes it a read over two tables.
		read(joined).getTableDefinitions().add(read(orders()).getTableDefinitions().get(0));
		ProfileTask keyTask = task("No Sampling", joined);
		keyTask.getFunctionDefinitions().add(keys(joined, true, "ID"));
		// a dependency read from SQL Server, which groups only when the service sets CustomFlag1 to 1
		ProfileableRecord onSqlServer = customer();
		SQLServerNativeConnectInfo sqlServer = new SQLServerNativeConnectInfo();
		sqlServer.setName("mss");
		readThrough(onSqlServer, sqlServer);
		ProfileTask sqlServerTask = task("No Sampling", onSqlServer);
		sqlServerTask.getFunctionDefinitions().add(dependency(onSqlServer, true, "NAME", "ID"));
		// a dependency over a string field read through ODBC
		ProfileableRecord onOdbc = customer();
		ConnectInfo odbc = new ConnectInfo();
		odbc.setName("odbc");
		odbc.setConnectionType("ODBC");
		readThrough(onOdbc, odbc);
		ProfileTask odbcTask = task("No Sampling", onOdbc);
		odbcTask.getFunctionDefinitions().add(dependency(onOdbc, true, "CITY", "ID"));

		Mapping keyMapping = tableMapping(keyTask);
		Mapping sqlServerMapping = tableMapping(sqlServerTask);
		Mapping odbcMapping = tableMapping(odbcTask);
		Mapping sqlServerGrouped;
		// PropertiesReader is a process-wide singleton, so the override is undone in finally even
		// if generation fails.
		PropertiesReader.getInstance().overrideOptionsFromPlugInService(Map.of("CustomFlag1", "1"));
		try {
			sqlServerGrouped = tableMapping(sqlServerTask);
		} finally {
			PropertiesReader.getInstance().overrideOptionsFromPlugInService(Map.of("CustomFlag1", "-1"));
		}

		// For all three reads the value frequencies are counted by the pmdpvalfreq transformation,
		// and the SQL has no GROUP BY.
		for (Mapping mapping : List.of(keyMapping, sqlServerMapping, odbcMapping)) {
			assertEquals("pmdpvalfreq", setting(mapping, "t_DP_VALFREQ_", "module"));
			assertFalse(sourceRead(mapping).contains("GROUP BY"));
		}
		assertEquals("32", setting(keyMapping, "t_DP_VALFREQ_", "NSORT_MEM_SIZE"));
		assertEquals("1", setting(sqlServerMapping, "t_DP_VALFREQ_", "SORT_HASHED_VALUES"));
		// With the flag set to 1, the same SQL Server task is grouped in the database again.
		assertTrue(sourceRead(sqlServerGrouped).endsWith("FROM SALES.CUSTOMER GROUP BY ID, NAME ORDER BY 1, 2"));
	}

	@Test
	void aDependencyWithoutDeterminantsIsReportedAgainstTheEmptySet() {
		ProfileableRecord customer = customer();
		ProfileTask task = task("No Sampling", customer);
		// Only the dependent CITY is given, so the dependency has an empty determinant set.
		task.getFunctionDefinitions().add(dependency(customer, true, "CITY"));

		Mapping mapping = tableMapping(task);

		assertTrue(sourceRead(mapping).contains("SELECT CITY AS \"CITY\", COUNT(*)"));
		// With no determinant columns, the null-determinant count is a zero multiplier on the
		// frequency, and the determinant size is "0".
		assertEquals("(0) * VALUE_FREQ_@@@", expression(mapping, "ISNULL_VALUE_DET_@@@"));
		assertEquals("0", expression(mapping, "DETERMINANT_SIZE_@@@"));
		// Links are strings of the form "source.port > target.port"; this one feeds the empty-set
		// port into a column-name input.
		assertTrue(mapping.getLinks().stream().anyMatch(link -> link.contains(".EMPTY_SET_@@@ > ") && link.endsWith(".ColumnName@@@_in1")));
	}
}
