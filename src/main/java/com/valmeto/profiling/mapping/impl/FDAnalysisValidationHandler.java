/*
 * Builds a profiling mapping that measures how well the dependent field of a record is determined
 * by its determinant fields, and wires the results into summary and verbose targets.
 * generateMapping picks a source: either a plain read, or an SQL override that already groups rows
 * and counts each distinct value combination. It then chains a dimension-update step, frequency
 * counting when SQL did not do it, null flagging, and an aggregator grouped by the keys and the
 * determinant fields. From that aggregator two branches split: one aggregates again per function
 * key for the summary targets, and the other keeps only violating groups, numbers them and pivots
 * them into the verbose data target. The selected field set and the field-to-element map are
 * filled at the start of generateMapping and read by every builder afterward, so the builders only
 * work after that setup.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.datasourceoperation.ReadCapability;
import com.valmeto.metadata.common.datasourceoperation.util.impl.DSOUtilsImpl;
import com.valmeto.metadata.common.dsoconfig.DSORuntimeConfig;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.profile.FunctionalDependencyFunction;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.RecordFunction;
import com.valmeto.metadata.profile.VerbosePolicy;
import com.valmeto.metadata.relational.connectinfo.QuoteCharEnum;
import com.valmeto.metadata.relational.connectinfo.SQLServerNativeConnectInfo;
import com.valmeto.metadata.relational.datarecord.RelationalRecord;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.metadata.relational.dsoconfig.RelationalDSORuntimeConfig;
import com.valmeto.metadata.relational.dsoconfig.impl.RelationalDSORuntimeConfigImpl;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.grouping.FunctionGroup;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Transformation;
import com.valmeto.profiling.mapping.metadata.impl.GroupImpl;
import com.valmeto.profiling.mapping.metadata.impl.MappingImpl;
import com.valmeto.profiling.mapping.metadata.impl.PortImpl;
import com.valmeto.profiling.mapping.metadata.impl.TransformationImpl;
import com.valmeto.profiling.mapping.source.SQLQueryField;
import com.valmeto.profiling.mapping.source.SourceCreatorSingleton;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;
import com.valmeto.profiling.mapping.utils.PropertiesReader;
import com.valmeto.profiling.mapping.utils.TargetUtil;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.ReservedWordsReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the mapping that validates a functional dependency between the
 * determinant fields and the dependent field of a record.
 */
public class FDAnalysisValidationHandler {
    /**
     * Mapping that every builder registers its transformations in; each call to generateMapping
     * appends another full set of transformations.
     */
    private final MappingImpl mapping;
    /**
     * Context of the first candidate-key analysis entry. Its function definition is used both as a
     * RecordFunction and as a FunctionalDependencyFunction, and its record and function key names
     * label the key ports carried through the pipeline.
     */
    private final FieldRecordFunctionContext funcCtxt;
    private final FunctionMappingMetadata functionMappingMetadata;
    /**
     * The same object as funcCtxt's function definition, held already cast. Its selected fields
     * are the determinant, and its dependent fields hold the field being tested.
     */
    private final FunctionalDependencyFunction functionalDependency;
    private final FunctionGroup functionGroup;
    /**
     * Maps each profiled field to its data access element, whose name is the port name used
     * throughout. It is filled in generateMapping, so it is null before that call.
     */
    private Map<ProfileableField, StructuralFeature> fieldToElementMap;
    /**
     * Determinant fields followed by dependent fields, in insertion order and without duplicates.
     * This order drives the source ports and, on the SQL path, the SELECT, GROUP BY and ORDER BY
     * lists.
     */
    private final Set<ProfileableField> selectedFields = new LinkedHashSet<ProfileableField>();
    private static final String ISNULL_DEPENDENT = "ISNULL_VALUE_@@@";
    private static final String ISNULL_DETERMINANT = "ISNULL_VALUE_DET_@@@";

    /**
     * Used only to record a CustomFlag1 value that cannot be parsed.
     */
    private static ProfilingLogger log = ProfilingLogger
            .getLogger(FDAnalysisValidationHandler.class);

    /**
     * Creates a handler for the first candidate-key analysis in the metadata; nothing is added to
     * the mapping until generateMapping is called.
     */
    public static FDAnalysisValidationHandler newInstance(final MappingImpl mapping,
            FunctionMappingMetadata functionMappingMetadata,
            final FunctionGroup functionGroup) {

        return new FDAnalysisValidationHandler(
                mapping, functionMappingMetadata, functionGroup);
    }

    /**
     * This class constructor is made private by design.
     */
    private FDAnalysisValidationHandler(final MappingImpl mapping,
            FunctionMappingMetadata functionMappingMetadata,
            final FunctionGroup functionGroup) {
        this.mapping = mapping;
        this.functionMappingMetadata = functionMappingMetadata;
        // Only the first entry is used; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        this.funcCtxt = ((functionMappingMetadata.getCandidateKeyAnalysisList().get(0)));
        // The cast throws ClassCastException unless the definition is a functional dependency
        // function.
        this.functionalDependency = (FunctionalDependencyFunction) funcCtxt.getFunctionDefinition();
        this.functionGroup = functionGroup;
    }

