/*
 * Builds export mappings that write profiling results to a comma-delimited flat file. Each public
 * entry point builds a flat-file target through generateTargetDSO and
 * createSemanticTargetFileDefn, which also writes the number of file columns into a StringBuilder;
 * that count is later stored on the mapping as its processed-column count. The verbose summary and
 * staged drilldown paths read an IDP table and pass through createMapping, which wires source,
 * expression, an optional unpivoter, filter and target by port index. Source drilldowns hand the
 * target to JoinExportMappingGenerator or DrilldownMappingGenerator instead. The instance fields
 * columnName, fieldNames and dbType are set by the entry method and read by the helpers, so each
 * entry method must set them before building anything.
 */
package com.valmeto.profiling.mapping.export;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.imf.semanticframework.metadata.utils.AdapterUtils;
import com.valmeto.metadata.common.codepage.CodePage;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.runtime.RuntimeCharacteristic;
import com.valmeto.metadata.common.transformation.TransformationScope;
import com.valmeto.metadata.common.txhandlerconfig.generic.GenericTxHandlerConfig;
import com.valmeto.metadata.common.txhandlerconfig.source.SourceIFactory;
import com.valmeto.metadata.common.txhandlerconfig.source.SourceTxHandlerConfig;
import com.valmeto.metadata.common.txhandlerconfig.target.TargetIFactory;
import com.valmeto.metadata.common.txhandlerconfig.target.TargetTxHandlerConfig;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.flatbyte.datarecord.CharacterDelimitedRecordStrategy;
import com.valmeto.metadata.flatbyte.datarecord.DatarecordIFactory;
import com.valmeto.metadata.flatbyte.generate.datasourceoperation.FlatByteGenerateDataSourceOperation;
import com.valmeto.metadata.flatbyte.generate.dsoconfig.HeaderModeKind;
import com.valmeto.metadata.flatbyte.parse.datasourceoperation.FlatByteParseDataSourceOperation;
import com.valmeto.metadata.profile.FunctionType;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.relational.connectinfo.SQLServerNativeConnectInfo;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.metadata.seed.flatbyte.FlatFile;
import com.valmeto.metadata.seed.flatbyte.FlatFileTypeSystem;
import com.valmeto.metadata.seed.odbc.ODBC;
import com.valmeto.metadata.seed.platform.CodePages;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.metadata.seed.relational.CanonicalRelational;
import com.valmeto.products.semanticlayer.adapter.flatfile.SemanticCharacterDelimitedFlatByteDefinitionImpl;
import com.valmeto.products.semanticlayer.adapter.flatfile.SemanticCharacterDelimitedFlatByteGenerateDSOImpl;
import com.valmeto.products.semanticlayer.adapter.relational.SemanticReadRelationalDataSourceOperationImpl;
import com.valmeto.products.semanticlayer.adapter.relational.SemanticTableImpl;
import com.valmeto.products.semanticlayer.field.impl.SemanticExpressionFieldImpl;
import com.valmeto.products.semanticlayer.field.impl.SemanticFilterFieldImpl;
import com.valmeto.products.semanticlayer.field.impl.SemanticSourceTxFieldImpl;
import com.valmeto.products.semanticlayer.field.impl.SemanticTargetTxFieldImpl;
import com.valmeto.products.semanticlayer.generic.SemanticGenericHelper;
import com.valmeto.products.semanticlayer.impl.SemanticMappingImpl;
import com.valmeto.products.semanticlayer.interfaces.SemanticCharacterDelimitedFlatByteDefinition;
import com.valmeto.products.semanticlayer.interfaces.SemanticCharacterDelimitedFlatByteGenerateDSO;
import com.valmeto.products.semanticlayer.interfaces.SemanticDataSourceOperation;
import com.valmeto.products.semanticlayer.interfaces.SemanticExpressionField;
import com.valmeto.products.semanticlayer.interfaces.SemanticExpressionTx;
import com.valmeto.products.semanticlayer.interfaces.SemanticFilterField;
import com.valmeto.products.semanticlayer.interfaces.SemanticFilterTx;
import com.valmeto.products.semanticlayer.interfaces.SemanticGenericField;
import com.valmeto.products.semanticlayer.interfaces.SemanticGenericInterface;
import com.valmeto.products.semanticlayer.interfaces.SemanticGenericTx;
import com.valmeto.products.semanticlayer.interfaces.SemanticInstance;
import com.valmeto.products.semanticlayer.interfaces.SemanticMapping;
import com.valmeto.products.semanticlayer.interfaces.SemanticReadRelationalDataSourceOperation;
import com.valmeto.products.semanticlayer.interfaces.SemanticSourceTx;
import com.valmeto.products.semanticlayer.interfaces.SemanticSourceTxField;
import com.valmeto.products.semanticlayer.interfaces.SemanticTable;
import com.valmeto.products.semanticlayer.interfaces.SemanticTargetTx;
import com.valmeto.products.semanticlayer.interfaces.SemanticTargetTxField;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformation;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformationDataInterface;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformationField;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticExpressionTxImpl;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticFilterTxImpl;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticGenericTxImpl;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticSourceTxImpl;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticTargetTxImpl;
import com.valmeto.profiling.common.VerboseInternalFilter;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.drilldown.DrilldownMappingGenerator;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;
import com.valmeto.profiling.services.model.AbstractResultsDrilldownFilter;
import com.valmeto.profiling.services.model.FilterColumnValue;
import com.valmeto.profiling.services.model.FilterRowDetails;
import com.valmeto.profiling.services.model.JoinResultsDrilldownFilter;
import com.valmeto.profiling.services.model.LiveResultsDrilldownFilter;
import com.valmeto.profiling.services.model.ProfileResultsIdentifier;
import com.valmeto.profiling.services.model.ResultsSummaryDetailFilter;
import com.valmeto.profiling.services.model.StagedResultsDrilldownFilter;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class generates mappings for Export.
 *
 */
