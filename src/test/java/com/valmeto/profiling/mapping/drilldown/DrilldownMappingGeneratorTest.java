/*
 * Checks the mappings that MappingGeneratorImpl builds when the profiling service drills into
 * profile results, by inspecting the returned Mapping without running it. Each test builds a
 * drill-down filter, mostly with the DrilldownFixtures helpers, and passes it with a
 * VerboseInternalFilter through drilldown. It then reads transformations by position with tx,
 * their kinds in order with kinds, and links with link. The cases cover live reads of the source
 * table, iterative and first-N drill-downs, staged results, a filter with no values, a SQL Server
 * bit column and a data domain rule. Only the staged test sets shared state directly: the target
 * connection held by the ServiceFactory instance.
 */
package com.valmeto.profiling.mapping.drilldown;

import com.valmeto.adapters.sdoadapter.relational.RelationalDSOAdapter;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.runtime.RuntimeCharacteristic;
import com.valmeto.metadata.common.sourcespec.datasourceoperation.DSOSourceSpec;
import com.valmeto.metadata.common.txhandlerconfig.generic.GenericTxHandlerConfig;
import com.valmeto.metadata.profile.DataDomain;
import com.valmeto.metadata.profile.DataDomainMembershipDefn;
import com.valmeto.metadata.profile.FilterCriteria;
import com.valmeto.metadata.profile.FunctionType;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.metadata.relational.connectinfo.SQLServerNativeConnectInfo;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.relational.datasourceoperation.DatasourceoperationIFactory;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.metadata.relational.sourcespec.TableSourceSpec;
import com.valmeto.metadata.seed.odbc.ODBC;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.profiling.common.VerboseInternalFilter;
import com.valmeto.profiling.mapping.grouping.RuleProfileTest;
import com.valmeto.profiling.mapping.impl.MappingGeneratorImpl;
import com.valmeto.profiling.services.api.ServiceFactory;
import com.valmeto.profiling.services.model.DomainDiscoveryResultsFilterInfo;
import com.valmeto.profiling.services.model.JoinResultsDrilldownFilter;
import com.valmeto.profiling.services.model.LiveResultsDrilldownFilter;
import com.valmeto.profiling.services.model.StagedResultsDrilldownFilter;
import com.valmeto.profiling.services.model.persist.result.model.SamplingType;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static com.valmeto.profiling.mapping.drilldown.DrilldownFixtures.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DrilldownMappingGeneratorTest {

    /** as the profiling service asks the library for a drill-down */
    private static Mapping drilldown(com.valmeto.profiling.services.model.AbstractResultsDrilldownFilter filter, VerboseInternalFilter internalFilter) {
        // A fresh generator instance is made for every call, so the two mappings built in one test
        // each come from their own generator.
        return new MappingGeneratorImpl().generateMapping(filter, internalFilter);
    }

    private static String cityCondition(String city) {
        // Expected filter text for one CITY value. Each single quote closes the literal, is joined
        // as CHR(39) and reopens it, so Val-d'Or gives (TO_CHAR(CITY)='Val-d' || CHR(39) || 'Or').
        return "(TO_CHAR(CITY)='" + city.replace("'", "' || CHR(39) || '") + "')";
    }

    @Test
    void liveDrilldownFiltersTheSourceOnTheValue() {
        // The value holds a quote, so the assertion exercises the escaping that cityCondition
        // builds.
        String city = "Val-d'Or";
        LiveResultsDrilldownFilter filter = cityFilter(new LiveResultsDrilldownFilter(), FunctionType.DVC, city);
        // The table is read before generating so the source fields can be compared with all of its
        // columns.
        Table table = ((TableSourceSpec) filter.getProfileableRecord().getSourceSpec()).getSourceTable();

        Mapping mapping = drilldown(filter, new VerboseInternalFilter());

        // In a live read the source carries every table column, but only the drilled column CITY
        // reaches the output, after the filter and the expression.
        assertEquals(List.of("Source", "Filter", "ExpressionTx", "Output"), kinds(mapping));
        assertEquals(table.getColumns().stream().map(c -> c.getName()).collect(Collectors.toList()), fieldNames(tx(mapping, 0)));
        assertEquals(cityCondition(city), tx(mapping, 1).getSettings().get("filterCondition"));
        assertEquals(List.of("CITY"), fieldNames(tx(mapping, 3)));
        // There is exactly one link per hop and each carries CITY, so the other source columns go
        // no further than the source.
        assertEquals(List.of(link(mapping, 0, "CITY", 1, "CITY"), link(mapping, 1, "CITY", 2, "CITY"), link(mapping, 2, "CITY", 3, "CITY")),
                mapping.getLinks());
        // One drilled column counts as processed. dtmOptimization is set for this plain table
        // source, unlike the SQL Server bit column case below.
        assertEquals(1, mapping.getProperties().get("processedColumns"));
        assertEquals(true, mapping.getProperties().get("dtmOptimization"));
    }

    @Test
    void iterativeDrilldownKeepsTheRowsOfThePreviousStep() {
        LiveResultsDrilldownFilter filter = cityFilter(new LiveResultsDrilldownFilter(), FunctionType.DVC, "Oslo");
        ProfileableRecord customer = filter.getProfileableRecord();
        ((TableSourceSpec) customer.getSourceSpec()).getSourceTable().getColumns().add(column("COUNTRY", ODBC.varcharDT, 2));
        customer.getProfileableFields().add(new ProfileableField(customer, "COUNTRY"));
        FilterCriteria previousStep = new FilterCriteria();
        previousStep.setCondition("COUNTRY = 'NO'");
        // A drill-down filter already on the record plays the previous step.
        customer.getDrilldownFilters().add(previousStep);

        Mapping mapping = drilldown(filter, new VerboseInternalFilter());

        // The new value's condition is wrapped once more and ANDed with the earlier one, giving
        // ((TO_CHAR(CITY)='Oslo')) AND (COUNTRY = 'NO').
        assertEquals("(" + cityCondition("Oslo") + ") AND (COUNTRY = 'NO')", tx(mapping, 1).getSettings().get("filterCondition"));
    }

    @Test
    void firstNDrilldownPutsTheVariableExpressionBeforeTheFilter() {
        LiveResultsDrilldownFilter filter = cityFilter(new LiveResultsDrilldownFilter(), FunctionType.DVC, "Paris");
        SamplingPolicy sampling = new SamplingPolicy();
        sampling.setSamplingType(SamplingType.FIRST_N.toString());
        sampling.setSamplingValue(100);
        // First-N sampling of 100 rows is set on the drill-down filter itself.
        filter.setSamplingPolicy(sampling);

        Mapping mapping = drilldown(filter, new VerboseInternalFilter());

        // With first-N sampling an extra ExpressionTx sits between the source and the filter,
        // which pushes the filter to index 2.
        assertEquals(List.of("Source", "ExpressionTx", "Filter", "ExpressionTx", "Output"), kinds(mapping));
        // That expression passes the three source columns through. It adds ID_@@@Var@@@ as a
        // variable field and ID_@@@Out@@@, whose expression reads the variable.
        assertEquals(List.of("ID", "NAME", "CITY", "ID_@@@Var@@@", "ID_@@@Out@@@"), fieldNames(tx(mapping, 1)));
        assertTrue(tx(mapping, 1).getAllFields().get(3).isVariable());
        assertEquals("ID_@@@Var@@@", tx(mapping, 1).getAllFields().get(4).getExpression());
        // All three columns reach the sampling expression, but only CITY is linked on to the
        // filter.
        assertEquals(List.of(link(mapping, 0, "ID", 1, "ID"), link(mapping, 0, "NAME", 1, "NAME"), link(mapping, 0, "CITY", 1, "CITY"),
                link(mapping, 1, "CITY", 2, "CITY")), mapping.getLinks().subList(0, 4));
        assertEquals(cityCondition("Paris"), tx(mapping, 2).getSettings().get("filterCondition"));
    }

    @Test
    void stagedDrilldownReadsTheStagedTable() {
        // The staged read is built against this target connection; its owner dbo appears as the
        // table owner and as the dbo. prefix in the query.
        ServiceFactory.getInstance().setTargetConnection(warehouse("dbo"));
        StagedResultsDrilldownFilter filter = staged("Paris", "CITY = 'Paris'");
        VerboseInternalFilter internalFilter = new VerboseInternalFilter();
        // CITY is the name the staged value arrives under at the filter, as the links below show.
        internalFilter.getFieldNames().add("CITY");

        Mapping mapping = drilldown(filter, internalFilter);

        // A staged read has a Generic transformation between the expression and the filter, and no
        // direct read of the profiled table.
        assertEquals(List.of("Source", "ExpressionTx", "Generic", "Filter", "Output"), kinds(mapping));
        ReadRelationalDataSourceOperation dso = (ReadRelationalDataSourceOperation) tx(mapping, 0).getSettings().get("dataSourceOperation");
        assertEquals("dbo", dso.getTableDefinitions().get(0).getOwnerName());
        // The staged value column is typed nvarchar, and the expression after the read converts
        // FIELD_VALUE with TO_CHAR.
        assertEquals(ODBC.nvarcharDT, dso.getTableDefinitions().get(0).getColumns().get(0).getType());
        assertTrue(dso.getSqlQuery().contains("FROM dbo.IDP_FIELD_VIEW A, dbo.IDP_VERBOSE_FIELD_DTL_RES B"));
        assertTrue(dso.getSqlQuery().contains("C.PROFILE_VERSION_KEY = 12 AND C.PROFILE_RUN_KEY = 3"));
        assertEquals("TO_CHAR(FIELD_VALUE)", tx(mapping, 1).getAllFields().get(1).getExpression());
        // The condition given to staged() appears unchanged, without the TO_CHAR form used by a
        // live drill-down.
        assertEquals("CITY = 'Paris'", tx(mapping, 3).getSettings().get("filterCondition"));
        // The Generic output FIELD_VALUE_out1 is linked into the filter as CITY, the field named
        // in the internal filter.
        assertEquals(List.of(link(mapping, 0, "FIELD_VALUE", 1, "FIELD_VALUE"), link(mapping, 1, "FIELD_VALUE", 2, "FIELD_VALUE"),
                link(mapping, 2, "FIELD_VALUE_out1", 3, "CITY"), link(mapping, 3, "CITY", 4, "CITY")), mapping.getLinks());
        // The second handler of the first runtime characteristic is a generic handler that names
        // the pmdpunpivoter module and the dpunpivoter function.
        GenericTxHandlerConfig unpivoter = (GenericTxHandlerConfig) ((RuntimeCharacteristic) mapping.getCharacteristics().get(0)).getHandlers().get(1);
        assertEquals(List.of("pmdpunpivoter", "dpunpivoter"), List.of(unpivoter.getModuleName(), unpivoter.getFunctionName()));
    }

    @Test
    void aFilterWithNoRowsLetsNoRowThrough() {
        LiveResultsDrilldownFilter filter = new LiveResultsDrilldownFilter();
        filter.setProfileableRecord(customer());
        // No value rows are added, so the filter has nothing to match.
        filter.setFunctionType(FunctionType.DVC);

        Mapping mapping = drilldown(filter, new VerboseInternalFilter());

        // The filter gets a condition that is false for every row and no fields, and no columns
        // count as processed.
        assertEquals("1 != 1", tx(mapping, 1).getSettings().get("filterCondition"));
        assertEquals(List.of(), fieldNames(tx(mapping, 1)));
        assertEquals(0, mapping.getProperties().get("processedColumns"));

        // a join drill-down whose run kept no rows
        Mapping join = drilldown(cityFilter(new JoinResultsDrilldownFilter(), FunctionType.REF_INT_ANAL, "Paris"), new VerboseInternalFilter());

        // The join drill-down gets the same false condition even though a CITY value was given.
        assertEquals("1 != 1", tx(join, 1).getSettings().get("filterCondition"));
    }

    @Test
    void aBitColumnOnSqlServerTurnsDtmOptimizationOff() {
        ProfileableRecord record = customer();
        Table table = ((TableSourceSpec) record.getSourceSpec()).getSourceTable();
        // ACTIVE, a bit column, is added to both the table and the profileable fields.
        table.getColumns().add(column("ACTIVE", ODBC.bitDT, 1));
        record.getProfileableFields().add(new ProfileableField(record, "ACTIVE"));
        ReadRelationalDataSourceOperation dso = DatasourceoperationIFactory.I_INSTANCE.createReadRelationalDataSourceOperation();
        // The record now reads through a data source operation with SQL Server native connect
        // info, in place of the table source spec.
        new RelationalDSOAdapter().createReadRelationalDataSourceOperation(dso, table, ODBC.typesystem);
        new RelationalDSOAdapter().createRuntimeConfig(new SQLServerNativeConnectInfo(), dso);
        DSOSourceSpec spec = new DSOSourceSpec();
        spec.setSourceDso(dso);
        record.setSourceSpec(spec);
        LiveResultsDrilldownFilter filter = cityFilter(new LiveResultsDrilldownFilter(), FunctionType.DVC, "Paris");
        filter.setProfileableRecord(record);

        Mapping mapping = drilldown(filter, new VerboseInternalFilter());

        // All four columns, the bit column included, still reach the source.
        assertEquals(List.of("ID", "NAME", "CITY", "ACTIVE"), fieldNames(tx(mapping, 0)));
        // The property is left out altogether rather than set to false.
        assertFalse(mapping.getProperties().containsKey("dtmOptimization"));
    }

    @Test
    void dataDomainDrilldownRequestsTheLicenceAndFiltersOnTheRule() {
        // The rule mapplet's expression yields 1 when IN_VALUE starts with an upper-case letter
        // and 0 otherwise.
        Mapping rule = RuleProfileTest.ruleMapplet("mplt_city_rule", "IS_VALID", Platform.integerDT, 10, "IIF(REG_MATCH(IN_VALUE, '[A-Z].*'), 1, 0)");
        DataDomain domain = new DataDomain();
        domain.setDataDomainMembershipDefn(new DataDomainMembershipDefn());
        domain.getDataDomainMembershipDefn().setDataMembershipRule(rule);
        DomainDiscoveryResultsFilterInfo info = new DomainDiscoveryResultsFilterInfo();
        info.setSelectedDataDomain(domain);
        // INVALID selects the rows the rule rejects, which shows as IS_DOMAIN <> TRUE in the
        // filter.
        info.setFilterType(DomainDiscoveryResultsFilterInfo.FilterType.INVALID);
        LiveResultsDrilldownFilter filter = cityFilter(new LiveResultsDrilldownFilter(), FunctionType.DATA_DOM_INF, "Paris");
        filter.setDomaindResultsFilterInfo(info);

        Mapping mapping = drilldown(filter, new VerboseInternalFilter());

        // A data domain drill-down sets dqOverrideLicenseRequested on the mapping.
        assertEquals(true, mapping.getProperties().get("dqOverrideLicenseRequested"));
        // The rule runs as the mapplet at index 2, fed CITY_CHAR from the first expression. Its
        // IS_VALID output becomes IS_DOMAIN and reaches the filter at index 5 from the expression
        // at index 4.
        assertEquals(List.of("Source", "ExpressionTx", "Mapplet", "ExpressionTx", "ExpressionTx", "Filter", "ExpressionTx", "Output"),
                kinds(mapping));
        assertEquals("(IS_DOMAIN <> TRUE )", tx(mapping, 5).getSettings().get("filterCondition"));
        assertTrue(mapping.getLinks().containsAll(List.of(link(mapping, 1, "CITY_CHAR", 2, "IN_VALUE"),
                link(mapping, 2, "IS_VALID", 3, "IS_DOMAIN"), link(mapping, 4, "IS_DOMAIN", 5, "IS_DOMAIN"))));
    }
}
