/*
 * Tests of the SourceCreator handed out by SourceCreatorSingleton, which turns a profileable
 * record into a data-source transformation inside a MappingImpl. The tests cover a plain source, a
 * source followed by filter and sampling transformations, an SQL filter placed into a relational
 * read, random sampling on SQL Server, and a source built from an SQL override. Each test builds
 * its record with ProfileFixture helpers and calls one createSource variant. It then checks three
 * things: the transformations the mapping holds in order, the port names of the first group, and
 * the read operation stored under the "DATA_SOURCE_OPERATION" property.
 */
package com.valmeto.profiling.mapping.source;

import com.valmeto.adapters.sdoadapter.relational.RelationalDSOAdapter;
import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.sourcespec.datasourceoperation.DSOSourceSpec;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.profile.FilterCriteria;
import com.valmeto.metadata.profile.FilterMode;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.metadata.relational.datarecord.Column;
import com.valmeto.metadata.relational.connectinfo.SQLServerNativeConnectInfo;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.metadata.relational.sourcespec.TableSourceSpec;
import com.valmeto.metadata.seed.odbc.ODBC;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.profiling.mapping.grouping.ColumnFunctionGroup;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;
import com.valmeto.profiling.mapping.metadata.impl.MappingImpl;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.valmeto.profiling.mapping.ProfileFixture.customer;
import static com.valmeto.profiling.mapping.ProfileFixture.record;
import static com.valmeto.profiling.mapping.ProfileFixture.table;
import static com.valmeto.profiling.mapping.ProfileFixture.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SourceCreatorImplTest {
	/**
	 * Every test goes through this one creator, so the tests check whatever instance the singleton
	 * returns.
	 */
	private final SourceCreator creator = SourceCreatorSingleton.getInstance().getSourceCreator();

	/**
	 * Only the first group is read, and its port order is kept, so comparing with a list checks
	 * both the names and their order.
	 */
	private static List<String> portNames(Transformation tx) {
		List<String> names = new ArrayList<String>();
		for (Port port : tx.getGroups().get(0).getAllPorts()) names.add(port.getName());
		return names;
	}

	/**
	 * The filter is added to the record's own source filters, so it only affects sources created
	 * after the call. The returned filter is not used by the tests.
	 */
	private static FilterCriteria filter(ProfileableRecord record, FilterMode mode, String condition) {
		FilterCriteria filter = new FilterCriteria();
		filter.setEnabled(true);
		filter.setFilterMode(mode);
		filter.setCondition(condition);
		record.getSourceFilters().add(filter);
		return filter;
	}

	@Test
	void sourceOverTheRecordFields() {
		ProfileableRecord record = customer();
		// The customer fixture has ID, NAME and CITY in that order, so dropping index 2 leaves ID
		// and NAME, as the port check below expects.
		record.getProfileableFields().remove(2);
		MappingImpl mapping = new MappingImpl("m");
		// The map is built after the removal, so it covers only the two remaining fields. This is
		// why the narrowed read below has 2 features, not 3.
		Map<ProfileableField, StructuralFeature> fields = MappingGenUtil.buildProfileableFieldToDataAccessElementMap(record);

		Transformation source = creator.createSource(record, fields, mapping, false);

		assertEquals(Transformation.Type.eDataSource, source.getType());
		// The name is "t_DP_SRC_" followed by the record name, CUSTOMER.
		assertEquals("t_DP_SRC_CUSTOMER", source.getName());
		assertEquals(Arrays.asList("ID", "NAME"), portNames(source));
		Port name = source.getGroups().get(0).getAllPorts().get(1);
		// The port is typed in the platform type system (stringDT), and the precision of 40 comes
		// from the fixture's NAME field.
		assertSame(Platform.stringDT, name.getDatatype());
		assertEquals(40, name.getPrecision());
		// the read carried on is a copy narrowed to the selected fields
		DataSourceOperation read = (DataSourceOperation) source.getPropertyMap().get("DATA_SOURCE_OPERATION");
		// Because the operation is a different object, narrowing it to two features leaves the
		// record's own read with all its features.
		assertNotSame(((DSOSourceSpec) record.getSourceSpec()).getSourceDso(), read);
		assertEquals(2, ((ComplexType) read.getOwnedCapabilityTypes().get(0)).getFeatures().size());
		// With no filters or sampling, the source is the mapping's only transformation.
		assertEquals(Arrays.asList(source), mapping.getAllTransformation());
	}

	@Test
	void sourceFiltersAndFirstNSampling() {
		// an expression filter on a read becomes a filter transformation after the source
		ProfileableRecord record = customer();
		filter(record, FilterMode.EXPRESSION, "CITY = 'Oslo'");
		MappingImpl mapping = new MappingImpl("m");
		SamplingPolicy firstN = new SamplingPolicy();
		firstN.setSamplingType("First N Sampling");
		firstN.setSamplingValue(100);
		// The chain expected below turns first-N sampling into two steps: a row-sequence
		// expression and a filter "RowNumber@@@ <= 100", with the sampling value 100 as the bound.
		// That filter comes after the record's filter, numbered _1, and is the transformation
		// returned.
		Transformation last = creator.createSource(record, MappingGenUtil.buildProfileableFieldToDataAccessElementMap(record), mapping, firstN, true);
		List<Transformation> txs = mapping.getAllTransformation();
		assertEquals(Arrays.asList("t_DP_SRC_CUSTOMER", "t_DP_SRC_FILTER_1", "t_DP_ROWSEQ_EXPRESSION", "t_DP_FILTER"),
				Arrays.asList(txs.get(0).getName(), txs.get(1).getName(), txs.get(2).getName(), txs.get(3).getName()));
		assertEquals("CITY = 'Oslo'", txs.get(1).getPropertyMap().get("FILTER_CONDITION@@@"));
		assertEquals("RowNumber@@@ <= 100", last.getPropertyMap().get("FILTER_CONDITION@@@"));
		assertEquals(-1, mapping.getDtmTestRows());

		// an SQL filter on a table goes into the read, with no filter transformation
		Table table = table("CUSTOMER", "ID", ODBC.integerDT, 10, "CITY", ODBC.varcharDT, 30);
		ProfileableRecord tableRecord = record(table);
		TableSourceSpec spec = new TableSourceSpec();
		spec.setSourceTable(table);
		tableRecord.setSourceSpec(spec);
		filter(tableRecord, FilterMode.SQL, "CITY = 'Oslo'");
		MappingImpl tableMapping = new MappingImpl("t");
		Transformation read = creator.createSource(tableRecord, MappingGenUtil.buildProfileableFieldToDataAccessElementMap(tableRecord), tableMapping, true);
		// Only the read remains, since the SQL condition is carried by the read itself rather than
		// by a filter transformation.
		assertEquals(1, tableMapping.getAllTransformation().size());
		assertEquals("CITY = 'Oslo'", ((ReadRelationalDataSourceOperation) read.getPropertyMap().get("DATA_SOURCE_OPERATION")).getFilterCondition());
	}

	@Test
	void randomSamplingOnSqlServerAppliesTheWholeFilterToTheSample() {
		Table table = table("CUSTOMER", "ID", ODBC.integerDT, 10, "CITY", ODBC.varcharDT, 30);
		ProfileableRecord record = record(table);
		ReadRelationalDataSourceOperation dso = new ReadRelationalDataSourceOperation();
		// The read is filled from the table in the ODBC type system and then given a SQL Server
		// native run-time configuration, before it replaces the record's own read.
		new RelationalDSOAdapter().createReadRelationalDataSourceOperation(dso, table, ODBC.typesystem);
		new RelationalDSOAdapter().createRuntimeConfig(new SQLServerNativeConnectInfo(), dso);
		((DSOSourceSpec) record.getSourceSpec()).setSourceDso(dso);
		ProfileTask task = task("Random Sampling", record);
		// A fraction of 0.25, which reappears as the bound in the generated query.
		task.getSamplingPolicy().setSamplingPercentage(0.25f);
		ColumnFunctionGroup group = new ColumnFunctionGroup();
		group.setProfileTask(task);
		// The group covers every field of the record, and its filter holds an OR.
		group.getColumns().addAll(record.getProfileableFields());
		group.setFilterCondition("CITY = 'Oslo' OR CITY = 'Rome'");

		Transformation source = creator.createSource(group, record, MappingGenUtil.buildProfileableFieldToDataAccessElementMap(record), new MappingImpl("m"), true);

		String sql = ((ReadRelationalDataSourceOperation) source.getPropertyMap().get("DATA_SOURCE_OPERATION")).getSqlQuery();
		// The group filter is wrapped in parentheses and ANDed after the sample test. Without
		// them, SQL's AND-before-OR precedence would let CITY = 'Rome' rows through whatever the
		// sample value. The whole query is the failure message.
		assertTrue(sql.endsWith(" < 0.25 AND (CITY = 'Oslo' OR CITY = 'Rome')"), sql);
	}

	@Test
	void sourceWithSqlOverride() {
		ProfileableRecord record = customer();
		ColumnFunctionGroup group = new ColumnFunctionGroup();
		MappingImpl mapping = new MappingImpl("m");
		// The aggregate's output columns (CITY, N) are not the record's fields, so the ports come
		// from the SQLQueryField list given, in that order.
		String sql = "SELECT CITY, COUNT(*) AS N FROM CUSTOMER GROUP BY CITY";

		Transformation source = creator.createSourceWithSqlOverride(group, record, sql,
				Arrays.asList(new SQLQueryField("CITY", Platform.stringDT, 30, 0), new SQLQueryField("N", Platform.integerDT, 10, 0)), mapping);

		assertEquals(Arrays.asList("CITY", "N"), portNames(source));
		// The query text is kept unchanged under "SQL_OVERRIDE@@@".
		assertEquals(sql, source.getPropertyMap().get("SQL_OVERRIDE@@@"));
		ReadRelationalDataSourceOperation read = (ReadRelationalDataSourceOperation) source.getPropertyMap().get("DATA_SOURCE_OPERATION");
		List<Column> columns = read.getTableDefinitions().get(0).getColumns();
		// The table definition gets the fixed name "t_DP_SRC_PDO", not the record's name CUSTOMER.
		assertEquals("t_DP_SRC_PDO", read.getTableDefinitions().get(0).getName());
		// the table takes the closest ODBC types, and the connection of the record's read
		assertSame(ODBC.varcharDT, columns.get(0).getType());
		assertSame(ODBC.integerDT, columns.get(1).getType());
		assertEquals("ora", read.getTableDefinitions().get(0).getConnectionName());
		ReadRelationalDataSourceOperation original = (ReadRelationalDataSourceOperation) ((DSOSourceSpec) record.getSourceSpec()).getSourceDso();
		// assertSame shows that the new read's first capability shares the very same default
		// configuration object as the record's read.
		assertSame(original.getOperations().get(0).getDefaultConfig(), read.getOperations().get(0).getDefaultConfig());
	}
}