public class ExportMappingGenerator {
    /**
     * Prefix of every generated mapping name; createMapping appends "_" and System.nanoTime(), so
     * a nanoTime of 123456789 gives "Profile_ExportMapping__123456789".
     */
    private static final String MAPPING_NAME = "Profile_ExportMapping_";
    /**
     * Per instance; the most recent generateVerboseSummaryMapping call on this instance
     * decides it.
     */
    private String columnName = "";
    /**
     * Name of the second file column in a summary export; createSemanticTargetFileDefn declares it
     * as an integer column with precision 19.
     */
    private static String frequencyName = "FREQUENCY";
    /**
     * Table read by the summary export when the function type is DVC.
     */
    private static final String VAL_FREQ_SMRY_TABLE = "IDP_FIELD_VERBOSE_SMRY_DATA";
    /**
     * Table read by the summary export when the function type is DOMAIN_INF; its value and count
     * columns take the same positions as the DVC table's.
     */
    private static final String PATTERN_SMRY_TABLE = "IDP_DOM_INF_RES_SMRY";
    /**
     * Table declared as the source of the staged drilldown export; the rows it actually delivers
     * come from DRILLDOWN_SQL, which replaces the default read.
     */
    private static final String VERBOSE_DTL_TABLE = "IDP_VERBOSE_FIELD_DTL_RES";
    /**
     * Argument %1$s is the schema prefix and is reused for all three tables, %2$d is the profile
     * version key and %3$d is the run key. With prefix "dbo.", version 7 and run 3 the query reads
     * dbo.IDP_FIELD_VIEW and filters on version 7 and run 3. It selects only FIELD_VALUE, and the
     * ORDER BY keeps the values of one source row together, in field-key order.
     */
    private static final String DRILLDOWN_SQL =
            "SELECT B.FIELD_VALUE FROM %1$sIDP_FIELD_VIEW A, %1$sIDP_VERBOSE_FIELD_DTL_RES B,"
                    + " %1$sIDP_VERBOSE_SOURCE_MAP C WHERE A.FIELD_KEY = B.FIELD_KEY AND B.SOURCE_ID = C.SOURCE_ID AND"
                    + " C.PROFILE_VERSION_KEY = %2$d AND C.PROFILE_RUN_KEY = %3$d "
                    + " ORDER BY DP_ROW_NUMBER, A.FIELD_KEY";
    /**
     * Set only by generateStagedDrilldownMapping. Its size gives the number of file columns,
     * unpivoter outputs and filter data ports in the staged export, and its order decides which
     * output feeds which column.
     */
    private List<String> fieldNames;

    /**
     * May be null on construction; createSemanticTargetFileDefn then stores UTF-8 here, so later
     * exports from the same instance also use UTF-8.
     */
    private CodePage codePageId;
    /**
     * When true, the target DSO writes a header row built from the transformation field names.
     */
    private boolean includeHeader;
    /**
     * Set by the summary and staged entry points from the warehouse connection. "MSSqlServer"
     * makes text columns nvarchar, and "Oracle" wraps FIELD_VALUE in the empty-string expression.
     * The source drilldown path neither sets nor reads it.
     */
    private String dbType;

    /**
     * Logger for this class.
     */
    private static ProfilingLogger log = ProfilingLogger.getLogger(ExportMappingGenerator.class);

    /**
     * Constructor for class.
     *
     * @param codePageId code page id
     * @param includeHeader flag indicating whether header to be included or not
     */
    public ExportMappingGenerator(CodePage codePageId, boolean includeHeader) {
        this.codePageId = codePageId;
        this.includeHeader = includeHeader;
    }

    /**
     * This method generates summary mapping for summary export.
     *
     * @param exportFilter summary filter
     * @param exportFile file associated with the export
     * @param pwhConnection connection info for IDP tables.
     * @param internalFilter verbose internal filter
     * @return Mapping object
     */
    public Mapping generateVerboseSummaryMapping(ResultsSummaryDetailFilter exportFilter,
            File exportFile, TargetConnectInfo pwhConnection, VerboseInternalFilter internalFilter) {
        Mapping mapping = null;
        // Stored in the field before generateTargetDSO, which names the first file column
        // after it. Needs at least one filter row with one column, otherwise this throws outside
        // the try block.
        columnName = exportFilter.getFilterValue().getFilterRows().get(0).getColValues().get(0)
                .getName();
        dbType = ProfileCommonUtility.getDbType(pwhConnection.getConnectInfo());
        // The source and target DSOs are built outside the try block, so their failures reach the
        // caller unwrapped. Failures inside the block are logged and rethrown as RuntimeException.
        SemanticReadRelationalDataSourceOperation sourceDSO = generateSourceDSO(
                exportFilter.getFunctionType(), pwhConnection.getConnectInfo());
        // createSemanticTargetFileDefn appends exactly one number here. For a summary filter that
        // number is always 2: the value column plus FREQUENCY.
        StringBuilder processedColumns = new StringBuilder();
        SemanticCharacterDelimitedFlatByteGenerateDSO targetDSO = generateTargetDSO(exportFilter,
                exportFile, processedColumns);
        try {
            // The summary filter makes createMapping add the five-port key filter and link the
            // value and count ports to the two file columns.
            mapping = createMapping(sourceDSO, targetDSO, exportFilter, internalFilter);
            IMFRuntime.getInstance().getIObjectInfo(mapping).setAnnotation(
                    "com.valmeto.products.profiling", "exportMapping", "true");
            // The builder holds a single appended number, such as "2", so parseInt reads it back
            // as the column count.
            ProfileCommonUtility.setProcessedColumns(mapping,
                    Integer.parseInt(processedColumns.toString()));

            // Enable DTM optimization for the mapping
            ProfileCommonUtility.enableDTMOptimization(mapping);
        } catch (Exception ex) {
            // Checked exceptions from createMapping become unchecked here, so the public method
            // declares none. createMapping also logs before rethrowing, so one failure is logged
            // twice.
            log.error(ex);
            throw new RuntimeException(ex);
        }
        return mapping;

    }

