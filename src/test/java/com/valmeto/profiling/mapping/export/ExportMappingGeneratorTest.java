/*
 * Checks the mappings MappingGeneratorImpl builds to export profiling results to the flat file
 * FILE, each ending in one or more Target transformations. Tests call
 * generateDrilldownExportMapping, generateSummaryExportMapping and
 * generateSummaryAllVFExportMapping. They then read a target's flat-byte data source operation
 * through fileOf, writerOf and columnsOf. Drill-down exports keep the drill-down pipelines and end
 * in a Target where a drill-down has its Output. Summary exports read stored summary data selected
 * by run keys, and the join export writes the same file from two targets. The checks cover file
 * name, directory, code page, delimiter, header mode, target columns, links and mapping
 * properties.
 */
package com.valmeto.profiling.mapping.export;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.common.codepage.CodePage;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.runtime.RuntimeCharacteristic;
import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.metadata.common.txhandlerconfig.target.TargetTxHandlerConfig;
import com.valmeto.metadata.flatbyte.generate.datasourceoperation.FlatByteGenerateDataSourceOperation;
import com.valmeto.metadata.flatbyte.generate.dsoconfig.FlatbyteWriterConfig;
import com.valmeto.metadata.flatbyte.generate.dsoconfig.HeaderModeKind;
import com.valmeto.metadata.profile.FunctionType;
import com.valmeto.metadata.profile.VerbosePolicy;
import com.valmeto.metadata.relational.datarecord.Column;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.metadata.seed.flatbyte.FlatFile;
import com.valmeto.metadata.seed.odbc.ODBC;
import com.valmeto.metadata.seed.platform.CodePages;
import com.valmeto.profiling.common.VerboseInternalFilter;
import com.valmeto.profiling.mapping.impl.MappingGeneratorImpl;
import com.valmeto.profiling.services.model.FilterColumnValue;
import com.valmeto.profiling.services.model.FilterRowDetails;
import com.valmeto.profiling.services.model.JoinResultsDrilldownFilter;
import com.valmeto.profiling.services.model.LiveResultsDrilldownFilter;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.ResultsSummaryDetailFilter;
import com.valmeto.profiling.services.model.persist.result.verbose.VerboseSummaryData;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import static com.valmeto.profiling.mapping.drilldown.DrilldownFixtures.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExportMappingGeneratorTest {
    /**
     * One path serves every test; the generator splits it into the writer's directory and file
     * name.
     */
    private static final File FILE = new File("/tmp/exports/customers.csv");

    private static FlatByteGenerateDataSourceOperation fileOf(AbstractTransformation target) {
        // A target keeps its file operation under the dataSourceOperation setting, the same key
        // the sources use for their read operations.
        return (FlatByteGenerateDataSourceOperation) target.getSettings().get("dataSourceOperation");
    }

    private static FlatbyteWriterConfig writerOf(AbstractTransformation target) {
        // The first default config holds the writer settings: directory, file name, header mode
        // and append.
        return (FlatbyteWriterConfig) fileOf(target).getDefaultConfigs().get(0);
    }

    private static List<String> columnsOf(AbstractTransformation target) {
        // Target column names, in order, are the features of the first capability type of the file
        // operation.
        return fileOf(target).getOwnedCapabilityTypes().get(0).getFeatures().stream().map(f -> f.getName()).collect(Collectors.toList());
    }

    /** a summary export of the values of CITY in run 3 of version 12 */
    static ResultsSummaryDetailFilter citySummary() {
        ResultsSummaryDetailFilter filter = new ResultsSummaryDetailFilter();
        filter.setFunctionType(FunctionType.DVC);
        // keys(12, 3, 7) gives the version, run and function keys that show up as 12, 3 and 7 in
        // the generated filters and queries.
        filter.setProfileResultsIdentifier(keys(12, 3, 7));
        FilterRowDetails row = new FilterRowDetails();
        // A single filter row selects Paris in CITY, and CITY becomes the first exported column.
        row.getColValues().add(new FilterColumnValue("CITY", "Paris", false));
        filter.getFilterValue().getFilterRows().add(row);
        return filter;
    }

    @Test
    void drilldownExportWritesTheDrilledColumnToTheFileWithAndWithoutHeader() {
        // A non-default code page, to check that the file uses this very instance.
        CodePage latin1 = new CodePage("ISO-8859-1");
        LiveResultsDrilldownFilter filter = cityFilter(new LiveResultsDrilldownFilter(), FunctionType.DVC, "Paris");

        Mapping mapping = new MappingGeneratorImpl().generateDrilldownExportMapping(filter, FILE, latin1, true, warehouse("dbo"), null, new VerboseInternalFilter());

        assertEquals(List.of("Source", "Filter", "ExpressionTx", "Target"), kinds(mapping));
        AbstractTransformation target = tx(mapping, 3);
        // The directory keeps a trailing separator, so /tmp/exports becomes /tmp/exports/ where
        // the separator is /.
        assertEquals(FILE.getParent() + File.separator, writerOf(target).getDirectory());
        assertEquals(FILE.getName(), writerOf(target).getFileName());
        assertSame(latin1, fileOf(target).getCodePage());
        assertEquals(",", fileOf(target).getRecordStrategy().getColumnDelimiterCharacters());
        // A true header flag maps to headerFromTxFields.
        assertEquals(HeaderModeKind.headerFromTxFields, writerOf(target).getHeaderMode());
        assertEquals(List.of("CITY"), columnsOf(target));
        assertTrue(mapping.getLinks().contains(link(mapping, 2, "CITY", 3, "CITY")));
        // The value filter has the same TO_CHAR form as a live drill-down.
        assertEquals("(TO_CHAR(CITY)='Paris')", tx(mapping, 1).getSettings().get("filterCondition"));
        // The mapping is marked as an export by an annotation in the profiling namespace, read
        // back through IMFRuntime.
        assertEquals("true", IMFRuntime.getInstance().getIObjectInfo(mapping).getAnnotation("com.valmeto.products.profiling", "exportMapping"));
        assertEquals(1, mapping.getProperties().get("processedColumns"));

        // This second build passes no header and a null code page.
        Mapping noHeader = new MappingGeneratorImpl().generateDrilldownExportMapping(
                cityFilter(new LiveResultsDrilldownFilter(), FunctionType.DVC, "Paris"), FILE, null, false, warehouse("dbo"), null, new VerboseInternalFilter());

        // With no header the mode stays unset, and the null code page falls back to UTF-8.
        assertNull(writerOf(tx(noHeader, 3)).getHeaderMode());
        assertSame(CodePages.utf_8_codepage, fileOf(tx(noHeader, 3)).getCodePage());
    }

    @Test
    void stagedDrilldownExportWritesTheUnpivotedFields() {
        // These names become the target's columns and set processedColumns.
        List<String> fieldNames = List.of("CITY");

        Mapping mapping = new MappingGeneratorImpl().generateDrilldownExportMapping(
                staged("Paris", "COUNTRY = 'FR'"), FILE, null, true, warehouse(""), fieldNames, new VerboseInternalFilter());

        assertEquals(List.of("Source", "ExpressionTx", "Generic", "Filter", "Target"), kinds(mapping));
        String sql = ((ReadRelationalDataSourceOperation) tx(mapping, 0).getSettings().get("dataSourceOperation")).getSqlQuery();
        assertTrue(sql.contains("FROM IDP_FIELD_VIEW A, IDP_VERBOSE_FIELD_DTL_RES B") && sql.contains("C.PROFILE_VERSION_KEY = 12 AND C.PROFILE_RUN_KEY = 3"));
        // the value drilled into, among the rows of the step drilled before
        assertEquals("((TO_CHAR(CITY)='Paris')) AND (COUNTRY = 'FR')", tx(mapping, 3).getSettings().get("filterCondition"));
        assertEquals(fieldNames, columnsOf(tx(mapping, 4)));
        // Links 2 and 3 carry the Generic output FIELD_VALUE_out1 into the filter as CITY and then
        // on to the target.
        assertEquals(List.of(link(mapping, 2, "FIELD_VALUE_out1", 3, "CITY"), link(mapping, 3, "CITY", 4, "CITY")),
                mapping.getLinks().subList(2, 4));
        assertEquals(FILE.getName(), writerOf(tx(mapping, 4)).getFileName());
        assertEquals(fieldNames.size(), mapping.getProperties().get("processedColumns"));
    }

    @Test
    void joinResultsExportJoinsTheOrphanValuesAndAppendsTheNullRows() {
        JoinResultsDrilldownFilter filter = new JoinResultsDrilldownFilter();
        filter.setProfileableRecord(customer());
        filter.setFunctionType(FunctionType.REF_INT_ANAL);
        filter.setProfileResultsIdentifier(keys(12, 3, 7));
        // The ordinal of the ALL_ROWS verbose policy is written into the query as VERBOSE_TYPE.
        filter.setVerbosePolicy(VerbosePolicy.ALL_ROWS);
        // The first customer field is marked verbose; the join below is on ID.
        filter.getProfileableRecord().getProfileableFields().get(0).setVerbose(true);
        VerboseInternalFilter internalFilter = new VerboseInternalFilter();
        // Verbose summary data reaches the generator through the internal filter, not the
        // drill-down filter.
        internalFilter.getVerboseSummaryData().add(new VerboseSummaryData(1, "CUSTOMER.ID", "5", 2));

        Mapping mapping = new MappingGeneratorImpl().generateDrilldownExportMapping(filter, FILE, null, true, warehouse("dbo"), null, internalFilter);

        // Two pipelines share one mapping. Indexes 0 to 5 read the join summary rows and pass
        // FIELD_VALUE_out1 from the Generic into a Joiner, where it meets ID from a second source.
        // Indexes 6 to 9 read a third source, keep the rows whose ID is null and write the same
        // file.
        assertEquals(List.of("Source", "Generic", "Source", "ExpressionTx", "Joiner", "Target", "Source", "Filter", "ExpressionTx", "Target"),
                kinds(mapping));
        String sql = ((ReadRelationalDataSourceOperation) tx(mapping, 0).getSettings().get("dataSourceOperation")).getSqlQuery();
        assertTrue(sql.contains("FROM dbo.IDP_JOIN_VERBOSE_SMRY_DATA WHERE PROFILE_VERSION_KEY = 12 AND PROFILE_RUN_KEY = 3 AND FUNCTION_KEY = 7"));
        assertTrue(sql.contains("VERBOSE_TYPE = " + VerbosePolicy.ALL_ROWS.ordinal()));
        assertEquals(List.of("FIELD_VALUE_out1 = ID"), tx(mapping, 4).getSettings().get("joinConditions"));
        assertEquals("ISNULL(ID) ", tx(mapping, 7).getSettings().get("filterCondition"));
        // The expressions at 3 and 8 expose ID as ID@, which is linked back to ID at the joiner
        // and at the second target.
        assertTrue(mapping.getLinks().containsAll(List.of(link(mapping, 3, "ID@", 4, "ID"), link(mapping, 4, "ID", 5, "ID"),
                link(mapping, 8, "ID@", 9, "ID"))));
        // The first target writes the file afresh and the second appends to it; both name the same
        // file.
        assertFalse(writerOf(tx(mapping, 5)).isAppendIfExists());
        assertTrue(writerOf(tx(mapping, 9)).isAppendIfExists());
        assertEquals(FILE.getName(), writerOf(tx(mapping, 9)).getFileName());
        assertEquals(true, mapping.getProperties().get("dtmOptimization"));
    }

    @Test
    void summaryExportWritesTheValuesAndFrequenciesOfTheColumn() {
        Mapping mapping = new MappingGeneratorImpl().generateSummaryExportMapping(citySummary(), FILE, null, true, warehouse("dbo"), null,
                new VerboseInternalFilter());

        assertEquals(List.of("Source", "ExpressionTx", "Filter", "Target"), kinds(mapping));
        ReadRelationalDataSourceOperation dso = (ReadRelationalDataSourceOperation) tx(mapping, 0).getSettings().get("dataSourceOperation");
        // The summary read's operation carries the summary table's name, and the value is its
        // fourth column, typed nvarchar.
        assertEquals("IDP_FIELD_VERBOSE_SMRY_DATA", dso.getName());
        Column value = dso.getTableDefinitions().get(0).getColumns().get(3);
        assertEquals(List.of("FIELD_VALUE", ODBC.nvarcharDT), List.of(value.getName(), value.getType()));
        // The run keys are applied by the Filter at index 2, on fields that carry the _@@@ suffix.
        assertEquals("PROFILE_VERSION_KEY_@@@ = 12 AND PROFILE_RUN_KEY_@@@ = 3 AND FUNCTION_KEY_@@@ = 7",
                tx(mapping, 2).getSettings().get("filterCondition"));
        assertEquals(List.of("CITY", "FREQUENCY"), columnsOf(tx(mapping, 3)));
        // The last two links rename the suffixed value and frequency fields to the target's CITY
        // and FREQUENCY.
        assertEquals(List.of(link(mapping, 2, "FIELD_VALUE_@@@", 3, "CITY"), link(mapping, 2, "FREQUENCY_COUNT_@@@", 3, "FREQUENCY")),
                mapping.getLinks().subList(mapping.getLinks().size() - 2, mapping.getLinks().size()));
        // The target handler selects the flat-file generate adapter and sends rejected rows to
        // exportReject.txt.
        TargetTxHandlerConfig write = (TargetTxHandlerConfig) ((RuntimeCharacteristic) mapping.getCharacteristics().get(0)).getHandlers().get(1);
        assertEquals(List.of(FlatFile.flatFileGenerateDataAdapter, "exportReject.txt"), List.of(write.getSelectedAdapter(), write.getRejectFile()));
        assertEquals(2, mapping.getProperties().get("processedColumns"));
    }

    @Test
    void summaryExportOfAllVirtualFunctionsReadsTheLatestRunsOfTheTask() {
        ProfileTaskIdentifier task = new ProfileTaskIdentifier();
        // The task id holds a quote, so the SQL literal must double it: profile'1 becomes
        // 'profile''1'.
        task.setProfileTaskID("profile'1");

        Mapping mapping = new MappingGeneratorImpl().generateSummaryAllVFExportMapping(citySummary(), task, FILE, null, true,
                warehouse("dbo"), null, new VerboseInternalFilter());

        // There is no Filter transformation; the task is selected in the query itself.
        assertEquals(List.of("Source", "ExpressionTx", "Target"), kinds(mapping));
        String sql = ((ReadRelationalDataSourceOperation) tx(mapping, 0).getSettings().get("dataSourceOperation")).getSqlQuery();
        assertTrue(sql.contains("IPVI.PROFILE_ID = 'profile''1'"));
        // The file gets the columns column_###, columnValue and FREQUENCY and the delimiter string
        // @@@_###, both kept exactly as given.
        assertEquals(List.of("column_###", "columnValue", "FREQUENCY"), columnsOf(tx(mapping, 2)));
        assertEquals("@@@_###,", fileOf(tx(mapping, 2)).getRecordStrategy().getColumnDelimiterCharacters());
        assertSame(CodePages.utf_8_codepage, fileOf(tx(mapping, 2)).getCodePage());
        // Links 6 to 8 carry field name, value and frequency from the expression to the target.
        assertEquals(List.of(link(mapping, 1, "FIELD_NAME", 2, "column_###"), link(mapping, 1, "FIELD_VALUE", 2, "columnValue"),
                link(mapping, 1, "FREQUENCY_COUNT", 2, "FREQUENCY")), mapping.getLinks().subList(6, 9));
        // Field 11 of the expression turns the frequency count into text with TO_CHAR.
        assertEquals("TO_CHAR(FREQUENCY_COUNT)", tx(mapping, 1).getAllFields().get(11).getExpression());
        assertEquals(2, mapping.getProperties().get("processedColumns"));
    }
}
