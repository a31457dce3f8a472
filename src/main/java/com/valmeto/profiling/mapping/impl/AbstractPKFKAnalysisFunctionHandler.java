/*
 * Builds one synchronous profiling mapping that reads column statistics and hash signatures from
 * two profiling tables, runs them through a dimension-update custom transformation and then a PKFK
 * inference custom transformation, and writes that transformation's results to six target tables.
 * generateMapping drives the whole chain in a fixed order, handing each step the group that the
 * step before it produced. Every step adds its transformations to the shared mapping field.
 * Subclasses supply the metadata, the function context, the key predicates of the source query,
 * the inference properties and the cluster count. The constructor already calls two of these
 * hooks.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.adapters.sdoadapter.relational.RelationalDSOAdapter;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.typesystem.TypeSystem;
import com.valmeto.metadata.profile.InterSourceStructuralInferenceTuning;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileTuning;
import com.valmeto.metadata.relational.datarecord.RelationalRecord;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.relational.datasourceoperation.DatasourceoperationIFactory;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.metadata.seed.odbc.ODBC;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.profiling.mapping.grouping.AbstractFunctionGroup;
import com.valmeto.profiling.mapping.grouping.VirtualFunctionGroup;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;
import com.valmeto.profiling.mapping.metadata.impl.GroupImpl;
import com.valmeto.profiling.mapping.metadata.impl.MappingImpl;
import com.valmeto.profiling.mapping.metadata.impl.PortImpl;
import com.valmeto.profiling.mapping.metadata.impl.TransformationImpl;
import com.valmeto.profiling.mapping.source.SQLQueryField;
import com.valmeto.profiling.mapping.source.SourceCreatorSingleton;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;
import com.valmeto.profiling.mapping.utils.TargetUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Template for PKFK mappings. A subclass fills in the abstract hooks, and callers construct it and
 * then call generateMapping, which returns the filled mapping field. The instance keeps that
 * mapping, so a second generateMapping call would add a second set of transformations to the same
 * mapping.
 */
public abstract class AbstractPKFKAnalysisFunctionHandler {

    /**
     * The one mapping that every create method adds its transformations and links to. It is
     * created in the constructor and returned by generateMapping.
     */
    protected final MappingImpl mapping;
    /**
     * Provides the name of the function key port. createDimUpdate emits a port with that name and
     * createPKFKInferenceCT links from it, so both must see the same value.
     */
    protected final AbstractMultiRecordFunctionContext funcCtxt;
    /**
     * Source of the target connection used by the dimension update and by every target
     * transformation.
     */
    protected final AbstractFunctionMappingMetadata functionMappingMetadata;
    
    /**
     * Group being profiled. It supplies the profile task with its tunings, the rule set builder,
     * the target connection, and the VirtualFunctionGroup check passed to
     * addKeyPredicatesToSqlQuery.
     */
    private AbstractFunctionGroup abstractFunctionGroup;

    /**
     * The mapping name is used only to create the MappingImpl. The other state comes from
     * functionGroup and the two abstract hooks.
     */
    protected AbstractPKFKAnalysisFunctionHandler(String mappingName, AbstractFunctionGroup functionGroup) {
        
        // The mapping is created first so it exists before any hook runs, although no hook here
        // receives it.
        mapping = new MappingImpl(mappingName);
        mapping.setSynchronous(true);
        mapping.setWeight(0);

        // Stored before the hooks run, so populateFunctionMappingMetadata gets the group as an
        // argument and the field is already set if it reads it.
        this.abstractFunctionGroup = functionGroup;
        // This abstract hook runs from the base constructor, before a subclass constructor body
        // runs, so implementations must not depend on subclass instance fields. The metadata is
        // built first because getFunctionContext on the next line takes it as input.
        functionMappingMetadata = populateFunctionMappingMetadata(functionGroup);
        // Also runs during base construction, with the metadata just built.
        funcCtxt = getFunctionContext(functionMappingMetadata);
    }

    /**
     * Wires source, dimension update, PKFK inference, two expressions and six targets, in that
     * order. Each step takes a group that the previous step built. The later getGroups() indexes
     * follow the creation order in createPKFKInferenceCT: input group at 0, then OutputGroup1 to
     * OutputGroup5 at 1 to 5.
     */
    public MappingImpl generateMapping() {

        // Create Mapping - synchronous=Yes, weight=0
        mapping.setSynchronous(true);
        // Repeats the constructor settings, so the returned mapping is synchronous with weight 0
        // even if something changed them in between.
        mapping.setWeight(0);

        // Stays null if the task has no such tuning. createSource and addProperties receive it,
        // and createSource calls methods on it without a null check, so the profile task must
        // carry one.
        InterSourceStructuralInferenceTuning tuning = null;
        // Only the first InterSourceStructuralInferenceTuning in the task's list is used. The
        // break ignores any later ones.
        for (ProfileTuning profileTuning : abstractFunctionGroup.getProfileTask().getProfileTunings()) {
            if (profileTuning instanceof InterSourceStructuralInferenceTuning) {
                tuning = (InterSourceStructuralInferenceTuning) profileTuning;
                break;
            }
        }

        // Source with SQL Override
        Transformation srcTx = createSource(tuning);

        // Dimension Update
        Transformation dimupdateTx = createDimUpdate((GroupImpl) srcTx.getGroups().get(0));

        // PKFK Inference Custom Transformation
        Transformation pkfkInferenceTx = createPKFKInferenceCT((GroupImpl) dimupdateTx.getGroups().get(1));
        // Properties are added after the inference transformation exists and before its groups are
        // read. Subclasses set its configuration here from the same tuning that shaped the source
        // query.
        addProperties(pkfkInferenceTx, tuning);

        // Expressions - populate with values from outputGroup of the previous transformation
        Transformation exprTx = createExpression((GroupImpl) pkfkInferenceTx.getGroups().get(1));      
        // Group 0 of the expression is its single input-output group. It carries the scaled
        // percentages together with the ports linked in from OutputGroup1.
        createTarget1((GroupImpl) exprTx.getGroups().get(0));

        // Index 2 is OutputGroup2. Its ports carry the suffix 1, such as ROW_IDENTIFIER1, which
        // createTarget2 expects.
        Transformation exprTx1 = createExpression1((GroupImpl) pkfkInferenceTx.getGroups().get(2));      
        createTarget2((GroupImpl) exprTx1.getGroups().get(0));
        // Indexes 3, 4 and 5 are OutputGroup3 to OutputGroup5. Their suffixes 3, 4 and 5 match the
        // port names used by createTarget3, createTarget4 and createTarget5, so these groups go
        // straight to targets with no expression in between.
        createTarget3((GroupImpl) pkfkInferenceTx.getGroups().get(3));
        createTarget4((GroupImpl) pkfkInferenceTx.getGroups().get(4));
        // If the output groups in createPKFKInferenceCT are reordered, these indexes hand a target
        // a group without the ports it links by name.
        createTarget5((GroupImpl) pkfkInferenceTx.getGroups().get(5));

        // Function Result Summary
        createFuncResSmry((GroupImpl) pkfkInferenceTx.getGroups().get(1));
        // The same mapping instance the constructor created, now holding every transformation
        // added above.
        return mapping;
    }