    /**
     * This method generates source drilldown mapping for source drilldown export.
     *
     * @param exportFilter drilldown filter
     * @param exportFile file associated with the export
     * @param internalFilter verbose internal filter
     * @param tgtConnectInfo connection info for IDP tables.
     * @return Mapping object
     */
    public Mapping generateSourceDrilldownMapping(AbstractResultsDrilldownFilter exportFilter,
            File exportFile, VerboseInternalFilter internalFilter, TargetConnectInfo tgtConnectInfo) {
        Mapping mapping = null;
        StringBuilder processedColumns = new StringBuilder();
        // Building the target also changes the filter's record: fields named in the first filter
        // row are set verbose. This happens before either generator below receives the filter.
        SemanticCharacterDelimitedFlatByteGenerateDSO targetDSO = generateTargetDSO(exportFilter,
                exportFile, processedColumns);
        try {
            // For REF_INT_ANAL the filter must be a JoinResultsDrilldownFilter, or the cast fails.
            // The early return skips the export annotation and the processed-column count set for
            // the other drilldowns.
            if (exportFilter.getFunctionType() == FunctionType.REF_INT_ANAL) {
                mapping =
                        JoinExportMappingGenerator.newInstance((JoinResultsDrilldownFilter) exportFilter,
                                internalFilter.getVerboseSummaryData(), targetDSO.getAdaptee(),
                                tgtConnectInfo.getConnectInfo()).generateMapping();
                return mapping;
            }
            DrilldownMappingGenerator drilldownMapgen = new DrilldownMappingGenerator();

            // Every other source drilldown is built by DrilldownMappingGenerator. It receives the
            // flat-file generate DSO that AdapterUtils unwraps from the semantic target.
            mapping = drilldownMapgen.generateMapping(exportFilter,
                    (FlatByteGenerateDataSourceOperation) AdapterUtils.getAdaptee(targetDSO),
                    internalFilter);

            // mark the mapping as export mapping
            IMFRuntime.getInstance().getIObjectInfo(mapping).setAnnotation(
                    "com.valmeto.products.profiling", "exportMapping", "true");

            // The count is the number of verbose fields that createSemanticTargetFileDefn turned
            // into file columns.
            ProfileCommonUtility.setProcessedColumns(mapping,
                    Integer.parseInt(processedColumns.toString()));
        } catch (Exception ex) {
            log.error(ex);
            throw new RuntimeException(ex);
        }
        return mapping;
    }

    /**
     * This method generates mapping for stage table data.
     *
     * @param exportFilter drilldown filter
     * @param exportFile file associated with the export
     * @param pwhConnection connection info
     * @param fieldNames list of field names to be exported from the mapping
     * @param internalFilter verbose filter
     * @return Mapping object
     */
    public Mapping generateStagedDrilldownMapping(StagedResultsDrilldownFilter exportFilter,
            File exportFile, TargetConnectInfo pwhConnection, List<String> fieldNames,
            VerboseInternalFilter internalFilter) {
        Mapping mapping = null;
        // Must be stored before generateTargetDSO and createMapping, since both read it to size
        // the file columns, the unpivoter outputs and the filter ports.
        this.fieldNames = fieldNames;
        dbType = ProfileCommonUtility.getDbType(pwhConnection.getConnectInfo());
        // the SQL query prefixes the table names with the schema name, if one is set
        ConnectInfo srcConnectInfo = pwhConnection.getConnectInfo();
        // Only a SQL Server native connection with a non-blank schema adds a prefix. Schema "dbo"
        // gives "dbo."; a null or whitespace-only schema leaves the table names unqualified.
        String prefix = "";
        String schemaName = null;
        if (srcConnectInfo instanceof SQLServerNativeConnectInfo) {
            schemaName = ((SQLServerNativeConnectInfo) srcConnectInfo).getSchemaName();
            if (schemaName != null && schemaName.trim().length() != 0) {
                prefix = schemaName + ".";
            }
        }
        // The table declares only FIELD_VALUE, matching the single column that DRILLDOWN_SQL
        // selects.
        SemanticTable sourceTable = createVerboseFieldDtlResTable(VERBOSE_DTL_TABLE);
        // schemaName is still null for connections other than SQL Server native.
        sourceTable.setOwnerName(schemaName);
        SemanticReadRelationalDataSourceOperation sourceDSO =
                new SemanticReadRelationalDataSourceOperationImpl(VERBOSE_DTL_TABLE, sourceTable,
                        pwhConnection.getConnectInfo(), ODBC.typesystem);

        long versionKey = exportFilter.getProfileResultsIdentifier().getProfileVersionKey();
        long runKey = exportFilter.getProfileResultsIdentifier().getProfileRunKey();
        // The query overrides the plain read of VERBOSE_DTL_TABLE, so the mapping reads the
        // joined, ordered values of the chosen version and run.
        sourceDSO.setSqlQuery(String.format(DRILLDOWN_SQL, prefix, versionKey, runKey));

        StringBuilder processedColumns = new StringBuilder();
        // For a staged filter the file gets one 255-character string column per entry in
        // fieldNames.
        SemanticCharacterDelimitedFlatByteGenerateDSO targetDSO = generateTargetDSO(exportFilter,
                exportFile, processedColumns);
        try {
            // A staged filter makes createMapping insert the unpivoter between the expression and
            // the filter.
            mapping = createMapping(sourceDSO, targetDSO, exportFilter, internalFilter);
            // This path sets only the processed-column count. It adds neither the exportMapping
            // annotation nor DTM optimization, unlike the summary path.
            ProfileCommonUtility.setProcessedColumns(mapping,
                    Integer.parseInt(processedColumns.toString()));
        } catch (Exception ex) {
            log.error(ex);
            throw new RuntimeException(ex);
        }
        return mapping;

    }