    /**
     * Builds the whole pipeline. The order of calls matters because each builder takes the group
     * produced by the one before it. The group index follows the order in which groups were
     * created: 1 is the output group of the custom transformations that own separate input and
     * output groups, and 0 is the single input-output group of the others.
     */
    public void generateMapping() {
        boolean isSQL = false;
        ProfileableRecord profileableRecord = ((RecordFunction)funcCtxt.getFunctionDefinition()).getProfileRecord();
        // Determinant fields go in first so they lead the column order. A field that is also
        // listed as a dependent is kept once by the LinkedHashSet.
        selectedFields.addAll(((RecordFunction)funcCtxt.getFunctionDefinition()).getSelectedFields());
        selectedFields.addAll(((FunctionalDependencyFunction)funcCtxt.getFunctionDefinition()).getDependentFields());
        // Must be built before any builder runs, because each builder looks up port names through
        // it.
        fieldToElementMap = MappingGenUtil.buildProfileableFieldToDataAccessElementMap(profileableRecord);
        //For relational sources without a query, group in the database through an SQL override
        DataSourceOperation dso = ProfileCommonUtility.getDSO(profileableRecord);
        // The SQL override is only tried for relational read operations on a table that is neither
        // a query table nor multi-instance. Every other source reads raw rows and counts
        // frequencies inside the mapping.
        if(null != dso
            && dso instanceof ReadRelationalDataSourceOperation
            && !ProfileCommonUtility.isRelationalQueryTable(dso)
            && !ProfileCommonUtility.isMultiInstanceDSO(dso)){
            // Starts on; the checks below can only switch it off.
            isSQL = true;
            //custom flag1 enables SQL Override for SqlServer
            for(DSORuntimeConfig config : dso.getDefaultConfigs()){
                if(config instanceof RelationalDSORuntimeConfigImpl){
                    RelationalDSORuntimeConfigImpl relConfig = ((RelationalDSORuntimeConfigImpl)config);
                    if(relConfig.getConnectInfo() instanceof SQLServerNativeConnectInfo
                            && !enableSQLServerOptimization()){
                        isSQL = false;
                    }
                }
            }
            //No SQL override for ODBC connections when any selected field is a string
            if(ProfileCommonUtility.isODBCConnection(dso)){
                // On ODBC connections, any string-typed selected field sends the build down the
                // mapping path. The loop stops at the first string field it finds.
                for(ProfileableField field : selectedFields){
                    StructuralFeature sf = fieldToElementMap.get(field);
                    if(sf.getType() == Platform.stringDT){
                        isSQL = false;
                        break;
                    }
                }
            }
        }
        // On the SQL path each source row is already one distinct value combination, with
        // VALUE_FREQ_@@@ holding its row count. On the other path each source row is a raw record.
        Transformation srcTx = null;
        if (!isSQL) {
            srcTx = createSource();
        }else{
            srcTx = createSourceWithSQL();
        }
        // Its output group (index 1) carries the four integer key ports that every later step
        // links or groups by.
        Transformation dimupdateTx = createDimUpdate((GroupImpl)srcTx.getGroups().get(0));
        Transformation nullExprTx;
        // Without SQL grouping, the value frequency step supplies the distinct combinations and
        // VALUE_FREQ_@@@. With SQL, the dimension-update output already has that port, so the step
        // is skipped.
        if (!isSQL) {
            Transformation vfTx = createValueFrequency((GroupImpl)dimupdateTx.getGroups().get(1));
            nullExprTx = createNullCountExpr((GroupImpl)vfTx.getGroups().get(1));
        } else {
            nullExprTx = createNullCountExpr((GroupImpl)dimupdateTx.getGroups().get(1));
        }
        // t_DP_Agg_2 yields one row per determinant value combination and feeds both branches
        // below.
        Transformation aggTx2 = createAggregate2((GroupImpl)nullExprTx.getGroups().get(0));
        // Summary branch: aggregate per function key, add column-name literals, then add row
        // numbers and constants, and write to the two summary targets.
        Transformation aggTx3 = createAggregate3((GroupImpl)aggTx2.getGroups().get(0));
        Transformation exprTx = createExpression((GroupImpl)aggTx3.getGroups().get(0));
        Transformation exprTx1 = createExpression2((GroupImpl)exprTx.getGroups().get(0));
        createFuncResSmry((GroupImpl)exprTx1.getGroups().get(0));
        createFdaResSmry((GroupImpl)exprTx1.getGroups().get(0));
        Transformation pivoterTx = createPivoter((GroupImpl)exprTx1.getGroups().get(0));
        createFuncResFields((GroupImpl)pivoterTx.getGroups().get(1));  // getGroups().get(1) is output group.
        // Verbose branch: keep groups with more than one dependent value or a null determinant,
        // then label and number them, pivot their numbered column name and value pairs, and write
        // them to the verbose data target.
        Transformation filterTx = createFilter((GroupImpl)aggTx2.getGroups().get(0));
        Transformation exprTx3 = createExpression((GroupImpl)filterTx.getGroups().get(0));
        Transformation exprTx2 = createExpression2((GroupImpl)exprTx3.getGroups().get(0));

        Transformation pivoterTx2 = createPivoter((GroupImpl)exprTx2.getGroups().get(0));
        createRecordVerboseSmryDataTarget((GroupImpl)pivoterTx2.getGroups().get(1)); // getGroups().get(1) is output group.
    }

    /**
     * Reads the record through the configured source creator, with one port per selected field; no
     * grouping happens here.
     */
    private Transformation createSource() {
        // Construct the SrcX transformation and it's output group.
        ProfileableRecord profileableRecord = ((RecordFunction)funcCtxt.getFunctionDefinition()).getProfileRecord();

        // The selected set is passed as a new list in set order.
        return SourceCreatorSingleton.getInstance().getSourceCreator().createSource(profileableRecord, fieldToElementMap,
                new ArrayList<ProfileableField>(selectedFields), mapping, false);
    }