    /**
     * Sets the inference transformation's configuration: the profile metadata extension, two
     * thresholds from the tuning, and the identities of the profile task and its parent. tuning
     * must be non-null, because its getters are called directly.
     */
    protected void addProperties1(Transformation pkfkInferenceTx, InterSourceStructuralInferenceTuning tuning) {

        pkfkInferenceTx.setProperty("DP_PROFILE_METADATA",
                abstractFunctionGroup.getRuleSetBuilder().getMetedataExtension());
        // Numbers become strings by concatenation, so a minimum confidence of 90 is stored as
        // "90".
        pkfkInferenceTx.setProperty("INCLUSION_THRESHOLD", tuning.getMinimumConfidencePercent() + "");
        // The maximum foreign key count is turned into a string the same way, for example 5
        // becomes "5".
        pkfkInferenceTx.setProperty("MAX_NO_FOREIGN_KEYS", tuning.getMaximumForeignKeysReturned() + "");

        // Identity of the profile task and of its parent
        IMFRuntime imfRuntime = IMFRuntime.getInstance();
        // The task whose tunings generateMapping searched, so its ID and the tuning values
        // describe the same run.
        ProfileTask profileTask = abstractFunctionGroup.getProfileTask();
        // Resolves the task to its runtime identity and then to a string, so the transformation
        // gets an ID string rather than an object reference.
        String profileTaskID = imfRuntime.identityToString(imfRuntime.getIObjectInfo(profileTask).getIdentity());
        pkfkInferenceTx.setProperty("PKFK_PROFILE_TASK_ID", profileTaskID);
        // Comes from the rule set builder rather than the task, and is stored as returned.
        String parentID = abstractFunctionGroup.getRuleSetBuilder().getParentIdentifier();
        pkfkInferenceTx.setProperty("PKFK_PROFILE_PARENT_ID", parentID);
    }
    
    // Source with SQL override
    protected Transformation createSource(InterSourceStructuralInferenceTuning tuning) {

        // Build the source info and signature table objects
        Table table1 = TargetUtil.getInstance().createSourceInfoTable();
        // Table 1 holds the per-column statistics and table 2 the hash signatures. The query below
        // joins the two on SIG_KEY.
        Table table2 = TargetUtil.getInstance().createSignatureTable();

        // Both tables are read through the target connection, the same one every target
        // transformation writes to.
        table1.setConnection(abstractFunctionGroup.getTargetConnectInfo());
        table2.setConnection(abstractFunctionGroup.getTargetConnectInfo());

        TypeSystem typeSystem = ODBC.typesystem;
        RelationalDSOAdapter dsoAdapter = new RelationalDSOAdapter();
        ReadRelationalDataSourceOperation srcReadRelDso = DatasourceoperationIFactory.I_INSTANCE.createReadRelationalDataSourceOperation();
        dsoAdapter.createReadRelationalDataSourceOperation(srcReadRelDso, (RelationalRecord)table1, typeSystem);

        // The owner names
        String schema1 = table1.getLogicalSchema() == null ? table1.getOwnerName() : table1.getLogicalSchema().getPhysicalName();
        // The schema qualifier is the logical schema's physical name when a logical schema is set,
        // otherwise the table's owner name. Each table is resolved on its own.
        String schema2 = table2.getLogicalSchema() == null ? table2.getOwnerName() : table2.getLogicalSchema().getPhysicalName();

        // The table names
        String table1Name = table1.getPhysicalName();
        String table2Name = table2.getPhysicalName();

        // Table names with schema name
        String qualifiedTable1Name = "";
        // A null or empty schema leaves the name unqualified. For example, schema "S" and table
        // "A" give "S.A", while schema "" gives plain "A". Every column in the query is prefixed
        // with this name.
        if (schema1 != null && !schema1.isEmpty()) {
            qualifiedTable1Name = schema1 + "." + table1Name;
        } else {
            qualifiedTable1Name = table1Name;
        }

        String qualifiedTable2Name = "";
        if (schema2 != null && !schema2.isEmpty()) {
            qualifiedTable2Name = schema2 + "." + table2Name;
        } else {
            qualifiedTable2Name = table2Name;
        }

        // Produces text like SELECT S.A.SIG_KEY AS SIG_KEY, ..., S.B.HASH_NUM AS HASH_NUM FROM
        // S.A,S.B WHERE S.A.SIG_KEY = S.B.SIG_KEY AND ( predicates ) AND CASE_SENSITIVE = 1 AND
        // TRIM_RULE = 2.
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT ");

        // Each column gets an alias equal to its own name, so the result columns match the
        // SQLQueryField names below whatever the qualifier is.
        sqlQuery.append(qualifiedTable1Name + "." + "SIG_KEY" + " AS " + "SIG_KEY" + ", ");
        sqlQuery.append(qualifiedTable1Name + "." + "NULL_COUNT" + " AS " + "NULL_COUNT" +  ", ");
        sqlQuery.append(qualifiedTable1Name + "." + "EMPTY_STRING_COUNT" + " AS " + "EMPTY_STRING_COUNT" + ", ");
        sqlQuery.append(qualifiedTable1Name + "." + "ZERO_COUNT" + " AS " + "ZERO_COUNT"  + ", ");
        sqlQuery.append(qualifiedTable1Name + "." + "AVG_MULTIPLICITY" + " AS " + "AVG_MULTIPLICITY" + ", ");
        sqlQuery.append(qualifiedTable1Name + "." + "SOURCE_ID" + " AS " +  "SOURCE_ID" + ", ");
        sqlQuery.append(qualifiedTable1Name + "." + "FIELD_NAME" + " AS " + "FIELD_NAME" + ", ");
        sqlQuery.append(qualifiedTable1Name + "." + "FIELD_TYPE" + " AS " + "FIELD_TYPE" + ", ");
        sqlQuery.append(qualifiedTable1Name + "." + "BASIC_TYPE" + " AS " + "BASIC_TYPE" + ", ");
        sqlQuery.append(qualifiedTable1Name + "." + "BASIC_TYPE_COUNT" + " AS " + "BASIC_TYPE_COUNT" + ", ");
        sqlQuery.append(qualifiedTable1Name + "." + "TOTAL_ROWS" + " AS " + "TOTAL_ROWS" + ", ");
        sqlQuery.append(qualifiedTable2Name + "." + "HASH_VALUE" + " AS " + "HASH_VALUE" + ", ");
        // The last select item has no trailing comma, so a new column added after it must add a
        // comma to this line.
        sqlQuery.append(qualifiedTable2Name + "." + "HASH_NUM" + " AS " + "HASH_NUM");
        // A comma join. The SIG_KEY equality on the next line is the only join condition, and the
        // predicates are added to it with AND.
        sqlQuery.append(" FROM " + qualifiedTable1Name + "," + qualifiedTable2Name + " WHERE ");
        sqlQuery.append(qualifiedTable1Name + "." + "SIG_KEY" + " = " + qualifiedTable2Name + "." + "SIG_KEY" + " AND ( ");

        // Add key predicates to the SQL query
        addKeyPredicatesToSqlQuery(sqlQuery, qualifiedTable1Name, tuning.isDocumentedDataTypeComparison(), abstractFunctionGroup instanceof VirtualFunctionGroup);

        // Case-sensitivity condition
        String caseSensitiveString = tuning.isComparisonCaseSensitive() ? "1" : "0";
        // Trimming condition
        int rule = tuning.getTrimValue().ordinal();
        // The trim rule is sent as the enum's ordinal, so reordering the constants of the trim
        // value enum changes which rows match. For example, the third constant gives "2".
        String ruleString = String.valueOf(rule);

        // CASE_SENSITIVE and TRIM_RULE have no table prefix, so each must be a column name that is
        // not ambiguous across the two joined tables. Case-sensitive comparison becomes 1,
        // otherwise 0.
        sqlQuery.append(" ) AND CASE_SENSITIVE = " + caseSensitiveString + " AND TRIM_RULE = " + ruleString);

        // Declares the 13 result columns in the same order as the select list, with their types,
        // precisions and scales. A column added to the query needs a matching entry here in the
        // same position.
        List<SQLQueryField> queryFields = Arrays.asList(new SQLQueryField[] {
                new SQLQueryField("SIG_KEY", Platform.integerDT, 19, 0),
                new SQLQueryField("NULL_COUNT", Platform.integerDT, 19, 0),
                new SQLQueryField("EMPTY_STRING_COUNT", Platform.integerDT, 19, 0),
                new SQLQueryField("ZERO_COUNT", Platform.integerDT, 19, 0),
                new SQLQueryField("AVG_MULTIPLICITY", Platform.doubleDT, 10, 2),
                new SQLQueryField("SOURCE_ID", Platform.stringDT, 255, 0),
                new SQLQueryField("FIELD_NAME", Platform.stringDT, 255, 0),
                new SQLQueryField("FIELD_TYPE", Platform.stringDT, 255, 0),
                new SQLQueryField("BASIC_TYPE", Platform.stringDT, 255, 0),
                new SQLQueryField("BASIC_TYPE_COUNT", Platform.integerDT, 19, 0),
                new SQLQueryField("TOTAL_ROWS", Platform.integerDT, 19, 0),
                new SQLQueryField("HASH_VALUE", Platform.bigIntegerDT, 19, 0),
                new SQLQueryField("HASH_NUM", Platform.integerDT, 19, 0),
        });

        // The source transformation is built from the query text and these field definitions.
        // generateMapping treats its group 0 as the output the dimension update reads from.
        return SourceCreatorSingleton.getInstance().getSourceCreator().createSourceWithSqlOverride(
                abstractFunctionGroup, sqlQuery.toString(), queryFields,
                abstractFunctionGroup.getTargetConnectInfo(), mapping);
    }