    /**
     * This method generates source DSO for summary mapping.
     *
     * @param fType function key used to select the appropriate tables for reader DSO
     * @param pwhConnection connection info
     * @return source DSO
     */
    private SemanticReadRelationalDataSourceOperation generateSourceDSO(FunctionType fType,
            ConnectInfo pwhConnection) {
        // Defaults to the DVC table and is replaced only for DOMAIN_INF.
        String tableName = VAL_FREQ_SMRY_TABLE;
        SemanticTable sourceTable = null;
        String schemaName = null;
        if (pwhConnection instanceof SQLServerNativeConnectInfo) {
            schemaName = ((SQLServerNativeConnectInfo) pwhConnection).getSchemaName();
        }
        // fType must be DVC or DOMAIN_INF. For any other value sourceTable stays null and
        // setOwnerName below throws NullPointerException.
        if (fType.equals(FunctionType.DVC)) {
            sourceTable = createFieldVerboseSmryTable(tableName);
        } else if (fType.equals(FunctionType.DOMAIN_INF)) {
            tableName = PATTERN_SMRY_TABLE;
            sourceTable = createDomInfResSmryTable(tableName);
        }
        // A null owner is passed for connections other than SQL Server native.
        sourceTable.setOwnerName(schemaName);
        SemanticReadRelationalDataSourceOperation readDSO =
                new SemanticReadRelationalDataSourceOperationImpl(tableName, sourceTable,
                        pwhConnection, ODBC.typesystem);

        return readDSO;

    }

    /**
     * This method generates the source table for summary mapping.
     *
     * @param tableName name of the table
     * @return SemanticTable object
     */
    private SemanticTable createFieldVerboseSmryTable(String tableName) {
        // The column order matters. createMapping links the expression's outputs by index into the
        // filter's PROFILE_VERSION_KEY, PROFILE_RUN_KEY, FUNCTION_KEY, FIELD_VALUE and
        // FREQUENCY_COUNT ports, in that order.
        SemanticTable sourceTable = new SemanticTableImpl(tableName);

        // keys
        sourceTable.addColumn("PROFILE_VERSION_KEY", ODBC.numericDT, 19, 0);
        sourceTable.addColumn("PROFILE_RUN_KEY", ODBC.numericDT, 19, 0);
        sourceTable.addColumn("FUNCTION_KEY", ODBC.numericDT, 19, 0);

        // data
        if ("MSSqlServer".equals(dbType)) {
            sourceTable.addColumn("FIELD_VALUE", ODBC.nvarcharDT, 255, 0);
        } else {
            sourceTable.addColumn("FIELD_VALUE", ODBC.varcharDT, 255, 0);
        }
        // Fifth position, which lines up with the filter's FREQUENCY_COUNT_@@@ port.
        sourceTable.addColumn("FREQUENCY_COUNT", ODBC.numericDT, 10, 0);
        return sourceTable;
    }

    /**
     * This method generates the source table for summary mapping.
     *
     * @param tableName name of the table
     * @return SemanticTable object
     */
    private SemanticTable createDomInfResSmryTable(String tableName) {
        // Same five-column layout as the DVC table. DOMAIN_VALUE and SATISFIED_COUNT sit in the
        // positions that feed the filter's FIELD_VALUE_@@@ and FREQUENCY_COUNT_@@@ ports.
        SemanticTable sourceTable = new SemanticTableImpl(tableName);

        // keys
        sourceTable.addColumn("PROFILE_VERSION_KEY", ODBC.numericDT, 19, 0);
        sourceTable.addColumn("PROFILE_RUN_KEY", ODBC.numericDT, 19, 0);
        sourceTable.addColumn("FUNCTION_KEY", ODBC.numericDT, 19, 0);

        // data
        if ("MSSqlServer".equals(dbType)) {
            sourceTable.addColumn("DOMAIN_VALUE", ODBC.nvarcharDT, 255, 0);
        } else {
            sourceTable.addColumn("DOMAIN_VALUE", ODBC.varcharDT, 255, 0);
        }
        // Fifth position, so it is exported in the FREQUENCY column.
        sourceTable.addColumn("SATISFIED_COUNT", ODBC.numericDT, 19, 0);
        return sourceTable;
    }

    /**
     * This method generates verbose summary table for mapping.
     *
     * @param tableName name of the table
     * @return source table
     */
    private SemanticTable createVerboseFieldDtlResTable(String tableName) {
        // Single data column. The expression built from it therefore has one input and one output
        // port, which the assertion in createMapping checks.
        SemanticTable sourceTable = new SemanticTableImpl(tableName);

        // data
        if ("MSSqlServer".equals(dbType)) {
            sourceTable.addColumn("FIELD_VALUE", ODBC.nvarcharDT, 255, 0);
        } else {
            sourceTable.addColumn("FIELD_VALUE", ODBC.varcharDT, 255, 0);
        }

        return sourceTable;
    }