    /**
     * Builds a source whose SQL override groups the table by every selected field and counts each
     * combination. For determinant A and dependent B whose element names are a and b, with no
     * quoting applied, the query reads SELECT A AS "a", B AS "b", COUNT(*) AS "VALUE_FREQ_@@@"
     * FROM S.T GROUP BY A, B ORDER BY 1, 2. Each result row is one distinct (A, B) pair with its
     * row count.
     */
    private Transformation createSourceWithSQL(){
        ProfileableRecord profileableRecord = ((RecordFunction)funcCtxt.getFunctionDefinition()).getProfileRecord();

        RelationalRecord record = null;
        ReadRelationalDataSourceOperation readDSO = (ReadRelationalDataSourceOperation) ProfileCommonUtility.getDSO(profileableRecord);
        // Only the first table definition is used.
        record = (RelationalRecord) readDSO.getTableDefinitions().get(0); // There will be one table only.
        if(record == null) {
            record = (RelationalRecord) readDSO.getTableDefinitions().get(0); // There will be one table only.
        }
        // connectionDetails
        ConnectInfo srcConnectInfo = null;
        // Connection details come from the read signature's default config. When that config is
        // not relational, srcConnectInfo stays null and the quoting and reserved-word lookups
        // below receive null.
        ReadCapability readCapability = (ReadCapability)DSOUtilsImpl.getInstance().getReadSignature(readDSO);
        if(readCapability.getDefaultConfig() instanceof RelationalDSORuntimeConfig){
            RelationalDSORuntimeConfig runtimeConfig = (RelationalDSORuntimeConfig)readCapability.getDefaultConfig();
            srcConnectInfo = runtimeConfig.getConnectInfo();
        }
        String schemaName = "";
        // The schema prefix prefers the logical schema's physical name and otherwise uses the
        // record's owner name.
        if(record.getLogicalSchema()!=null){
            schemaName =  record.getLogicalSchema().getPhysicalName();

        }else{
            schemaName =  record.getOwnerName();
            record.setLogicalSchema(null);
        }
        boolean isQuoteEnabled = false;
        QuoteCharEnum quoteCharEnum = ProfileCommonUtility.getQuoteCharEnum(srcConnectInfo);
        boolean isMixedCaseEnabled = ProfileCommonUtility.isMixedCaseEnabled(srcConnectInfo);


        // Quoting is turned on when the connection defines a quote character or enables mixed-case
        // names.
        if(null != quoteCharEnum || isMixedCaseEnabled){
            isQuoteEnabled = true;
        }
        String tableName = "";


		List<String> dbSpecificReservedWords = null;
		HashMap<String, List<String>> reservedWordsMap = ReservedWordsReader.getInstance().fetchReservedWords();
		// Reserved words are fetched per connection type and passed to getQuotedName with each
		// name. The list stays null when either the map or the connection info is missing.
		if(reservedWordsMap != null && srcConnectInfo !=null){
			dbSpecificReservedWords = reservedWordsMap.get(srcConnectInfo.getConnectionType());
		}

        schemaName = MappingGenUtil.getQuotedName(schemaName, quoteCharEnum, isQuoteEnabled,dbSpecificReservedWords);
        tableName = MappingGenUtil.getQuotedName(record.getPhysicalName(), quoteCharEnum, isQuoteEnabled,dbSpecificReservedWords);
        String qualifiedTableName = "";
        // An empty schema name leaves the table name unqualified.
        if(!schemaName.isEmpty()){
            qualifiedTableName = schemaName+"."+tableName;
        }else{
            qualifiedTableName = tableName;
        }
        StringBuilder selectClause = new StringBuilder();
        StringBuilder groupByClause = new StringBuilder();
        StringBuilder orderByClause = new StringBuilder();
        StructuralFeature element = null;
        List<SQLQueryField> queryFields = new ArrayList<>();
        selectClause.append("SELECT ");
        // Select-list positions counted from 1. They are written as ORDER BY ordinals, so the sort
        // follows the selected field order without repeating the quoted names.
        int index = 1;
        Iterator<ProfileableField> itr = selectedFields.iterator();
        while(itr.hasNext()){
            final ProfileableField field = itr.next();
            element = fieldToElementMap.get(field);
            // Each column is selected by the field's quoted name and aliased to the element name
            // in double quotes. This gives the source ports the same names that later builders
            // look up in fieldToElementMap.
            selectClause.append(MappingGenUtil.getQuotedName(field.getName(), quoteCharEnum, isQuoteEnabled, dbSpecificReservedWords)).append(" AS \"").append(element.getName()).append("\"");
            groupByClause.append(MappingGenUtil.getQuotedName(field.getName(), quoteCharEnum, isQuoteEnabled, dbSpecificReservedWords));
            // queryFields mirrors the select list in order, one entry per column, with the
            // element's type, precision and scale.
            queryFields.add(new SQLQueryField(element.getName(),(DataType) element.getType(), element.getPrecision(), element.getScale()));
            orderByClause.append(index);
            index++;
            if(itr.hasNext()){
                selectClause.append(", ");
                groupByClause.append(", ");
                orderByClause.append(", ");
            }else{
                selectClause.append(", ");
                selectClause.append("COUNT(*) ").append(" AS \"").append("VALUE_FREQ_@@@").append("\"");
                queryFields.add(new SQLQueryField("VALUE_FREQ_@@@",Platform.integerDT, 10, 0));
            }
        }
        String sqlQuery = selectClause.toString()
                +" FROM "
                +qualifiedTableName + " GROUP BY " + groupByClause.toString() + " ORDER BY " + orderByClause.toString();

        // The SQL text and queryFields go to the source creator together, with queryFields in the
        // same order as the select list.
        return SourceCreatorSingleton.getInstance().getSourceCreator().createSourceWithSqlOverride(functionGroup, profileableRecord, sqlQuery, queryFields, mapping);
    }