    /**
     * Passes each source column through unchanged, adds four output ports that have no input
     * counterpart, and then sets the dimension properties. generateMapping takes group 1, the
     * output group, as the input of the inference transformation.
     */
    protected Transformation createDimUpdate(GroupImpl inputGroup1) {

        // Custom transformation run by the module and function named in the next two properties.
        Transformation dimupdateTx = new TransformationImpl(mapping, Transformation.Type.eCustomTransformation, "t_DP_DIMUPDATE");
        dimupdateTx.setProperty("MODULE_NAME@@@", "idpdimupdate");
        dimupdateTx.setProperty("FUNCTION_NAME@@@", "dimupdate");
        // The subclass's maximum cluster count is sent as text, for example 50 becomes "50".
        dimupdateTx.setProperty("SOURCE_GROUP_KEY_INCR_VALUE", Integer.toString(getMaxClusterCount()));

        // Created input group first and output group second. This order gives the indexes 0 and 1
        // that generateMapping relies on.
        Group dimupdateInputGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", dimupdateTx);
        Group dimupdateOutputGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", dimupdateTx);

        // Each createAndLink adds an input port named after the source column and links it. The
        // matching output port with the same name is added separately right after.
        // createPKFKInferenceCT looks up these output ports by name.
        mapping.createAndLink(inputGroup1, dimupdateInputGroup, "SOURCE_ID", "SOURCE_ID");
        dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "SOURCE_ID")
                .setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0).build());

        mapping.createAndLink(inputGroup1, dimupdateInputGroup, "HASH_VALUE", "HASH_VALUE");
        dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "HASH_VALUE")
                .setIsInput(false).setIsOutput(true).setType(Platform.bigIntegerDT).setPrecision(19).setScale(0).build());

        mapping.createAndLink(inputGroup1, dimupdateInputGroup, "HASH_NUM", "HASH_NUM");
        dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "HASH_NUM")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());

        mapping.createAndLink(inputGroup1, dimupdateInputGroup, "TOTAL_ROWS", "TOTAL_ROWS");
        dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "TOTAL_ROWS")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());

        mapping.createAndLink(inputGroup1, dimupdateInputGroup, "SIG_KEY", "SIG_KEY");
        dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "SIG_KEY")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());

        mapping.createAndLink(inputGroup1, dimupdateInputGroup, "NULL_COUNT", "NULL_COUNT");
        dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "NULL_COUNT")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());

        mapping.createAndLink(inputGroup1, dimupdateInputGroup, "ZERO_COUNT", "ZERO_COUNT");
        dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "ZERO_COUNT")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());

        mapping.createAndLink(inputGroup1, dimupdateInputGroup, "AVG_MULTIPLICITY", "AVG_MULTIPLICITY");
        dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "AVG_MULTIPLICITY")
                .setIsInput(false).setIsOutput(true).setType(Platform.doubleDT).setPrecision(19).setScale(2).build());

        mapping.createAndLink(inputGroup1, dimupdateInputGroup, "EMPTY_STRING_COUNT", "EMPTY_STRING_COUNT");
        // The output precisions here do not all equal the source field definitions.
        // createPKFKInferenceCT declares its own precision for each input.
        dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "EMPTY_STRING_COUNT")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(15).setScale(0).build());

        mapping.createAndLink(inputGroup1, dimupdateInputGroup, "BASIC_TYPE", "BASIC_TYPE");
        dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "BASIC_TYPE")
                .setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(2).setScale(0).build());

        mapping.createAndLink(inputGroup1, dimupdateInputGroup, "BASIC_TYPE_COUNT", "BASIC_TYPE_COUNT");
        dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "BASIC_TYPE_COUNT")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());

        mapping.createAndLink(inputGroup1, dimupdateInputGroup, "FIELD_NAME", "FIELD_NAME");
        dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "FIELD_NAME")
                .setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0).build());

        mapping.createAndLink(inputGroup1, dimupdateInputGroup, "FIELD_TYPE", "FIELD_TYPE");
        dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "FIELD_TYPE")
                .setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0).build());

        // These four ports have no input. They are the keys the dimension update produces.
        // createPKFKInferenceCT links from them by these exact names, so renaming one here breaks
        // that link.
        dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, funcCtxt.getFunctionKey())
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "PROFILE_VERSION_KEY_@@@")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "PROFILE_RUN_KEY_@@@")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup,  "SOURCE_GROUP_KEY_@@@")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());

        // Uses the metadata's target connection, while the source tables used the function group's
        // target connection.
        ConnectInfo tgtConnectInfo = functionMappingMetadata.getTargetConnectInfo();
        MappingGenUtil.addDimensionUpdateProperties(dimupdateTx, tgtConnectInfo, abstractFunctionGroup);
        // The transformation is registered only after all its ports exist.
        mapping.addTransformation(dimupdateTx);

        return dimupdateTx;
    }

    /**
     * Writes the relationship summary rows. They come through the expression built by
     * createExpression, so the EST_* values arrive already multiplied by 100.
     */
    protected void createTarget1(GroupImpl inputGroup) {

        Table target1 = TargetUtil.getInstance().createISSAResultTable();

        Transformation target1Tx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation, "t_IDP_ISSA_RES_SMRY");

        // The target group is created with a null name and only input ports. It gets its ports
        // from the createAndLink calls below.
        Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, target1Tx);

        // The table object itself is stored as a property, not its name, together with the
        // connection it is written through.
        target1Tx.setProperty("TARGET_TABLE", target1);
        target1Tx.setProperty("TARGET_CONNECT_INFO", functionMappingMetadata.getTargetConnectInfo());

        // The first argument names the upstream port and the second names the target column. Most
        // of them strip a suffix, such as PROFILE_VERSION_KEY_OUT to PROFILE_VERSION_KEY.
        mapping.createAndLink(inputGroup, targetGroup, "PROFILE_VERSION_KEY_OUT", "PROFILE_VERSION_KEY");
        mapping.createAndLink(inputGroup, targetGroup, "PROFILE_RUN_KEY_OUT", "PROFILE_RUN_KEY");
        mapping.createAndLink(inputGroup, targetGroup, "FUNCTION_KEY_OUT", "FUNCTION_KEY");
        mapping.createAndLink(inputGroup, targetGroup, "ROW_IDENTIFIER", "ROW_IDENTIFIER");
        mapping.createAndLink(inputGroup, targetGroup, "RELATION_TYPE", "RELATION_TYPE");
        // The scaled _OUT port is linked here rather than the raw EST_CHILD_CONTAINMENT_PERCENT
        // from the inference output.
        mapping.createAndLink(inputGroup, targetGroup, "EST_CHILD_CONTAINMENT_PERCENT_OUT", "EST_CHILD_CONTAINMENT_PERCENT");
        mapping.createAndLink(inputGroup, targetGroup, "EST_PARENT_CONTAINMENT_PERCENT_OUT", "EST_PARENT_CONTAINMENT_PERCENT");
        mapping.createAndLink(inputGroup, targetGroup, "EST_PARENT_UNMATCHED_PERCENT_OUT", "EST_PARENT_UNMATCHED_PERCENT");
        mapping.createAndLink(inputGroup, targetGroup, "EST_CHILD_UNMATCHED_PERCENT_OUT", "EST_CHILD_UNMATCHED_PERCENT");
        mapping.createAndLink(inputGroup, targetGroup, "EST_PARENT_NULL_PERCENT_OUT", "EST_PARENT_NULL_PERCENT");
        mapping.createAndLink(inputGroup, targetGroup, "EST_CHILD_NULL_PERCENT_OUT", "EST_CHILD_NULL_PERCENT");
        mapping.createAndLink(inputGroup, targetGroup, "EST_OVERLAP_PERCENT_OUT", "EST_OVERLAP_PERCENT");
        // The row totals are not scaled and pass through the expression under their inference
        // output names.
        mapping.createAndLink(inputGroup, targetGroup, "TOTAL_ROWS_IN_PARENT", "TOTAL_ROWS_IN_PARENT");
        mapping.createAndLink(inputGroup, targetGroup, "TOTAL_ROWS_IN_CHILD", "TOTAL_ROWS_IN_CHILD");
        mapping.addTransformation(target1Tx);
    }

    /**
     * Writes per-column rows from OutputGroup2, taken through createExpression1 so that each row
     * carries a SEQ_NUMBER.
     */
    protected void createTarget2(GroupImpl inputGroup) {

        Table target2 = TargetUtil.getInstance().createPKFKResultTable();
        Transformation target2Tx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation, "t_IDP_PKFK_RES_SMRY");

        Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, target2Tx);

        target2Tx.setProperty("TARGET_TABLE", target2);
        target2Tx.setProperty("TARGET_CONNECT_INFO", functionMappingMetadata.getTargetConnectInfo());

        mapping.createAndLink(inputGroup, targetGroup, "PROFILE_VERSION_KEY_OUT1", "PROFILE_VERSION_KEY");
        mapping.createAndLink(inputGroup, targetGroup, "PROFILE_RUN_KEY_OUT1", "PROFILE_RUN_KEY");
        mapping.createAndLink(inputGroup, targetGroup, "FUNCTION_KEY_OUT1", "FUNCTION_KEY");
        mapping.createAndLink(inputGroup, targetGroup, "ROW_IDENTIFIER1", "ROW_IDENTIFIER");
        mapping.createAndLink(inputGroup, targetGroup, "SOURCE_ID", "SOURCE_ID");
        // The sequence number comes from createExpression1, not from the inference transformation.
        mapping.createAndLink(inputGroup, targetGroup, "SEQ_NUMBER_@@@", "SEQ_NUMBER");
        mapping.createAndLink(inputGroup, targetGroup, "FIELD_POSITION", "FIELD_POSITION");
        // The inference output calls the column SOURCE_COLUMN, and the table stores it as
        // FIELD_NAME.
        mapping.createAndLink(inputGroup, targetGroup, "SOURCE_COLUMN", "FIELD_NAME");
        mapping.createAndLink(inputGroup, targetGroup, "IS_SOURCE_PK", "IS_SOURCE_PK");
        mapping.addTransformation(target2Tx);
    }

    /**
     * Writes rows from OutputGroup3 straight to the cluster table, with no expression in between.
     */
    protected void createTarget3(GroupImpl inputGroup) {

        Table target3 = TargetUtil.getInstance().createClusterTable();
        Transformation target3Tx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation, "t_IDP_SOURCE_GROUP");

        target3Tx.setProperty("TARGET_TABLE", target3);
        target3Tx.setProperty("TARGET_CONNECT_INFO", functionMappingMetadata.getTargetConnectInfo());

        Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, target3Tx);

        // The suffix 3 in each upstream name matches the ports of OutputGroup3.
        mapping.createAndLink(inputGroup, targetGroup, "PARENT_ID3", "PARENT_ID");
        mapping.createAndLink(inputGroup, targetGroup, "SOURCE_GROUP_ID3", "SOURCE_GROUP_ID");
        mapping.createAndLink(inputGroup, targetGroup, "SOURCE_GROUP_NAME3", "SOURCE_GROUP_NAME");
        mapping.createAndLink(inputGroup, targetGroup, "SOURCE_GROUP_TYPE3", "SOURCE_GROUP_TYPE");
        // The cluster type lands in a column simply named TYPE.
        mapping.createAndLink(inputGroup, targetGroup, "SOURCE_GROUP_CLUSTER_TYPE3", "TYPE");
        mapping.addTransformation(target3Tx);
    }

    /**
     * Writes cluster summary rows from OutputGroup4 straight to the table.
     */
    protected void createTarget4(GroupImpl inputGroup) {

        Table target4 = TargetUtil.getInstance().createClusterSmryTable();
        Transformation target4Tx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation, "t_IDP_SOURCE_GROUP_SMRY");

        target4Tx.setProperty("TARGET_TABLE", target4);
        target4Tx.setProperty("TARGET_CONNECT_INFO", functionMappingMetadata.getTargetConnectInfo());

        Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, target4Tx);

        mapping.createAndLink(inputGroup, targetGroup, "PROFILE_VERSION_KEY_OUT4", "PROFILE_VERSION_KEY");
        mapping.createAndLink(inputGroup, targetGroup, "PROFILE_RUN_KEY_OUT4", "PROFILE_RUN_KEY");
        mapping.createAndLink(inputGroup, targetGroup, "SOURCE_GROUP_ID4", "SOURCE_GROUP_ID");
        // Profile task, record ID and record name are written to the abbreviated columns PT_ID,
        // PR_ID and PR_NAME.
        mapping.createAndLink(inputGroup, targetGroup, "PROFILE_TASK_ID4", "PT_ID");
        mapping.createAndLink(inputGroup, targetGroup, "PROFILE_RECORD_ID4", "PR_ID");
        mapping.createAndLink(inputGroup, targetGroup, "PROFILE_RECORD_NAME4", "PR_NAME");
        mapping.createAndLink(inputGroup, targetGroup, "SOURCE_ID4", "SOURCE_ID");
        mapping.createAndLink(inputGroup, targetGroup, "SOURCE_NAME4", "SOURCE_NAME");
        // CONNECTION_NAME and SOURCE_TYPE have no suffix in OutputGroup4, so their names are the
        // same on both sides.
        mapping.createAndLink(inputGroup, targetGroup, "CONNECTION_NAME", "CONNECTION_NAME");
        mapping.createAndLink(inputGroup, targetGroup, "SOURCE_TYPE", "SOURCE_TYPE");

        mapping.addTransformation(target4Tx);
    }

    /**
     * Writes cluster detail rows from OutputGroup5 straight to the table.
     */
    protected void createTarget5(GroupImpl inputGroup) {

        // The table name is given explicitly here, while the other target tables are created by
        // argument-free factory methods.
        Table target5 = TargetUtil.getInstance().createClusterDetailsTable("IDP_SOURCE_GROUP_DETAILS_PKFK");
        Transformation target5Tx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation, "t_IDP_SOURCE_GROUP_DETAILS_PKFK");

        target5Tx.setProperty("TARGET_TABLE", target5);
        target5Tx.setProperty("TARGET_CONNECT_INFO", functionMappingMetadata.getTargetConnectInfo());

        Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, target5Tx);

        mapping.createAndLink(inputGroup, targetGroup, "PROFILE_VERSION_KEY_OUT5", "PROFILE_VERSION_KEY");
        mapping.createAndLink(inputGroup, targetGroup, "PROFILE_RUN_KEY_OUT5", "PROFILE_RUN_KEY");
        mapping.createAndLink(inputGroup, targetGroup, "FUNCTION_KEY_OUT5", "FUNCTION_KEY");
        mapping.createAndLink(inputGroup, targetGroup, "ROW_IDENTIFIER5", "ROW_IDENTIFIER");
        mapping.createAndLink(inputGroup, targetGroup, "SOURCE_GROUP_ID5", "SOURCE_GROUP_ID");
        mapping.createAndLink(inputGroup, targetGroup, "PR_ID5", "PR_ID");
        mapping.createAndLink(inputGroup, targetGroup, "IS_VERIFIED5", "IS_VERIFIED");

        mapping.addTransformation(target5Tx);
    }

    /**
     * Writes the function result summary. It links OutputGroup1 directly, in parallel with the
     * expression path, so it receives the same keys as createTarget1 without the scaled
     * percentages.
     */
    protected Transformation createFuncResSmry(GroupImpl inputGroup) {

        Table funcResSmry = TargetUtil.getInstance().createFunctionResSmryTarget();
        Transformation funcResSmryTx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation, "t_DP_IDP_FUNC_RES_SMRY");

        Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, funcResSmryTx);

        funcResSmryTx.setProperty("TARGET_TABLE", funcResSmry);
        funcResSmryTx.setProperty("TARGET_CONNECT_INFO", functionMappingMetadata.getTargetConnectInfo());

        // Only the four key ports are linked. The percentage ports of OutputGroup1 are not written
        // to this target.
        mapping.createAndLink(inputGroup, targetGroup, "PROFILE_VERSION_KEY_OUT", "PROFILE_VERSION_KEY");
        mapping.createAndLink(inputGroup, targetGroup, "PROFILE_RUN_KEY_OUT", "PROFILE_RUN_KEY");
        mapping.createAndLink(inputGroup, targetGroup, "FUNCTION_KEY_OUT", "FUNCTION_KEY");
        mapping.createAndLink(inputGroup, targetGroup, "ROW_IDENTIFIER", "ROW_IDENTIFIER");

        mapping.addTransformation(funcResSmryTx);

        return funcResSmryTx;
    }

    /**
     * Turns each of the seven EST_* fractions into a percentage port. The source columns arrive
     * through the link below, and each new _OUT port computes column * 100.
     */
    protected Transformation createExpression(GroupImpl inputGroup) {

        Transformation exprTx = new TransformationImpl(mapping, Transformation.Type.eExpression, "t_DP_EXPRESSION");
        Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, exprTx);
        // Links the inference group into the input-output group. createTarget1 reads ports such as
        // ROW_IDENTIFIER and TOTAL_ROWS_IN_PARENT from this group by name, and none of them are
        // added here, so they must arrive through this link.
        mapping.link(inputGroup, exprGroup);

        // The input is decimal(10,5) and the output decimal(5,2). For example, 0.87345 * 100 gives
        // 87.345, stored with two decimals. Values above 999.99 do not fit this precision.
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "EST_PARENT_CONTAINMENT_PERCENT_OUT")
                .setIsOutput(true).setType(Platform.decimalDT).setPrecision(5).setScale(2).setPortExpression("EST_PARENT_CONTAINMENT_PERCENT * 100").build());
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "EST_CHILD_CONTAINMENT_PERCENT_OUT")
                .setIsOutput(true).setType(Platform.decimalDT).setPrecision(5).setScale(2).setPortExpression("EST_CHILD_CONTAINMENT_PERCENT * 100").build());
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "EST_PARENT_UNMATCHED_PERCENT_OUT")
                .setIsOutput(true).setType(Platform.decimalDT).setPrecision(5).setScale(2).setPortExpression("EST_PARENT_UNMATCHED_PERCENT * 100").build());
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "EST_CHILD_UNMATCHED_PERCENT_OUT")
                .setIsOutput(true).setType(Platform.decimalDT).setPrecision(5).setScale(2).setPortExpression("EST_CHILD_UNMATCHED_PERCENT * 100").build());
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "EST_PARENT_NULL_PERCENT_OUT")
                .setIsOutput(true).setType(Platform.decimalDT).setPrecision(5).setScale(2).setPortExpression("EST_PARENT_NULL_PERCENT * 100").build());
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "EST_CHILD_NULL_PERCENT_OUT")
                .setIsOutput(true).setType(Platform.decimalDT).setPrecision(5).setScale(2).setPortExpression("EST_CHILD_NULL_PERCENT * 100").build());
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "EST_OVERLAP_PERCENT_OUT")
                .setIsOutput(true).setType(Platform.decimalDT).setPrecision(5).setScale(2).setPortExpression("EST_OVERLAP_PERCENT * 100").build());

        // The other transformation that createExpression1 builds uses the same name
        // "t_DP_EXPRESSION".
        mapping.addTransformation(exprTx);

        return exprTx;
    }

    /**
     * Adds a running sequence number to the OutputGroup2 rows before createTarget2 writes them.
     */
    protected Transformation createExpression1(GroupImpl inputGroup) {

        Transformation exprTx = new TransformationImpl(mapping, Transformation.Type.eExpression, "t_DP_EXPRESSION");
        Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, exprTx);
        // OutputGroup2 is linked in, so its ports, such as SOURCE_COLUMN and IS_SOURCE_PK, reach
        // createTarget2 through this group.
        mapping.link(inputGroup, exprGroup);

        // A variable port that is neither input nor output, whose expression refers to itself. If
        // the engine keeps variable values between rows, it grows by 1 on each row.
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "SeqNumber@@@_Var")
                .setIsInput(false).setIsVariable(true).setIsOutput(false).setType(Platform.integerDT).setPrecision(10).setScale(0).setPortExpression("SeqNumber@@@_Var + 1").build());
        // Exposes the counter's current value under the name that createTarget2 links to
        // SEQ_NUMBER.
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "SEQ_NUMBER_@@@")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).setPortExpression("SeqNumber@@@_Var").build());

        mapping.addTransformation(exprTx);

        return exprTx;
    }

    /**
     * Builds the inference custom transformation. It has one input group and five output groups,
     * created in an order that fixes their indexes 0 to 5. The input ports link by name to the
     * output ports of createDimUpdate, so fromGroup must be that output group.
     */
    protected Transformation createPKFKInferenceCT(GroupImpl fromGroup) {

        Transformation pkfkInferenceTx = new TransformationImpl(mapping, Transformation.Type.eCustomTransformation, "t_DP_PKFKINFERENCE");
        pkfkInferenceTx.setProperty("MODULE_NAME@@@", "pmdppkfkinference");
        pkfkInferenceTx.setProperty("FUNCTION_NAME@@@", "dppkfkinference");

        // Group creation order defines getGroups() positions: input at 0, then OutputGroup1 to
        // OutputGroup5 at 1 to 5. generateMapping and every target depend on this order.
        Group pkfkInferenceInputGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", pkfkInferenceTx);
        Group pkfkInferenceOutputGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", pkfkInferenceTx);
        Group pkfkInferenceOutputGroup1 = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup2", pkfkInferenceTx);
        Group pkfkInferenceOutputGroup2 = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup3", pkfkInferenceTx);
        Group pkfkInferenceOutputGroup3 = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup4", pkfkInferenceTx);
        Group pkfkInferenceOutputGroup4 = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup5", pkfkInferenceTx);

        // The generated keys of the dimension update lose their "_@@@" suffix on the input side.
        // The function key port is named by funcCtxt, as in createDimUpdate.
        mapping.createAndLink(fromGroup, pkfkInferenceInputGroup, "PROFILE_VERSION_KEY_@@@", "PROFILE_VERSION_KEY");
        mapping.createAndLink(fromGroup, pkfkInferenceInputGroup, "PROFILE_RUN_KEY_@@@", "PROFILE_RUN_KEY");
        mapping.createAndLink(fromGroup, pkfkInferenceInputGroup, funcCtxt.getFunctionKey(), "FUNCTION_KEY");
        mapping.createAndLink(fromGroup, pkfkInferenceInputGroup, "SOURCE_GROUP_KEY_@@@", "SOURCE_GROUP_KEY");

        // Ports created with addPort and linked with linkColumn rather than createAndLink, so each
        // input port gets its own type and precision.
        Port columnValue = pkfkInferenceInputGroup.addPort(new PortImpl.Builder(pkfkInferenceInputGroup, "HASH_VALUE")
                .setIsOutput(false).setIsInput(true).setType(Platform.bigIntegerDT).setPrecision(19).setScale(0).build());
        mapping.linkColumn(fromGroup.getPort("HASH_VALUE"), columnValue);

        // FIELD_NAME enters under the name COLUMN_NAME, and FIELD_TYPE on the next pair under
        // COLUMN_TYPE.
        Port columnName = pkfkInferenceInputGroup.addPort(new PortImpl.Builder(pkfkInferenceInputGroup, "COLUMN_NAME")
                .setIsOutput(false).setIsInput(true).setType(Platform.stringDT).setPrecision(255).setScale(0).build());
        mapping.linkColumn(fromGroup.getPort("FIELD_NAME"), columnName);

        Port columnType = pkfkInferenceInputGroup.addPort(new PortImpl.Builder(pkfkInferenceInputGroup, "COLUMN_TYPE")
                .setIsOutput(false).setIsInput(true).setType(Platform.stringDT).setPrecision(255).setScale(0).build());
        mapping.linkColumn(fromGroup.getPort("FIELD_TYPE"), columnType);

        Port sourceId = pkfkInferenceInputGroup.addPort(new PortImpl.Builder(pkfkInferenceInputGroup, "SOURCE_ID")
                .setIsOutput(false).setIsInput(true).setType(Platform.stringDT).setPrecision(255).setScale(0).build());
        mapping.linkColumn(fromGroup.getPort("SOURCE_ID"), sourceId);

        Port hashNum = pkfkInferenceInputGroup.addPort(new PortImpl.Builder(pkfkInferenceInputGroup, "HASH_NUM")
                .setIsOutput(false).setIsInput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        mapping.linkColumn(fromGroup.getPort("HASH_NUM"), hashNum);

        // TOTAL_ROWS enters as ROW_COUNT. The other inputs keep their source names.
        Port rowCount = pkfkInferenceInputGroup.addPort(new PortImpl.Builder(pkfkInferenceInputGroup, "ROW_COUNT")
                .setIsOutput(false).setIsInput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        mapping.linkColumn(fromGroup.getPort("TOTAL_ROWS"), rowCount);

        Port basicTypeCount = pkfkInferenceInputGroup.addPort(new PortImpl.Builder(pkfkInferenceInputGroup, "BASIC_TYPE_COUNT")
                .setIsOutput(false).setIsInput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        mapping.linkColumn(fromGroup.getPort("BASIC_TYPE_COUNT"), basicTypeCount);


        // getPort is looked up by name on fromGroup, so each name passed to it must exist among
        // the ports added in createDimUpdate.
        Port sigKey = pkfkInferenceInputGroup.addPort(new PortImpl.Builder(pkfkInferenceInputGroup, "SIG_KEY")
                .setIsOutput(false).setIsInput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        mapping.linkColumn(fromGroup.getPort("SIG_KEY"), sigKey);

        Port nullCount = pkfkInferenceInputGroup.addPort(new PortImpl.Builder(pkfkInferenceInputGroup, "NULL_COUNT")
                .setIsOutput(false).setIsInput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        mapping.linkColumn(fromGroup.getPort("NULL_COUNT"), nullCount);

        Port zeroCount = pkfkInferenceInputGroup.addPort(new PortImpl.Builder(pkfkInferenceInputGroup, "ZERO_COUNT")
                .setIsOutput(false).setIsInput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        mapping.linkColumn(fromGroup.getPort("ZERO_COUNT"), zeroCount);

        Port emptyStringCount = pkfkInferenceInputGroup.addPort(new PortImpl.Builder(pkfkInferenceInputGroup, "EMPTY_STRING_COUNT")
                .setIsOutput(false).setIsInput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        mapping.linkColumn(fromGroup.getPort("EMPTY_STRING_COUNT"), emptyStringCount);

        Port avgMultiplicity = pkfkInferenceInputGroup.addPort(new PortImpl.Builder(pkfkInferenceInputGroup, "AVG_MULTIPLICITY")
                .setIsOutput(false).setIsInput(true).setType(Platform.doubleDT).setPrecision(19).setScale(2).build());
        mapping.linkColumn(fromGroup.getPort("AVG_MULTIPLICITY"), avgMultiplicity);

        Port basicType = pkfkInferenceInputGroup.addPort(new PortImpl.Builder(pkfkInferenceInputGroup, "BASIC_TYPE")
                .setIsOutput(false).setIsInput(true).setType(Platform.stringDT).setPrecision(2).setScale(0).build());
        mapping.linkColumn(fromGroup.getPort("BASIC_TYPE"), basicType);

        // OutputGroup1 holds the relationship rows. Its percentages are decimal(10,5) fractions
        // that createExpression later scales by 100.
        pkfkInferenceOutputGroup.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup, "PROFILE_VERSION_KEY_OUT")
                .setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        pkfkInferenceOutputGroup.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup, "PROFILE_RUN_KEY_OUT")
                .setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        pkfkInferenceOutputGroup.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup, "FUNCTION_KEY_OUT")
                .setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        pkfkInferenceOutputGroup.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup, "ROW_IDENTIFIER")
                .setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        pkfkInferenceOutputGroup.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup, "RELATION_TYPE")
                .setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0).build());
        pkfkInferenceOutputGroup.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup, "EST_PARENT_CONTAINMENT_PERCENT")
                .setIsOutput(true).setType(Platform.decimalDT).setPrecision(10).setScale(5).build());
        pkfkInferenceOutputGroup.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup, "EST_CHILD_CONTAINMENT_PERCENT")
                .setIsOutput(true).setType(Platform.decimalDT).setPrecision(10).setScale(5).build());
        pkfkInferenceOutputGroup.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup, "EST_PARENT_UNMATCHED_PERCENT")
                .setIsOutput(true).setType(Platform.decimalDT).setPrecision(10).setScale(5).build());
        pkfkInferenceOutputGroup.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup, "EST_CHILD_UNMATCHED_PERCENT")
                .setIsOutput(true).setType(Platform.decimalDT).setPrecision(10).setScale(5).build());
        pkfkInferenceOutputGroup.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup, "EST_PARENT_NULL_PERCENT")
                .setIsOutput(true).setType(Platform.decimalDT).setPrecision(10).setScale(5).build());
        pkfkInferenceOutputGroup.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup, "EST_CHILD_NULL_PERCENT")
                .setIsOutput(true).setType(Platform.decimalDT).setPrecision(10).setScale(5).build());
        pkfkInferenceOutputGroup.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup, "EST_OVERLAP_PERCENT")
                .setIsOutput(true).setType(Platform.decimalDT).setPrecision(10).setScale(5).build());
        pkfkInferenceOutputGroup.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup, "TOTAL_ROWS_IN_PARENT")
                .setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        pkfkInferenceOutputGroup.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup, "TOTAL_ROWS_IN_CHILD")
                .setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());

        // OutputGroup2 ports carry the suffix 1. SOURCE_ID and the other ports without a suffix
        // keep their plain names because createTarget2 links them that way.
        pkfkInferenceOutputGroup1.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup1, "PROFILE_VERSION_KEY_OUT1")
                .setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        pkfkInferenceOutputGroup1.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup1, "PROFILE_RUN_KEY_OUT1")
                .setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        pkfkInferenceOutputGroup1.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup1, "FUNCTION_KEY_OUT1")
                .setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        pkfkInferenceOutputGroup1.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup1, "ROW_IDENTIFIER1")
                .setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        pkfkInferenceOutputGroup1.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup1, "SOURCE_ID")
                .setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0).build());
        pkfkInferenceOutputGroup1.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup1, "SOURCE_COLUMN")
                .setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0).build());
        pkfkInferenceOutputGroup1.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup1, "IS_SOURCE_PK")
                .setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        pkfkInferenceOutputGroup1.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup1, "FIELD_POSITION")
                .setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());

        // OutputGroup3 ports carry the suffix 3 and feed createTarget3 directly.
        pkfkInferenceOutputGroup2.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup2, "PARENT_ID3")
                .setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0).build());
        pkfkInferenceOutputGroup2.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup2, "SOURCE_GROUP_ID3")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        pkfkInferenceOutputGroup2.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup2, "SOURCE_GROUP_NAME3")
                .setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(128).setScale(0).build());
        pkfkInferenceOutputGroup2.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup2, "SOURCE_GROUP_TYPE3")
                .setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(50).setScale(0).build());
        pkfkInferenceOutputGroup2.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup2, "SOURCE_GROUP_CLUSTER_TYPE3")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());

        // OutputGroup4 ports carry the suffix 4, except CONNECTION_NAME and SOURCE_TYPE, and feed
        // createTarget4 directly.
        pkfkInferenceOutputGroup3.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup3, "PROFILE_VERSION_KEY_OUT4")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        pkfkInferenceOutputGroup3.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup3,"PROFILE_RUN_KEY_OUT4")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        pkfkInferenceOutputGroup3.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup3, "SOURCE_GROUP_ID4")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        pkfkInferenceOutputGroup3.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup3,"PROFILE_TASK_ID4")
                .setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0).build());
        pkfkInferenceOutputGroup3.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup3,"PROFILE_RECORD_ID4")
                .setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0).build());
        pkfkInferenceOutputGroup3.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup3,"PROFILE_RECORD_NAME4")
                .setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0).build());
        pkfkInferenceOutputGroup3.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup3,"SOURCE_ID4")
                .setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0).build());
        pkfkInferenceOutputGroup3.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup3,"SOURCE_NAME4")
                .setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0).build());
        pkfkInferenceOutputGroup3.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup3,"CONNECTION_NAME")
                .setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0).build());
        pkfkInferenceOutputGroup3.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup3,"SOURCE_TYPE")
                .setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0).build());


        // OutputGroup5 ports carry the suffix 5 and feed createTarget5 directly.
        pkfkInferenceOutputGroup4.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup4, "PROFILE_VERSION_KEY_OUT5")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        pkfkInferenceOutputGroup4.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup4,"PROFILE_RUN_KEY_OUT5")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        pkfkInferenceOutputGroup4.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup4, "FUNCTION_KEY_OUT5")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        pkfkInferenceOutputGroup4.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup4,"ROW_IDENTIFIER5")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        pkfkInferenceOutputGroup4.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup4,"SOURCE_GROUP_ID5")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
        pkfkInferenceOutputGroup4.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup4,"PR_ID5")
                .setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0).build());
        pkfkInferenceOutputGroup4.addPort(new PortImpl.Builder(pkfkInferenceOutputGroup4,"IS_VERIFIED5")
                .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());

        // Registered after all six groups have their ports, so generateMapping can read the groups
        // by index as soon as this returns.
        mapping.addTransformation(pkfkInferenceTx);

        return pkfkInferenceTx;
    }
    
    /**
     * finds the multi-record function mapping metadata for function group.
     * @param funcGroup
     * @return AbstractFunctionMappingMetadata
     */
    protected abstract AbstractFunctionMappingMetadata populateFunctionMappingMetadata(
    		AbstractFunctionGroup funcGroup);
    
    /**
     * Called by generateMapping after the inference transformation is built, with the tuning found
     * in the profile task, which createSource has already required to be present. addProperties1
     * sets a base set of these properties from the same two arguments.
     */
    protected abstract void addProperties(Transformation pkfkInferenceTx, InterSourceStructuralInferenceTuning tuning);

    /**
     * Implementations append inside the parenthesis that createSource opens after the SIG_KEY join
     * and closes before the CASE_SENSITIVE filter. They must write one complete boolean expression
     * with no leading or trailing AND or OR. createSource passes the qualified source info table
     * name as qualifiedTable1Name, isDocumentedDataTypeComparison() as
     * isDocumentedDataTypeComparison, and whether the function group is a VirtualFunctionGroup as
     * isVirtualTask.
     */
    protected abstract void addKeyPredicatesToSqlQuery(StringBuilder sqlQuery, String qualifiedTable1Name,
    		boolean isDocumentedDataTypeComparison, boolean isVirtualTask);
    
    /**
     * Called once from the constructor with the metadata that populateFunctionMappingMetadata has
     * just returned. The result becomes funcCtxt, whose function key name createDimUpdate and
     * createPKFKInferenceCT share.
     */
    protected abstract AbstractMultiRecordFunctionContext getFunctionContext(AbstractFunctionMappingMetadata mappingMetadata);

    /**
     * Read once per createDimUpdate call and stored as the dimension update's
     * SOURCE_GROUP_KEY_INCR_VALUE, so it must be known when generateMapping runs.
     */
    protected abstract int getMaxClusterCount();
}