    /**
     * This method generates the target DSO for all types of export mapping.
     *
     * @param exportFilter drilldown filter
     * @param file file associated with the export
     * @param processedColumns column count
     * @return target DSO
     */
    private SemanticCharacterDelimitedFlatByteGenerateDSO generateTargetDSO(Object exportFilter,
            File file, StringBuilder processedColumns) {
        SemanticCharacterDelimitedFlatByteDefinition fileDefinition =
                createSemanticTargetFileDefn(exportFilter, processedColumns);
        // The directory is everything up to and including the last separator.
        // "/tmp/out/export.csv" gives "/tmp/out/". A bare "export.csv" has lastIndexOf -1, which
        // gives an empty string.
        String path = file.getPath().substring(0, file.getPath().lastIndexOf(File.separator) + 1);

        if (path.equals("")) {
            // An empty directory is replaced by the current directory.
            path = ".";
        }

        SemanticCharacterDelimitedFlatByteGenerateDSO targetDSO =
                new SemanticCharacterDelimitedFlatByteGenerateDSOImpl("FF_DSO", fileDefinition,
                        path, file.getName());
        if (includeHeader) {
            targetDSO.setHeaderMode(HeaderModeKind.headerFromTxFields);
        }
        // Lets the write create missing directories in the path.
        targetDSO.setDirectoryCreationAllowed(true);
        return targetDSO;

    }

    /**
     * This method creates the target file definition with appropriate FlatByte properties.
     *
     * @param exportFilter summary filter
     * @param processedColumns count of processed columns
     * @return target definition
     */
    private SemanticCharacterDelimitedFlatByteDefinition createSemanticTargetFileDefn(
            Object exportFilter, StringBuilder processedColumns) {
        // The definition uses a comma delimiter, double-quote quoting, "." as the decimal
        // separator and the instance code page.
        SemanticCharacterDelimitedFlatByteDefinition definition =
                new SemanticCharacterDelimitedFlatByteDefinitionImpl("Write");
        CharacterDelimitedRecordStrategy cdelimitedRecordStrategy =
                DatarecordIFactory.I_INSTANCE.createCharacterDelimitedRecordStrategy();
        cdelimitedRecordStrategy
                .setColumnDelimiterCharacters(",");
        definition.setRecordStrategy(cdelimitedRecordStrategy);
        // The default is written back to the field, not just used for this call.
        if (null == codePageId) {
            codePageId = CodePages.utf_8_codepage;
        }
        definition.setCodePageObject(codePageId);
        definition.setDefaultDecimalSeparator(".");
        definition.setQuotationMarks("\"");
        // Summary file layout: first the value column named after columnName, then FREQUENCY.
        // columnName must already hold the current filter's first column name.
        if (exportFilter instanceof ResultsSummaryDetailFilter) {
            definition.addColumn(columnName, FlatFileTypeSystem.stringDT, 255, 0);
            definition.addColumn(frequencyName, FlatFileTypeSystem.intDT, 19, 0);
            processedColumns.append(2);
        } else if (exportFilter instanceof AbstractResultsDrilldownFilter) {
            // The record comes from the concrete filter type. Any drilldown filter that is neither
            // live nor join is cast to the staged type.
            ProfileableRecord record = null;
            if (exportFilter instanceof LiveResultsDrilldownFilter) {
                record =
                        ((LiveResultsDrilldownFilter) exportFilter).getProfileableRecord();
            } else if (exportFilter instanceof JoinResultsDrilldownFilter) {
                record =
                        ((JoinResultsDrilldownFilter) exportFilter).getProfileableRecord();
            } else {
                record =
                        ((StagedResultsDrilldownFilter) exportFilter).getProfileableRecord();
            }
            List<ProfileableField> fields =
                    record.getProfileableFields();
            Map<ProfileableField, StructuralFeature> fieldToElementMap =
                    MappingGenUtil.buildProfileableFieldToDataAccessElementMap(record);
            int drillDownColumnsCount = 0;
            // Only the first filter row's column names are collected. A null or empty row list
            // leaves this empty, so no extra fields become verbose.
            List<String> drilldownColumnNames = new ArrayList<String>(1);
            if (null != ((AbstractResultsDrilldownFilter) exportFilter)
                    .getFilterValue().getFilterRows()
                            && !((AbstractResultsDrilldownFilter) exportFilter)
                            .getFilterValue().getFilterRows().isEmpty()) {
                for (FilterColumnValue colValue : ((AbstractResultsDrilldownFilter) exportFilter)
                        .getFilterValue().getFilterRows().get(0).getColValues()) {
                    drilldownColumnNames.add(colValue.getName());
                }
            }
                // Staged layout: one string column of 255 characters per field name, in fieldNames
                // order. This order matches the unpivoter outputs FIELD_VALUE_out1 to
                // FIELD_VALUE_outN.
                if (exportFilter instanceof StagedResultsDrilldownFilter) {
                    for (int i = 0; i < fieldNames.size(); i++) {
                        definition.addColumn(fieldNames.get(i), FlatFileTypeSystem.stringDT, 255, 0);
                    }
                    processedColumns.append(fieldNames.size());
                } else {
                    // Every field that is verbose after this loop becomes a column, whether it was
                    // verbose already or was marked here from the filter. Each column is named
                    // after the field's data access element. For example, three fields with one
                    // already verbose and one named in the filter give a count of 2.
                    for (ProfileableField field : fields) {
                        if (drilldownColumnNames.contains(field.getName())) {
                            field.setVerbose(true);
                        }
                        if (field.isVerbose()) {
                            drillDownColumnsCount++;
                            StructuralFeature element = fieldToElementMap.get(field);
                            definition.addColumn(
                                    element.getName(), FlatFileTypeSystem.stringDT,
                                    MappingGenUtil.getStringLengthForData(element), 0);
                        }
                    }
                    processedColumns.append(drillDownColumnsCount);
                }

        }
        return definition;

    }