    /**
     * Adds the custom dimension-update step. It receives the selected fields, plus VALUE_FREQ_@@@
     * when the SQL source provides it. It outputs the same fields with their element type,
     * precision and scale, and adds integer ports for the profile version key, profile run key,
     * record key and function key, which later steps group by.
     */
    private Transformation createDimUpdate(final GroupImpl srcGroup) {
        Transformation dimupdateTx = new TransformationImpl(mapping,
                Transformation.Type.eCustomTransformation, "t_DP_DIMUPDATE");
        dimupdateTx.setProperty("MODULE_NAME@@@", "idpdimupdate");
        dimupdateTx.setProperty("FUNCTION_NAME@@@", "dimupdate");

        final Group dimupdateInputGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", dimupdateTx);
        final Group dimupdateOutputGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", dimupdateTx);

        //Since FD analysis can be done on only one field for now
        assert(functionalDependency.getDependentFields().size() ==1);

        for (ProfileableField field : selectedFields) {
            final StructuralFeature element = fieldToElementMap.get(field);
            mapping.createAndLink(srcGroup, dimupdateInputGroup, element.getName(), element.getName());
            dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, element.getName())
                .setIsInput(false).setIsOutput(true).setType((DataType) element.getType())
                .setPrecision(element.getPrecision()).setScale(element.getScale()).build());
        }
        dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup,
                "PROFILE_VERSION_KEY_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT)
                .setPrecision(10).setScale(0).build());
        dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup,
                "PROFILE_RUN_KEY_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT)
                .setPrecision(10).setScale(0).build());
        dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup,
                funcCtxt.getRecordKey()).setIsInput(false).setIsOutput(true).setType(Platform.integerDT)
                .setPrecision(10).setScale(0).build());
        dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup,
                funcCtxt.getFunctionKey()).setIsInput(false).setIsOutput(true).setType(Platform.integerDT)
                .setPrecision(10).setScale(0).build());
        // Only the SQL source has this port; on the other path the value frequency step adds it
        // later.
        if(srcGroup.getPort("VALUE_FREQ_@@@") != null){
            mapping.createAndLink(srcGroup, dimupdateInputGroup, "VALUE_FREQ_@@@", "VALUE_FREQ_@@@");
            dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup,
                    "VALUE_FREQ_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT)
                    .setPrecision(10).setScale(0).build());
        }


        mapping.addTransformation(dimupdateTx);

        final ConnectInfo tgtConnectInfo = functionMappingMetadata.getTargetConnectInfo();
        // Dimension-update properties are derived from the target connection and the function
        // group after the transformation is registered.
        MappingGenUtil.addDimensionUpdateProperties(dimupdateTx, tgtConnectInfo, functionGroup);

        return dimupdateTx;
    }

    private Transformation createExpression(final GroupImpl inputGroup) {
        Transformation exprTx = new TransformationImpl(mapping, Transformation.Type.eExpression, "t_DP_EXPRESSION");
        Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, exprTx);

        mapping.link(inputGroup, exprGroup); // Passthru for all of them

        for (ProfileableField field : functionalDependency.getSelectedFields()) {
            final StructuralFeature element = fieldToElementMap.get(field);

            // A date element named D gets a port D@ with the expression TO_CHAR(D), sized by
            // getStringLengthForData.
            if (MappingGenUtil.needsConversion(element) || element.getType() == Platform.dateDT) {
                exprGroup.addPort(new PortImpl.Builder(exprGroup, element.getName() + "@").setIsInput(false)
                        .setIsOutput(true).setType(Platform.stringDT)
                        .setPrecision(MappingGenUtil.getStringLengthForData(element))
                        .setScale(0).setPortExpression("TO_CHAR(" + element.getName() + ")").build());
            }

            // The suffix is the rule set's column index for the field, not its position in the
            // determinant list. Single quotes in the name are escaped so a quote inside the name
            // does not end the literal early.
            exprGroup.addPort(new PortImpl.Builder(exprGroup, "ColumnName@@@_"
                    + functionGroup.getRuleSetBuilder().getColumnIndex(field))
                    .setIsInput(false).setIsOutput(true)
                    .setType(Platform.stringDT).setPrecision(255).setScale(0)
                    .setPortExpression("'" +
                            MappingGenUtil.escapeSingleQuote(field.getName()) + "'")
                    .build());
        }

        mapping.addTransformation(exprTx);
        return exprTx;
    }

    /**
     * Adds the custom value frequency step used when SQL did no grouping. The four key ports go
     * into inputs suffixed _in0 and each selected field into <element>_in1_value. The output
     * declares the keys, each field with its original type, and VALUE_FREQ_@@@, and later steps
     * treat each output row as a distinct combination counted by VALUE_FREQ_@@@.
     */
    private Transformation createValueFrequency(final GroupImpl exprGroup) {
        final Transformation valFreqTx = new TransformationImpl(mapping,
                Transformation.Type.eCustomTransformation,
                "t_DP_VALFREQ_");
        valFreqTx.setProperty("MODULE_NAME@@@", "pmdpvalfreq");
        valFreqTx.setProperty("FUNCTION_NAME@@@", "dpvalfreq");
        // Sort memory comes from the ValueFrequencyMemSize property and defaults to "32" when it
        // is unset.
        valFreqTx.setProperty("NSORT_MEM_SIZE", PropertiesReader.getInstance().getProperty("ValueFrequencyMemSize", "32"));
        valFreqTx.setProperty("TEMP_DISKS", "$PMTempDir");
        valFreqTx.setProperty("SORT_HASHED_VALUES", "1");

        final Group inputGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", valFreqTx);
        final Group outputGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", valFreqTx);

        // Passthru the PROFILE_VERSION_KEY, PROFILE_RUN_KEY, RECORD_KEY & FUNCTION_KEY.
        mapping.createAndLink(exprGroup, inputGroup, "PROFILE_VERSION_KEY_@@@",
                "PROFILE_VERSION_KEY_@@@_in0");
        outputGroup.addPort(new PortImpl.Builder(outputGroup, "PROFILE_VERSION_KEY_@@@")
                .setIsOutput(true).setPrecision(10).setScale(0).setType(Platform.integerDT).build());

        mapping.createAndLink(exprGroup, inputGroup, "PROFILE_RUN_KEY_@@@",
                "PROFILE_RUN_KEY_@@@_in0");
        outputGroup.addPort(new PortImpl.Builder(outputGroup, "PROFILE_RUN_KEY_@@@")
                .setIsOutput(true).setPrecision(10).setScale(0).setType(Platform.integerDT).build());

        mapping.createAndLink(exprGroup, inputGroup, funcCtxt.getFunctionKey(), funcCtxt.getFunctionKey() +
                "_in0");
        outputGroup.addPort(new PortImpl.Builder(outputGroup, funcCtxt.getFunctionKey())
                .setIsOutput(true).setPrecision(10).setScale(0).setType(Platform.integerDT).build());

        mapping.createAndLink(exprGroup, inputGroup, funcCtxt.getRecordKey(), funcCtxt.getRecordKey() +
                "_in0");
        outputGroup.addPort(new PortImpl.Builder(outputGroup, funcCtxt.getRecordKey())
                .setIsOutput(true).setPrecision(10).setScale(0).setType(Platform.integerDT).build());

        // Map the value frequency parameters.
        for (ProfileableField field : selectedFields) {
            final StructuralFeature element = fieldToElementMap.get(field);
            // A converted <element>@ string port is preferred over the raw port when the input
            // group has one.
            if(exprGroup.getPort(element.getName() + "@") != null) {
                mapping.createAndLink(exprGroup, inputGroup, element.getName() + "@",
                        element.getName() + "_in1_value");
            } else {
                mapping.createAndLink(exprGroup, inputGroup, element.getName(),
                        element.getName() + "_in1_value");
            }

            outputGroup.addPort(new PortImpl.Builder(outputGroup, element.getName())
                    .setIsOutput(true).setPrecision(element.getPrecision()).setScale(element.getScale())
                    .setType((DataType) element.getType()).build());
        }
        outputGroup.addPort(new PortImpl.Builder(outputGroup,
                "VALUE_FREQ_@@@").setIsOutput(true)
                .setPrecision(10).setScale(0).setType(Platform.integerDT).build());

        mapping.addTransformation(valFreqTx);
        return valFreqTx;
    }

    /**
     * Passes through the keys, VALUE_FREQ_@@@ and every dependent and determinant field, and adds
     * weighted null flags. ISNULL_VALUE_@@@ is (ISNULL(dep1) OR ...) * VALUE_FREQ_@@@: a
     * combination seen 4 times with a null dependent yields 4, and any other combination yields 0.
     * ISNULL_VALUE_DET_@@@ does the same over the determinant fields. DistinctCount_@@@ copies
     * VALUE_FREQ_@@@ so the next aggregator can still sum frequencies after it redefines
     * VALUE_FREQ_@@@ as COUNT(*).
     */
    private Transformation createNullCountExpr(final GroupImpl inputGroup) {
        final Transformation exprTx = new TransformationImpl(mapping, Transformation.Type.eExpression, "t_DP_NullExpr_1");
        final GroupImpl exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, exprTx);
        mapping.createAndLink(inputGroup, exprGroup, "PROFILE_VERSION_KEY_@@@",
                "PROFILE_VERSION_KEY_@@@");
        mapping.createAndLink(inputGroup, exprGroup, "PROFILE_RUN_KEY_@@@",
                "PROFILE_RUN_KEY_@@@");
        mapping.createAndLink(inputGroup, exprGroup, funcCtxt.getFunctionKey(), funcCtxt.getFunctionKey());
        mapping.createAndLink(inputGroup, exprGroup, funcCtxt.getRecordKey(), funcCtxt.getRecordKey());

        //Link Value frequency port
        mapping.createAndLink(inputGroup, exprGroup, "VALUE_FREQ_@@@", "VALUE_FREQ_@@@");

        StringBuilder nullExpr = new StringBuilder();
        StringBuilder detNullExpr = new StringBuilder();
        final Iterator<ProfileableField> itr = functionalDependency.getDependentFields().iterator();
        while(itr.hasNext()){
            final ProfileableField field = itr.next();
            StructuralFeature element = fieldToElementMap.get(field);
            // A converted @ port, when present, is linked into a port with the plain element name,
            // so later steps see one name per field.
            if (inputGroup.getPort(element.getName() + "@") != null) {
                mapping.createAndLink(inputGroup, exprGroup,
                        element.getName() + "@", element.getName());
            } else {
                mapping.createAndLink(inputGroup, exprGroup, element.getName(), element.getName());
            }
            
            // Several dependents are joined with OR, so a null in any one of them flags the whole
            // combination.
            nullExpr.append("ISNULL("+element.getName()+")");
            if(itr.hasNext()){
                nullExpr.append(" OR ");
            }
        }

        final Iterator<ProfileableField> itr1 =functionalDependency.getSelectedFields().iterator();
        while(itr1.hasNext()){
            final ProfileableField field = itr1.next();
            StructuralFeature element = fieldToElementMap.get(field);
            if (inputGroup.getPort(element.getName() + "@") != null) {
                mapping.createAndLink(inputGroup, exprGroup,
                        element.getName() + "@", element.getName());
            } else {
                mapping.createAndLink(inputGroup, exprGroup, element.getName(), element.getName());
            }

            detNullExpr.append("ISNULL("+element.getName()+")");
            if(itr1.hasNext()){
                detNullExpr.append(" OR ");
            }
        }
        //if one of the dependent is null then multiply with number of rows 
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "ISNULL_VALUE_@@@")
            .setIsOutput(true)
            .setPrecision(10)
            .setScale(0)
            .setType(Platform.integerDT)
            .setPortExpression(new StringBuilder()
                    .append("(")
                    .append(nullExpr.toString())
                    .append(") * ")
                    .append("VALUE_FREQ_@@@")
                    .toString())
            .build());

        // With no determinant fields the expression becomes (0) * VALUE_FREQ_@@@, which is always
        // 0, instead of an empty pair of parentheses.
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "ISNULL_VALUE_DET_@@@")
        .setIsOutput(true)
        .setPrecision(10)
        .setScale(0)
        .setType(Platform.integerDT)
        .setPortExpression(new StringBuilder()
                .append("(")
                .append(functionalDependency.getSelectedFields().size() == 0 ? "0" : detNullExpr.toString())
                .append(") * ")
                .append("VALUE_FREQ_@@@")
                .toString())
        .build());

        // Per-combination frequency under a name that t_DP_Agg_2 sums into TOTAL_ROWS_1 and uses
        // for violations.
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "DistinctCount_@@@")
            .setIsOutput(true)
            .setPrecision(10)
            .setScale(0)
            .setType(Platform.integerDT)
            .setPortExpression("VALUE_FREQ_@@@")
            .build());

        mapping.addTransformation(exprTx);

        return exprTx;
    }

    /**
     * Groups by the four keys and the determinant fields. Each output row covers one determinant
     * value combination, and each input row within it is one distinct dependent value with its
     * frequency. Sorted input is declared, which relies on rows arriving in that group order.
     */
    private Transformation createAggregate2(final GroupImpl inputGroup) {
        final Transformation aggTx = new TransformationImpl(mapping, Transformation.Type.eAggregator, "t_DP_Agg_2");
        // Since Source is sorted by version, runkey and selected
        aggTx.setProperty("SORTED_INPUT@@@", "true");


        final GroupImpl aggGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, aggTx);

        mapping.createAndLink(inputGroup, aggGroup, "PROFILE_VERSION_KEY_@@@",
                "PROFILE_VERSION_KEY_@@@").setIsGroupBy(true);
        mapping.createAndLink(inputGroup, aggGroup, "PROFILE_RUN_KEY_@@@",
                "PROFILE_RUN_KEY_@@@").setIsGroupBy(true);
        mapping.createAndLink(inputGroup, aggGroup, funcCtxt.getFunctionKey(),
                funcCtxt.getFunctionKey()).setIsGroupBy(true);
        mapping.createAndLink(inputGroup, aggGroup, funcCtxt.getRecordKey(),
                funcCtxt.getRecordKey()).setIsGroupBy(true);

        for (ProfileableField field : functionalDependency.getSelectedFields()) {
            final StructuralFeature element = fieldToElementMap.get(field);
            if(aggGroup.getPort(element.getName() + "@") != null) {
                mapping.createAndLink(inputGroup, aggGroup, element.getName() + "@",
                        element.getName()).setIsGroupBy(true);
            } else {
                mapping.createAndLink(inputGroup, aggGroup, element.getName(),
                        element.getName()).setIsGroupBy(true);
            }
        }
        // The null flags and the frequency copy are linked without aggregation; the output ports
        // below compute sums over them.
        mapping.createAndLink(inputGroup, aggGroup,
                "ISNULL_VALUE_@@@", "ISNULL_VALUE_@@@");

        mapping.createAndLink(inputGroup, aggGroup,
                "ISNULL_VALUE_DET_@@@", "ISNULL_VALUE_DET_@@@");

        mapping.createAndLink(inputGroup, aggGroup,
                "DistinctCount_@@@", "DistinctCount_@@@");

        // Worked case: determinant x has rows (x, p, freq 3) and (x, null, freq 2). The
        // determinant-null sum is 0 and COUNT(*) is 2, so NULL_COUNT_1 is SUM(ISNULL_VALUE_@@@) =
        // 2. A group whose determinant is null counts its determinant-null frequency instead, and
        // a group holding a single combination counts 0.
        aggGroup.addPort(new PortImpl.Builder(aggGroup, "NULL_COUNT_1")
                .setIsOutput(true).setPrecision(10).setScale(0).setType(Platform.integerDT)
                .setPortExpression(new StringBuilder()
                        .append("IIF(SUM(")
                        .append("ISNULL_VALUE_DET_@@@")
                        .append(")")
                        .append(" != 0, SUM(ISNULL_VALUE_DET_@@@)")
                        .append(",IIF(")
                        .append(" COUNT(*) = 1, 0")
                        .append(" , SUM(ISNULL_VALUE_@@@)))")
                        .toString())
                .build());

        // Total source rows in the group; for the worked case 3 + 2 = 5.
        aggGroup.addPort(new PortImpl.Builder(aggGroup, "TOTAL_ROWS_1")
                .setIsOutput(true).setPrecision(10).setScale(0).setType(Platform.integerDT)
                .setPortExpression(new StringBuilder().append("SUM(").append("DistinctCount_@@@").append(")").toString())
                .build());

        // Redefined as the number of distinct dependent values in the group (2 in the worked
        // case). The filter uses it to find groups with more than one.
        aggGroup.addPort(new PortImpl.Builder(aggGroup, "VALUE_FREQ_@@@")
                .setIsOutput(true).setPrecision(10).setScale(0).setType(Platform.integerDT)
                .setPortExpression("COUNT(*)")
                .build());

        // Counts the rows that disagree with the group's most frequent non-null dependent value:
        // total frequency minus the largest DistinctCount_@@@ among rows where ISNULL_VALUE_@@@ =
        // 0. For x with p (3), q (1) and null (2) this gives 6 - 3 = 3. A single-combination group
        // has 0 violations, and every row of a group with a null determinant counts as a
        // violation.
        aggGroup.addPort(new PortImpl.Builder(aggGroup, "VIOLATIONS_@@@")
            .setIsOutput(true).setPrecision(10).setScale(0).setType(Platform.integerDT)
            .setPortExpression(new StringBuilder()
                    .append("IIF(SUM(")
                    .append("ISNULL_VALUE_DET_@@@")
                    .append(")")
                    .append(" != 0, SUM(ISNULL_VALUE_DET_@@@)")
                    .append(",IIF(")
                    .append("COUNT(*) = 1")
                    .append(", 0, ")
                    .append("SUM(DistinctCount_@@@)"
                                    + " - MAX(DistinctCount_@@@, ISNULL_VALUE_@@@ = 0)"
                            )
                    .append(")")
                    .append(")")
                    .toString())
                .build());

        mapping.addTransformation(aggTx);
        return aggTx;
    }

    /**
     * Passes every port through and keeps only determinant groups that reach the verbose branch.
     */
    private Transformation createFilter(final GroupImpl inputGroup) {
        final Transformation filterTx = new TransformationImpl(mapping, Transformation.Type.eFilter, "t_DP_Filter");

        final GroupImpl filterGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, filterTx);

        mapping.link(inputGroup, filterGroup);

        // A group is kept when it has more than one distinct dependent value or a nonzero
        // determinant-null flag. A determinant value always paired with the same single dependent
        // value is dropped.
        filterTx.setProperty("FILTER_CONDITION@@@",
            "VALUE_FREQ_@@@" + " > 1" +
            " OR " + "ISNULL_VALUE_DET_@@@" + " > 0 ");
        mapping.addTransformation(filterTx);

        return filterTx;
    }

    /**
     * Adds row numbering and constant ports used by both the summary and verbose branches. The
     * variable port keeps its value across rows, so each row reads the incremented count.
     */
    private Transformation createExpression2(final GroupImpl inputGroup) {
        final Transformation exprTx = new TransformationImpl(mapping, Transformation.Type.eExpression, "t_DP_Expr");
        final Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, exprTx);

        mapping.link(inputGroup, exprGroup); // Passthru for all of them

        // The variable port that needs to be incremented.
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "RowNumber@@@_Var")
            .setIsInput(false).setIsVariable(true).setIsOutput(false).setType(Platform.integerDT).setPrecision(10).setScale(0)
            .setPortExpression("RowNumber@@@_Var + 1")
            .build());
        // The output port that assigns a unique number to the record.
        // This is a count per record, if 3 records exist - this value will be 1, 2 and 3
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "RowNumber@@@")
            .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0)
            .setPortExpression("RowNumber@@@_Var")
            .build());

        // Constant 1 that every target stores as ROW_IDENTIFIER.
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "ROW_IDENTIFIER_@@@")
            .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0)
            .setPortExpression("1").build());

        // The ordinal of INVALID_ROWS is written as a numeric literal, so reordering the
        // VerbosePolicy constants changes the value stored as VERBOSE_TYPE.
        int verboseType = VerbosePolicy.INVALID_ROWS.ordinal();
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "VERBOSE_MODE_@@@")
            .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0)
            .setPortExpression("" + (verboseType)).build());

        // Only the first dependent field is named, which fits the single-dependent assertion in
        // createDimUpdate.
        ProfileableField dependentField =(ProfileableField)functionalDependency.getDependentFields().get(0);
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "DEPENDENT_FIELD_@@@")
            .setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0)
            .setPortExpression("'" + fieldToElementMap.get(dependentField).getName() + "'")
            .build());

        // EMPTY_SET_@@@ and EMPTY_VALUE_@@@ are linked into the pivoter's first name and value
        // inputs when there are no determinant fields.
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "EMPTY_SET_@@@")
            .setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0)
            .setPortExpression("'Empty Set'")
            .build());

        exprGroup.addPort(new PortImpl.Builder(exprGroup, "EMPTY_VALUE_@@@")
            .setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0)
            .setPortExpression("''")
            .build());

        // Number of determinant fields, written as a literal; it is 0 when the dependency has an
        // empty determinant.
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "DETERMINANT_SIZE_@@@")
        .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0)
        .setPortExpression("" + (functionalDependency.getSelectedFields().size()))
        .build());

        mapping.addTransformation(exprTx);
        return exprTx;
    }

    /**
     * Collapses the summary branch to one row per function key. Only the function key is marked
     * group-by, so the sums below total every determinant group of the function.
     */
    private Transformation createAggregate3(final GroupImpl inputGroup) {
        final Transformation aggTx = new TransformationImpl(mapping, Transformation.Type.eAggregator, "t_DP_Agg_3");
        final GroupImpl aggGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, aggTx);

        mapping.link(inputGroup, aggGroup); // Passthru for all of them

        // group by function key
        aggGroup.getPort(funcCtxt.getFunctionKey()).setIsGroupBy(true);

        // NULL_COUNT and TOTAL_ROWS add up the per-group NULL_COUNT_1 and TOTAL_ROWS_1 values from
        // t_DP_Agg_2.
        aggGroup.addPort(new PortImpl.Builder(aggGroup, "NULL_COUNT")
                .setIsOutput(true).setPrecision(10).setScale(0).setType(Platform.integerDT)
                .setPortExpression("SUM(NULL_COUNT_1)").build());

        aggGroup.addPort(new PortImpl.Builder(aggGroup, "TOTAL_ROWS")
                .setIsOutput(true).setPrecision(10).setScale(0).setType(Platform.integerDT)
                .setPortExpression("SUM(TOTAL_ROWS_1)").build());

        // Rows minus violations; with totals of 10 rows and 3 violations this gives 7.
        aggGroup.addPort(new PortImpl.Builder(aggGroup, "SATISFIED_COUNT_@@@")
                .setIsOutput(true).setPrecision(10).setScale(0).setType(Platform.integerDT)
                .setPortExpression("SUM(TOTAL_ROWS_1) - " +
                    "SUM(VIOLATIONS_@@@)").build());

        // With the same totals: (10 - 3) / 10 * 100 = 70, held in a decimal port with precision 5
        // and scale 2.
        aggGroup.addPort(new PortImpl.Builder(aggGroup, "SATISFIED_PERCENT_@@@")
                .setIsOutput(true).setPrecision(5).setScale(2).setType(Platform.decimalDT)
                .setPortExpression("((SUM(TOTAL_ROWS_1) - " +
                    "SUM(VIOLATIONS_@@@))" +
                    "/ SUM(TOTAL_ROWS_1)) * 100").build());

        mapping.addTransformation(aggTx);
        return aggTx;
    }

    private Transformation createPivoter(final GroupImpl filterGroup) {
        final Transformation pivoterTx = new TransformationImpl(mapping,
            Transformation.Type.eCustomTransformation, "t_DP_PVT");
        pivoterTx.setProperty("MODULE_NAME@@@", "pmdppivoter");
        pivoterTx.setProperty("FUNCTION_NAME@@@", "dppivoter");

        final Group pivoteInGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", pivoterTx);
        final Group pivoterOutGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", pivoterTx);

        mapping.createAndLink(filterGroup, pivoteInGroup, "PROFILE_VERSION_KEY_@@@",
                "PROFILE_VERSION_KEY_@@@_in1");
        mapping.createAndLink(filterGroup, pivoteInGroup, "PROFILE_RUN_KEY_@@@",
                "PROFILE_RUN_KEY_@@@_in1");
        mapping.createAndLink(filterGroup, pivoteInGroup, funcCtxt.getFunctionKey(),
                "FUNCTION_KEY_@@@_in1");
        mapping.createAndLink(filterGroup, pivoteInGroup, funcCtxt.getRecordKey(),
                "SourceKey@@@_in1");
        mapping.createAndLink(filterGroup, pivoteInGroup, "ROW_IDENTIFIER_@@@",
                "ROW_IDENTIFIER_@@@_in1");
        mapping.createAndLink(filterGroup, pivoteInGroup, "RowNumber@@@",
                "RowNumber@@@_in1");
        mapping.createAndLink(filterGroup, pivoteInGroup, "VERBOSE_MODE_@@@",
                "VERBOSE_MODE_@@@_in1");
        mapping.createAndLink(filterGroup, pivoteInGroup, "VALUE_FREQ_@@@",
                "VALUE_FREQ_@@@_in1");

        // index follows determinant order starting at 1. The second determinant goes to
        // ColumnName@@@_in2 and ColumnValue@@@_in2, while the ColumnName port it reads is numbered
        // by the rule set's column index, which can differ.
        int index = 1;
        for(ProfileableField field : functionalDependency.getSelectedFields()) {
            final StructuralFeature element = fieldToElementMap.get(field);
            mapping.createAndLink(filterGroup, pivoteInGroup, "ColumnName@@@_" +
                            functionGroup.getRuleSetBuilder().getColumnIndex(field),
                    "ColumnName@@@_in" + index);
            // The converted @ string port is used as the value when it exists.
            if (filterGroup.getPort(element.getName() + "@") != null) {
                mapping.createAndLink(filterGroup, pivoteInGroup,
                        element.getName() + "@", "ColumnValue@@@_in" + index);
            } else {
                mapping.createAndLink(filterGroup, pivoteInGroup,
                        element.getName(), "ColumnValue@@@_in" + index);
            }
            index++;
        }
        // With no determinant fields, slot 1 still receives a name and value pair.
        if (functionalDependency.getSelectedFields().size() ==0) {
            mapping.createAndLink(filterGroup, pivoteInGroup,
                    "EMPTY_SET_@@@", "ColumnName@@@_in1");
            mapping.createAndLink(filterGroup, pivoteInGroup,
                    "EMPTY_VALUE_@@@", "ColumnValue@@@_in1");
        }
        // The keys are declared under fixed names plus one name and value pair; the two target
        // builders read them by these names.
        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "PROFILE_VERSION_KEY_@@@")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "PROFILE_RUN_KEY_@@@")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "FUNCTION_KEY_@@@")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "SourceKey@@@")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "ColumnName@@@")
                .setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0).build());
        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "ColumnValue@@@")
                .setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0).build());
        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "VALUE_FREQ_@@@")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "ROW_IDENTIFIER_@@@")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "RowNumber@@@")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "VERBOSE_MODE_@@@")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
        mapping.addTransformation(pivoterTx);

        return pivoterTx;
    }

    /**
     * Writes the pivoted verbose rows: the keys, the row number as DP_ROW_NUMBER, the verbose
     * type, the record key from SourceKey@@@, the determinant column name and value, and the
     * group's distinct dependent count as FREQUENCY_COUNT.
     */
    private void createRecordVerboseSmryDataTarget(final GroupImpl inputGroup) {
        Table riaResSmry =
            TargetUtil.getInstance().createRecordVerboseSmryDataTarget();
        Transformation ckeResSmryTx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation, "t_DP_IDP_VERBOSE_SMRY_DATA");
        Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup,
            null, ckeResSmryTx);

        ckeResSmryTx.setProperty("TARGET_TABLE", riaResSmry);
        ckeResSmryTx.setProperty("TARGET_CONNECT_INFO", functionMappingMetadata.getTargetConnectInfo());

        mapping.createAndLink(inputGroup, targetGroup, "PROFILE_VERSION_KEY_@@@",
            "PROFILE_VERSION_KEY");
        mapping.createAndLink(inputGroup, targetGroup, "PROFILE_RUN_KEY_@@@",
            "PROFILE_RUN_KEY");
        mapping.createAndLink(inputGroup, targetGroup, "FUNCTION_KEY_@@@",
            "FUNCTION_KEY");
        mapping.createAndLink(inputGroup, targetGroup, "ROW_IDENTIFIER_@@@",
            "ROW_IDENTIFIER");
        mapping.createAndLink(inputGroup, targetGroup, "RowNumber@@@",
            "DP_ROW_NUMBER");
        mapping.createAndLink(inputGroup, targetGroup, "VERBOSE_MODE_@@@",
            "VERBOSE_TYPE");
        mapping.createAndLink(inputGroup, targetGroup, "SourceKey@@@",
            "RECORD_KEY");
        mapping.createAndLink(inputGroup, targetGroup, "ColumnName@@@",
            "FIELD_NAME");
        mapping.createAndLink(inputGroup, targetGroup, "ColumnValue@@@",
            "FIELD_VALUE");
        mapping.createAndLink(inputGroup, targetGroup, "VALUE_FREQ_@@@",
            "FREQUENCY_COUNT");

        mapping.addTransformation(ckeResSmryTx);
    }

    /**
     * Writes one summary row per function key from the summary branch: satisfied count,
     * SATISFIED_PERCENT_@@@ as VALID_ROWS_PERCENT, null count, total rows, the dependent field
     * name and the determinant size. It reads the function key under its context name because this
     * branch is not pivoted.
     */
    private void createFdaResSmry(final GroupImpl inputGroup) {
        Table riaResSmry =
            TargetUtil.getInstance().createFdaResSmry();
        Transformation ckeResSmryTx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation, "t_DP_IDP_CKE_RES_SMRY");
        Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup,
            null, ckeResSmryTx);

        ckeResSmryTx.setProperty("TARGET_TABLE", riaResSmry);
        ckeResSmryTx.setProperty("TARGET_CONNECT_INFO", functionMappingMetadata.getTargetConnectInfo());

        mapping.createAndLink(inputGroup, targetGroup, "PROFILE_VERSION_KEY_@@@",
            "PROFILE_VERSION_KEY");
        mapping.createAndLink(inputGroup, targetGroup, "PROFILE_RUN_KEY_@@@",
            "PROFILE_RUN_KEY");
        mapping.createAndLink(inputGroup, targetGroup, funcCtxt.getFunctionKey(),
            "FUNCTION_KEY");
        mapping.createAndLink(inputGroup, targetGroup, "ROW_IDENTIFIER_@@@",
            "ROW_IDENTIFIER");
        mapping.createAndLink(inputGroup, targetGroup, "SATISFIED_COUNT_@@@",
            "SATISFIED_COUNT");
        mapping.createAndLink(inputGroup, targetGroup, "SATISFIED_PERCENT_@@@",
            "VALID_ROWS_PERCENT");
        mapping.createAndLink(inputGroup, targetGroup, "NULL_COUNT",
            "NULL_COUNT");
        mapping.createAndLink(inputGroup, targetGroup, "TOTAL_ROWS",
            "TOTAL_ROWS");
        mapping.createAndLink(inputGroup, targetGroup, "DEPENDENT_FIELD_@@@",
            "DEPENDENT_FIELD");
        mapping.createAndLink(inputGroup, targetGroup, "DETERMINANT_SIZE_@@@",
            "DETERMINANT_SIZE");

        mapping.addTransformation(ckeResSmryTx);
    }

    /**
     * Writes only the keys and the row identifier into the function result summary table, from the
     * same expression group that feeds the FDA summary.
     */
    private Transformation createFuncResSmry(final GroupImpl inputGroup) {
        Table funcResSmry =
                TargetUtil.getInstance().createFunctionResSmryTarget();
        Transformation funcResSmryTx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation, "t_DP_IDP_FUNC_RES_SMRY");
        Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup,
                null, funcResSmryTx);

        funcResSmryTx.setProperty("TARGET_TABLE", funcResSmry);
        funcResSmryTx.setProperty("TARGET_CONNECT_INFO", functionMappingMetadata.getTargetConnectInfo());

        mapping.createAndLink(inputGroup, targetGroup, "PROFILE_VERSION_KEY_@@@",
            "PROFILE_VERSION_KEY");
        mapping.createAndLink(inputGroup, targetGroup, "PROFILE_RUN_KEY_@@@",
            "PROFILE_RUN_KEY");
        mapping.createAndLink(inputGroup, targetGroup, funcCtxt.getFunctionKey(),
            "FUNCTION_KEY");
        mapping.createAndLink(inputGroup, targetGroup, "ROW_IDENTIFIER_@@@",
            "ROW_IDENTIFIER");

        mapping.addTransformation(funcResSmryTx);

        return funcResSmryTx;
    }

    /**
     * Writes the pivoted column names into the function field table. It reads FUNCTION_KEY_@@@,
     * the pivoter's fixed output name, so it can only be fed from a pivoter output group.
     */
    private Transformation createFuncResFields(final GroupImpl inputGroup) {
        Table funcResFields =
                TargetUtil.getInstance().createFuncResFields();
        Transformation funcResSmryTx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation, "t_DP_IDP_FUNC_RES_FIELDS");
        Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup,
                null, funcResSmryTx);

        funcResSmryTx.setProperty("TARGET_TABLE", funcResFields);
        funcResSmryTx.setProperty("TARGET_CONNECT_INFO", functionMappingMetadata.getTargetConnectInfo());

        mapping.createAndLink(inputGroup, targetGroup, "PROFILE_VERSION_KEY_@@@",
            "PROFILE_VERSION_KEY");
        mapping.createAndLink(inputGroup, targetGroup, "PROFILE_RUN_KEY_@@@",
            "PROFILE_RUN_KEY");
        mapping.createAndLink(inputGroup, targetGroup, "FUNCTION_KEY_@@@",
            "FUNCTION_KEY");
        mapping.createAndLink(inputGroup, targetGroup, "ROW_IDENTIFIER_@@@",
            "ROW_IDENTIFIER");
        mapping.createAndLink(inputGroup, targetGroup, "ColumnName@@@",
            "FIELD_NAME");

        mapping.addTransformation(funcResSmryTx);

        return funcResSmryTx;
    }
    /*
     * Checks whether the SQL override is enabled for SQL Server,
     * which is the case when CustomFlag1 is set to 1.
     */
    private boolean enableSQLServerOptimization() {
        int customFlag = -1;
        try{
            // An unset property yields -1. A value that is not an integer is logged and leaves -1.
            // Only an exact 1 enables the override.
            customFlag = Integer.parseInt(PropertiesReader.getInstance().getProperty("CustomFlag1", "-1"));
        } catch (NumberFormatException e) {
            log.error(e);
        }
        return customFlag == 1;
    }
}