    /**
     * This method is used to construct the mapping.
     *
     * @param sourceDso source DSO
     * @param targetDso target DSO
     * @param filter drilldown filter
     * @return the generated Mapping
     * @throws Exception any exception
     */
    @SuppressWarnings("unchecked")
    private Mapping createMapping(SemanticDataSourceOperation sourceDso,
            SemanticCharacterDelimitedFlatByteGenerateDSO targetDso, Object filter,
            VerboseInternalFilter internalFilter) throws Exception {
        // Any filter that is not a drilldown filter is cast to the summary type.
        AbstractResultsDrilldownFilter drilldownFilter = null;
        ResultsSummaryDetailFilter summaryFilter = null;
        if (filter instanceof AbstractResultsDrilldownFilter) {
            drilldownFilter = (AbstractResultsDrilldownFilter) filter;
        } else {
            summaryFilter = (ResultsSummaryDetailFilter) filter;
        }

        // Source -> expression -> (unpivoter for staged drilldown) -> filter -> flat file target
        log.info(IdpMsg.MAPPING_GENERATION_FOR_PROFILE_EXPORT.getInfaMessage()
                .getMessageWithCode());
        String mappingName =
                MAPPING_NAME + "_" + System.nanoTime();
        SemanticMapping mapping = new SemanticMappingImpl(mappingName);
        // Collects the handler configurations for the source, the unpivoter and the target as each
        // is built.
        RuntimeCharacteristic rtCharacteristic =
                (RuntimeCharacteristic) RuntimeCharacteristic.ICLASS.create();
        mapping.getCharacteristics().add(rtCharacteristic);

        try {
            // Add source
            SourceTxHandlerConfig readConfig = SourceIFactory.I_INSTANCE.createSourceTxHandlerConfig();
            SemanticSourceTx sourceTx =
                    new SemanticSourceTxImpl("SOURCE_TX");
            // Both callers in this class pass a relational read DSO, so the relational reader
            // adapter is the one selected here.
            if (sourceDso.getAdaptee() instanceof ReadRelationalDataSourceOperation) {
                sourceTx.setDso((ReadRelationalDataSourceOperation) sourceDso.getAdaptee());
                readConfig.setSelectedAdapter(CanonicalRelational.relationalReaderDataAdapter);
            } else if (sourceDso.getAdaptee() instanceof FlatByteParseDataSourceOperation) {
                sourceTx.setDso((FlatByteParseDataSourceOperation) sourceDso.getAdaptee());

                readConfig.setSelectedAdapter(FlatFile.flatFileParseDataAdapter);
            }
            // The DSO's first owned capability type is its record type. The single REL_FIELD
            // carries the whole record into the mapping.
            ComplexType sourceDsoType = (ComplexType) sourceDso.getOwnedCapabilityTypes().get(0);
            SemanticSourceTxField sourceField = new SemanticSourceTxFieldImpl(
                    "REL_FIELD", sourceDsoType, 0, 0);

            sourceTx.addField(sourceField);

            SemanticInstance srcInst = mapping.addTransformation(sourceTx);

            readConfig.setTxInstance(srcInst);

            rtCharacteristic.getHandlers().add(readConfig);

            // The first loop adds one input port per source column. The second adds one string
            // output port per column. A five-column summary table gives inputs at indexes 0 to 4
            // and outputs at 5 to 9; the one-column staged table gives input 0 and output 1.
            SemanticExpressionTxImpl impl =
                    new SemanticExpressionTxImpl("EXPRESSION_TX");
            for (StructuralFeature feature : sourceDsoType.getFeatures()) {
                SemanticExpressionField exprInField = new SemanticExpressionFieldImpl(
                        feature.getName(), feature.getType(), feature.getPrecision(),
                        feature.getScale(), true, false);

                ((SemanticExpressionTx) impl).addField(exprInField);

            }
            String fieldExpr;
            for (StructuralFeature feature : sourceDsoType.getFeatures()) {
                // modify the out ports of Expression TX for DVC table to
                // translate '*#^@!$$&*%`ORA_EMPTY~`*$%#~' to ''
                if ("FIELD_VALUE".equals(feature.getName()) && "Oracle".equals(dbType)) {
                    fieldExpr = getExportExprForES(feature.getName());
                } else {
                    fieldExpr = feature.getName();
                }

                // Every output is a string, so numeric key columns reach the filter as strings,
                // with a length derived from the feature.
                int precision = MappingGenUtil.getStringLengthForData(feature);

                // Update out ports
                SemanticExpressionField exprOutField =
                        new SemanticExpressionFieldImpl(feature.getName(), Platform.stringDT,
                                precision, 0, false, true);
                exprOutField.setExpression(fieldExpr);
                ((SemanticExpressionTx) impl).addField(exprOutField, true);
            }
            SemanticInstance expressionInst = mapping.addTransformation((SemanticTransformation) impl);
            // Links the whole source record at column 0 to the expression's first input.
            mapping.linkTxByColIdx(srcInst, 0, expressionInst, 0, false);

            SemanticFilterTx filterTx = null;
            SemanticInstance filterInst = null;
            // The callers in this class pass only summary or staged filters, so a non-null
            // drilldownFilter here is staged.
            if (null != drilldownFilter) {
                if (drilldownFilter instanceof StagedResultsDrilldownFilter) {
                    // The unpivoter scopes over all input. It has a single FIELD_VALUE input and
                    // one output per exported field.
                    SemanticGenericTx unPivoterTx =
                            new SemanticGenericTxImpl("UNPIVOTER_TX", true);
                    SemanticInstance unPivoterInstance = mapping.addTransformation(unPivoterTx);
                    unPivoterTx.setScope(TransformationScope.allInput);
                    SemanticGenericInterface inGroup =
                            unPivoterTx.addGenericInterface("InputGroup", true, false);
                    SemanticGenericInterface outGroup =
                            unPivoterTx.addGenericInterface("OutputGroup", false, true);

                    // The generic handler must be registered in the runtime characteristic
                    // alongside the source and target configurations.
                    GenericTxHandlerConfig genericTxConfig =
                            SemanticGenericHelper.createCTxHandlerConfig(unPivoterInstance,
                                    "pmdpunpivoter", "dpunpivoter", null);
                    rtCharacteristic.getHandlers().add(genericTxConfig);
                    SemanticGenericField fieldValue = inGroup.addField("FIELD_VALUE",
                            Platform.stringDT, 255, 0, true, false);

                    // Output names are 1-based. Three field names give FIELD_VALUE_out1,
                    // FIELD_VALUE_out2 and FIELD_VALUE_out3.
                    for (int i = 1; i <= fieldNames.size(); i++) {
                        outGroup.addField(
                                "FIELD_VALUE_out" + i, Platform.stringDT,
                                255, 0, false, true);
                    }

                    // With one source column, index 1 is the expression's only output port, which
                    // feeds the unpivoter's FIELD_VALUE input.
                    assert expressionInst.getAllSemanticFields().size() == 2;
                    mapping.createAndLinkPorts(expressionInst,
                            (SemanticTransformationField) expressionInst.getAllSemanticFields().get(1),
                            null, unPivoterInstance, fieldValue, null, false);

                    // The filter is built before linking because the links target its data ports,
                    // which are named after each field's data access element.
                    filterTx = createSemanticFilterTx(drilldownFilter, internalFilter);
                    filterInst = mapping.addTransformation(filterTx);

                    Map<ProfileableField, StructuralFeature> fieldToElementMap =
                            MappingGenUtil
                            .buildProfileableFieldToDataAccessElementMap(drilldownFilter
                                    .getProfileableRecord());

                    // Output i+1 goes to the port of the i-th field name's element. For fieldNames
                    // ["CITY", "ZIP"], FIELD_VALUE_out1 feeds CITY's element port and
                    // FIELD_VALUE_out2 feeds ZIP's.
                    for (int i = 0; i < fieldNames.size(); i++) {
                        ProfileableField field = MappingGenUtil.getProfileableField(
                                drilldownFilter.getProfileableRecord(), fieldNames.get(i));

                        mapping.createAndLinkPorts(
                                unPivoterInstance,
                                ((SemanticTransformationDataInterface) unPivoterInstance
                                .getSemanticTransformation()
                                .getAllSemanticTransformationDataInterfaces().get(1))
                                .getSemanticField("FIELD_VALUE_out" + (i + 1)),
                                null, filterInst, filterTx.getSemanticField(fieldToElementMap.get(
                                        field).getName()), null, false);
                    }

                }
            } else {
                // The expression's outputs start at index features.size(), 5 for both summary
                // tables, and are linked from filter port 0 onward, so their order must match the
                // filter's key, value and count ports.
                filterTx = createSemanticFilterTx(summaryFilter, internalFilter);
                filterInst = mapping.addTransformation(filterTx);
                mapping.linkTxByColIdx(expressionInst, sourceDsoType.getFeatures().size(),
                        filterInst, 0);
            }

            // Add target
            SemanticTargetTx tgtTx = new SemanticTargetTxImpl("TARGET_TX");
            // The target takes the whole flat-file record type as a single FF_FIELD.
            tgtTx.setDso((FlatByteGenerateDataSourceOperation) targetDso.getAdaptee());
            ComplexType tgtType = (ComplexType) targetDso.getOwnedCapabilityTypes().get(0);
            SemanticTargetTxField targetField =
                    new SemanticTargetTxFieldImpl(
                            "FF_FIELD", tgtType, 0, 0);
            tgtTx.addField(targetField);
            SemanticInstance wrtInst = mapping.addTransformation(tgtTx);
            // Writes through the flat-file generate adapter. Rejected rows go to exportReject.txt
            // in the profiling log directory.
            TargetTxHandlerConfig writeConfig = TargetIFactory.I_INSTANCE.createTargetTxHandlerConfig();

            writeConfig.setTxInstance(wrtInst);
            writeConfig.setSelectedAdapter(FlatFile.flatFileGenerateDataAdapter);
            writeConfig.setRejectDirectory(ProfilingLogger.getLogDirectory());
            writeConfig.setRejectFile("exportReject.txt");

            rtCharacteristic.getHandlers().add(writeConfig);

            // For a summary, filter port 3 (FIELD_VALUE_@@@) and port 4 feed file columns 0 and 1.
            // For a staged drilldown, ports 0 to 4 are the key ports, so port 5 is the first
            // exported field.
            if (null != summaryFilter) {
                mapping.linkTxByColIdx(filterInst, 3, wrtInst, 0, false);
            } else {
                mapping.linkTxByColIdx(filterInst, 5, wrtInst, 0,
                        false);
            }
        } catch (Exception ex) {
            log.error(ex);
            // The original exception is rethrown after logging; the public entry points wrap it.
            throw ex;
        }
        log.info(IdpMsg.MAPPING_GENERATION_COMPLETED.getInfaMessage().getMessageWithCode());
        // The semantic wrapper is discarded, and the underlying Mapping is returned.
        return (Mapping) mapping.getAdaptee();
    }

    /**
     * This method creates the filter transformation.
     *
     * @param exportFilter drilldown filter
     * @return SemanticFilterTx object
     */
    private SemanticFilterTx createSemanticFilterTx(Object exportFilter,
            VerboseInternalFilter internalFilter) {
        SemanticFilterTx filterTx =
                new SemanticFilterTxImpl("FILTER_TX");
        // Remains empty when neither block below applies, and is logged that way.
        String filterCondition = "";
        AbstractResultsDrilldownFilter drilldownFilter = null;
        ResultsSummaryDetailFilter summaryFilter = null;
        ProfileResultsIdentifier resultsIdentifier = null;

        // Among drilldown filters, only staged ones supply a results identifier here. Live and
        // join filters get no key ports.
        if (exportFilter instanceof AbstractResultsDrilldownFilter) {
            drilldownFilter = (AbstractResultsDrilldownFilter)exportFilter;
                    if (drilldownFilter instanceof StagedResultsDrilldownFilter) {
                        resultsIdentifier = ((StagedResultsDrilldownFilter)drilldownFilter)
                                .getProfileResultsIdentifier();
                    }
        } else {
            summaryFilter = (ResultsSummaryDetailFilter)exportFilter;
            resultsIdentifier = summaryFilter.getProfileResultsIdentifier();
        }
        // Adds five ports and a key condition. Version 7, run 3 and function 12 give
        // "PROFILE_VERSION_KEY_@@@ = 7 AND PROFILE_RUN_KEY_@@@ = 3 AND FUNCTION_KEY_@@@ = 12". For
        // a staged filter the condition is replaced below, but the five ports still fill indexes 0
        // to 4.
        if (null != resultsIdentifier) {
            SemanticFilterField profileVersionKey =
                    new SemanticFilterFieldImpl(
                            "PROFILE_VERSION_KEY_@@@",
                            Platform.integerDT,
                            19, 0);
            filterTx.addField(profileVersionKey);
            SemanticFilterField profileRunKey =
                    new SemanticFilterFieldImpl(
                            "PROFILE_RUN_KEY_@@@",
                            Platform.integerDT,
                            19, 0);
            filterTx.addField(profileRunKey);
            SemanticFilterField functionKey =
                    new SemanticFilterFieldImpl(
                            "FUNCTION_KEY_@@@",
                            Platform.integerDT,
                            19, 0);
            filterTx.addField(functionKey);

            SemanticFilterField fieldValue =
                    new SemanticFilterFieldImpl("FIELD_VALUE_@@@",
                            Platform.stringDT, 255, 0);
            filterTx.addField(fieldValue);

            SemanticFilterField frequencyValue = new SemanticFilterFieldImpl(
                    "FREQUENCY_COUNT_@@@", Platform.integerDT, 19, 0);
            filterTx.addField(frequencyValue);

            filterCondition =
                    "PROFILE_VERSION_KEY_@@@ = "
                    + resultsIdentifier.getProfileVersionKey()
                            + " AND "
                    + "PROFILE_RUN_KEY_@@@"
                            + " = "
                            + resultsIdentifier.getProfileRunKey()
                            + " AND "
                    + "FUNCTION_KEY_@@@"
                            + " = "
                            + resultsIdentifier.getProfileFunctionKey();

            filterTx.setFilterCondition(filterCondition);
        }

        // Non-live drilldown: add the exported fields and the drilldown filter condition
        if ((null != drilldownFilter) && !(drilldownFilter instanceof LiveResultsDrilldownFilter)) {
            Map<ProfileableField, StructuralFeature> fieldToElementMap =
                    MappingGenUtil.buildProfileableFieldToDataAccessElementMap(drilldownFilter
                            .getProfileableRecord());
            // One port per exported field, typed like its data access element. These follow the
            // five key ports, so the first starts at index 5.
            for (int i = 0; i < fieldNames.size(); i++) {

                ProfileableField field = MappingGenUtil.getProfileableField(
                        drilldownFilter.getProfileableRecord(), fieldNames.get(i));
                StructuralFeature feature = fieldToElementMap.get(field);
                SemanticFilterField filterFieldValue = new SemanticFilterFieldImpl(
                        feature.getName(), feature.getType(), feature.getPrecision(),
                        feature.getScale());
                filterTx.addField(filterFieldValue);

            }
            // The condition is built on the element of the first column in the first filter row.
            // That row must exist, or this throws.
            String colName =
                    ((StagedResultsDrilldownFilter) drilldownFilter).getFilterValue()
                            .getFilterRows().get(0).getColValues().get(0).getName();
            ProfileableField field =
                    MappingGenUtil.getProfileableField(
                            drilldownFilter.getProfileableRecord(), colName);
            StructuralFeature feature = fieldToElementMap.get(field);
            filterCondition = MappingGenUtil.getFilteringCondition(feature.getName(), drilldownFilter, false, internalFilter);
            // When the record holds exactly one drilldown filter, MappingGenUtil appends the
            // iterative drilldown condition for that record to the base condition.
            if (drilldownFilter.getProfileableRecord().getDrilldownFilters().size() == 1) {
                filterCondition = MappingGenUtil.appendIterativeDrilldownFilterCondition(
                        filterCondition, drilldownFilter.getProfileableRecord());
            }
            filterTx.setFilterCondition(filterCondition);
        }
        // Logs the condition actually set: the key condition for a summary, the drilldown
        // condition for a staged filter.
        log.info(IdpMsg.FILTER_CONDITION.getInfaMessage().getMessageWithCode()
                + filterCondition);
        return filterTx;

    }

    /**
     * This method constructs the expression where the Empty String value ES is to be
     * replaced by an empty string.
     *
     * @param FieldName incoming field name
     * @return Field Name with expression that replaces ES with an empty string
     */
    private String getExportExprForES(String FieldName) {

        // Builds IIF(name = sentinel, '', name), which turns the quoted sentinel literal into an
        // empty string and passes any other value unchanged. createMapping uses it only for
        // Oracle's FIELD_VALUE output port.
        StringBuilder EmptyStringExpr = new StringBuilder();
        EmptyStringExpr.append("IIF(").append(FieldName).append(" = ")
        .append("'*#^@!$$&*%`ORA_EMPTY~`*$%#~'")
        .append(",''")
        .append(",").append(FieldName)
        .append(")");
        return EmptyStringExpr.toString();
    }

}
