/*
 * Builds a data-flow mapping that computes value signatures for the columns of one virtual record,
 * in one of two shapes chosen by generateMapping. For the signature function type, it reads the
 * record's rows, turns each column into string value, name and type ports, and fans them out
 * through a router. Each router group feeds a pivoter that handles one slice of the columns,
 * followed by a signature transformation and two targets. For any other type, it reads already
 * stored per-value frequency rows with a generated UNION ALL query and sends them through a single
 * signature chain without router or pivoters. Each builder creates a transformation, links it to a
 * group of the previous one, registers it on the shared mapping and returns it, so the calls must
 * run in the order generateMapping uses.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.profile.InterSourceStructuralInferenceTuning;
import com.valmeto.metadata.profile.InterSourceTuningTrimValue;
import com.valmeto.metadata.profile.ProfileTuning;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.profiling.mapping.MappingColumnHint;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.VirtualRecordSummary;
import com.valmeto.profiling.mapping.grouping.FunctionGroup;
import com.valmeto.profiling.mapping.grouping.VirtualFunctionGroup;
import com.valmeto.profiling.mapping.grouping.VirtualRecordFunctionGroup;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Mapping;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;
import com.valmeto.profiling.mapping.metadata.impl.GroupImpl;
import com.valmeto.profiling.mapping.metadata.impl.PortImpl;
import com.valmeto.profiling.mapping.metadata.impl.TransformationImpl;
import com.valmeto.profiling.mapping.source.SourceCreatorSingleton;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;
import com.valmeto.profiling.mapping.utils.SequenceGenerator;
import com.valmeto.profiling.mapping.utils.VirtualProfileUtil;
import com.valmeto.profiling.services.model.ProfileKeyIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class VirtualSignatureFunctionHandler extends AbstractSignatureFunctionHandler {

    /**
     * Static factory; the caller supplies the mapping name and the group whose single virtual
     * function is profiled.
     */
    public static VirtualSignatureFunctionHandler newInstance(
            VirtualFunctionGroup functionGroup, String mappingName) {
        return new VirtualSignatureFunctionHandler(mappingName, functionGroup);
    }

    /**
     * Narrowed view of the group passed to the superclass, giving access to the record summary,
     * field summaries and rule-set builder used throughout.
     */
    private final VirtualRecordFunctionGroup functionGroup;

    /**
     * The cast throws ClassCastException when the group is a VirtualFunctionGroup of any other
     * subtype, so only record-level groups can be handled.
     */
    private VirtualSignatureFunctionHandler(String mappingName,
            VirtualFunctionGroup functionGroup) {
        super(mappingName, functionGroup);
        this.functionGroup = (VirtualRecordFunctionGroup) functionGroup;
    }

    /**
     * Fills the inherited mapping and returns it, choosing the signature-function pipeline or the
     * stored-summary pipeline from the type. The first InterSourceStructuralInferenceTuning found
     * among the task's tunings supplies the case and trim rules both pipelines use.
     */
    public Mapping generateMapping(FunctionGroup.FunctionGroupType type) {
        mapping.setSynchronous(true);
        mapping.setWeight(0);
        // Only enabled with assertions on, so production runs do not check that a single virtual
        // function is present.
        assert functionGroup.getVirtualFunctions().size() == 1;
        InterSourceStructuralInferenceTuning tuning = null;
        for (ProfileTuning profileTuning : functionGroup.getProfileTask()
                .getProfileTunings()) {
            if (profileTuning instanceof InterSourceStructuralInferenceTuning) {
                tuning = (InterSourceStructuralInferenceTuning) profileTuning;
                break;
            }
        }
        Transformation signatureTx = null;
        if (type == FunctionGroup.FunctionGroupType.eSignatureFunction) {
            // The expression and router below are built with this full worker count, before it is
            // reduced to the column count.
            int outputGroups = WORKER_THREADS_PER_MAPPING;
            Transformation srcTx = createSource();
            Transformation dimupdateTx = createDimUpdate((GroupImpl) srcTx.getGroups().get(0));
            Transformation exprTx = createExpression((GroupImpl) dimupdateTx.getGroups().get(1), outputGroups, tuning);
            // The router copies every row to every output group, and each group later gets a
            // pivoter limited to its own slice of the columns.
            Transformation routerTx = createRouter((GroupImpl) exprTx.getGroups().get(0), outputGroups);
            // Columns are split as evenly as possible, with the first extraColumns groups taking
            // one more column. Example: 10 columns and 4 groups give columnsPerOutputGroup 2 and
            // extraColumns 2, so the groups take 3, 3, 2 and 2 columns starting at indexes 0, 3, 6
            // and 8.
            int columnsCount = functionGroup.getProfileableFieldSummaries().size();
            if (columnsCount < outputGroups)
                outputGroups = columnsCount;
            int columnsPerOutputGroup = columnsCount / outputGroups;
            int extraColumns = columnsCount - columnsPerOutputGroup * outputGroups;
            int startIndex = 0;
            for (int i = 0; i < outputGroups; i++) {
                // The sub-group shares the record summary but holds only this slice of field
                // summaries, so createPivoter links only these columns.
                VirtualRecordFunctionGroup group = new VirtualRecordFunctionGroup(functionGroup.getVirtualRecordSummary());
                int columns = columnsPerOutputGroup;
                if (i < extraColumns)
                    columns++;
                for (int index = startIndex; index < startIndex + columns; index++)
                    group.getProfileableFieldSummaries().add(
                            functionGroup.getProfileableFieldSummaries()
                                    .get(index));
                // Router group i + 1 is used because createRouter creates its input group before
                // the output groups OutputGroup1..n. When columns are fewer than workers, router
                // groups past the clamped count get no pivoter.
                Transformation pivoterTx = createPivoter((GroupImpl) routerTx.getGroups().get(i + 1), group, i);
                // Each pass builds its own signature chain; signatureTx keeps only the last one,
                // and the method returns the mapping, not it.
                signatureTx = createSignatureCT((GroupImpl) pivoterTx.getGroups().get(1));
                signatureTx.setProperty("DP_PROFILE_METADATA", functionGroup.getRuleSetBuilder().getMetedataExtension());
                Transformation expressionTx = createExpression1((GroupImpl) signatureTx.getGroups().get(1), tuning);
                createTarget1((GroupImpl) expressionTx.getGroups().get(0));
                createTarget2((GroupImpl) signatureTx.getGroups().get(2));
                // Advances past this slice so the next group starts at the next unused field
                // summary.
                startIndex = startIndex + columns;
            }
        } else {
            // Stored-summary pipeline: rows already carry one column value and its frequency each,
            // so no router or pivoter is built.
            Transformation srcTx = createSource1(tuning);
            Transformation dimupdateTx = createDimUpdate((GroupImpl) srcTx.getGroups().get(0));
            Transformation exprTxtrim = createExpressionForTrim((GroupImpl) dimupdateTx.getGroups().get(1), tuning);
            signatureTx = createSignatureCT((GroupImpl) exprTxtrim.getGroups().get(0));
            signatureTx.setProperty("DP_PROFILE_METADATA", functionGroup.getRuleSetBuilder().getMetedataExtension());
            Transformation expressionTx = createExpression1((GroupImpl) signatureTx.getGroups().get(1), tuning);
            createTarget1((GroupImpl) expressionTx.getGroups().get(0));
            createTarget2((GroupImpl) signatureTx.getGroups().get(2));
        }
        return mapping;
    }

    /**
     * Identifies the source by the virtual record summary's source ID, which createExpression also
     * writes into the SourceId@@@ port.
     */
    @Override
    protected String getSourceIdentity() {
        return functionGroup.getVirtualRecordSummary().getSourceID();
    }

    /**
     * The record's index in the virtual rule-set builder; the same index is passed to
     * SequenceGenerator.createSigKeyPort to name the signature key ports.
     */
    @Override
    protected int getRecordIndex() {
        return functionGroup.getVirtualProfileRuleSetBuilder()
                .getRecordIndex(functionGroup.getVirtualRecordSummary());
    }

    /**
     * Builds one SELECT per profileable field over the verbose summary table in the target
     * connection, joined with UNION ALL, and wraps the query in a source transformation. Every
     * branch yields the same five aliases, so each row carries source ID, column type, column
     * name, the case/trim-adjusted value and its stored frequency count.
     */
    private Transformation createSource1(InterSourceStructuralInferenceTuning tuning) {
       	String qualifiedTableName = getQualifiedTableNameForFieldVerboseSmryData(functionGroup.getTargetConnectInfo());
        String sourceId=getSourceIdentity();
        MappingTableHint tableHint = getTableHint(functionGroup.getMappingHints());
        // Only checked with assertions enabled; a missing table hint otherwise fails at the
        // getFieldHint call below.
        assert tableHint != null;
        boolean caseSensitive =tuning.isComparisonCaseSensitive();
		InterSourceTuningTrimValue rule=tuning.getTrimValue();
		StringBuilder sqlQuery = new StringBuilder(); 		
        for(VirtualRecordSummary.FieldSummary field : functionGroup.getProfileableFieldSummaries()){
        	sqlQuery.append("SELECT  \n");
        	// Source ID, type name and mangled name are inserted as string literals, so each
        	// branch tags its rows with its own column.
        	sqlQuery.append("'"+sourceId+"'"+" AS "+"\""+"SourceId@@@"+"\""+" , \n");
        	sqlQuery.append("'"+field.getType().getName()+"'"+" AS "+"\""+"ColumnType@@@"+"\""+", \n");
            sqlQuery.append("'"+field.getMangledName()+"'"+" AS "+"\""+"ColumnName@@@"+"\""+", \n");
            
        	// FIELD_VALUE is rewritten by getExpression with the tuning's case and trim rules, so
        	// values are compared the same way as in createExpression.
        	sqlQuery.append(getExpression(caseSensitive, rule, "FIELD_VALUE",true)+" AS "+"\""+"ColumnValue@@@_1"+"\""+" , \n");        	 
            sqlQuery.append("FREQUENCY_COUNT AS \"FREQUENCY@@@\"");
        	
            sqlQuery.append(" FROM "+qualifiedTableName+ " WHERE \n");
        	// The field's hint supplies the version, run and function keys that select only that
        	// column's stored rows.
        	MappingColumnHint colHint= tableHint.getFieldHint(field.getName());
        	assert colHint!= null;
            ProfileKeyIdentifier keyIdentifier= colHint.getKeyIdentifier();
             
            sqlQuery.append("PROFILE_VERSION_KEY = "+keyIdentifier.getProfileVersionKey()).append(" AND ");
            sqlQuery.append("PROFILE_RUN_KEY = "+keyIdentifier.getProfileRunKey()).append(" AND ");
            sqlQuery.append("FUNCTION_KEY = "+keyIdentifier.getProfileFunctionKey());
             
            // UNION ALL goes between branches only: it is skipped after the field that is the same
            // object as the list's last entry. With fields A, B and C the query reads SELECT A
            // UNION ALL SELECT B UNION ALL SELECT C.
            if(field != functionGroup.getProfileableFieldSummaries().get(functionGroup.getProfileableFieldSummaries().size()-1)){
            	sqlQuery.append("\n UNION ALL \n");
            }
        }
        return createAndAddSource(sqlQuery.toString());
    }
    
    /**
     * Resolves the profileable record by the virtual record's ID, taking the first result, and
     * lets the shared source creator build a source over the selected field summaries inside this
     * mapping.
     */
    private Transformation createSource() {
    	String recordID=functionGroup.getVirtualRecordSummary().getProfileableRecordID();
		ProfileableRecord profileableRecord=(ProfileableRecord)(VirtualProfileUtil.getInstance().getRecordResolver().resolveProfileableRecords(functionGroup.getVirtualProfileTask(), Arrays.asList(recordID))).get(0);
 		return SourceCreatorSingleton.getInstance().getSourceCreator().
        createSource(profileableRecord, functionGroup.getProfileableFieldSummaries(), mapping, false);
    }

    /**
     * Adds one input-output expression group fed by the given group. For each field it adds three
     * string output ports, for value, name and type, suffixed with the field's rule-set column
     * index, plus a source ID port, a frequency port and one signature-key port per output group.
     * The router reads all of these ports by name.
     */
    private Transformation createExpression(GroupImpl inputGroup, int outputGroups, InterSourceStructuralInferenceTuning tuning) {
        Transformation exprTx = new TransformationImpl(mapping, Transformation.Type.eExpression, "t_DP_EXPRESSION");
        Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, exprTx);
        mapping.link(inputGroup, exprGroup);
        boolean caseSensitive =tuning.isComparisonCaseSensitive();
		InterSourceTuningTrimValue rule=tuning.getTrimValue();
        List<VirtualRecordSummary.FieldSummary> selectedFields=functionGroup.getProfileableFieldSummaries();
        for (VirtualRecordSummary.FieldSummary field : selectedFields) {
            String fieldExpr = "TO_CHAR(" + field.getMangledName()
                    + ")";
            // Types that need conversion keep the plain TO_CHAR value, with precision taken from
            // the type's string length; other types get the case and trim rules applied and keep
            // the field's own precision.
            if (MappingGenUtil.needsConversion(field.getType())) {
                exprGroup.addPort(new PortImpl.Builder(exprGroup, "ColumnValue@@@_"+ functionGroup.getVirtualProfileRuleSetBuilder().getColumnIndex(field))
                        .setIsInput(false)
                        .setIsOutput(true)
                        .setType(Platform.stringDT)
                        .setPrecision( getStringDTPrecision(MappingGenUtil
                                .getStringLengthForDataType(field.getType(),
                                        field.getPrecision())))
                        .setScale(0).setPortExpression(fieldExpr).build());
            } else {
                exprGroup.addPort(new PortImpl.Builder(exprGroup, "ColumnValue@@@_"
                        + functionGroup.getVirtualProfileRuleSetBuilder().getColumnIndex(field))
                        .setIsInput(false)
                        .setIsOutput(true)
                        .setType(Platform.stringDT)
                        .setPrecision( getStringDTPrecision(field.getPrecision())).setScale(0)
                        .setPortExpression(getExpression(caseSensitive, rule, fieldExpr,false))
                        .build());
            }
            // Column name and type are constant string literals, with single quotes escaped so
            // names containing quotes still form valid literals.
            exprGroup.addPort(new PortImpl.Builder(exprGroup, "ColumnName@@@_"
                    + functionGroup.getVirtualProfileRuleSetBuilder().getColumnIndex(field))
                    .setIsInput(false)
                    .setIsOutput(true)
                    .setType(Platform.stringDT)
                    .setPrecision(255)
                    .setScale(0)
                    .setPortExpression("'"
                            + MappingGenUtil.escapeSingleQuote(field.getName())
                            + "'").build());
            exprGroup.addPort(new PortImpl.Builder(exprGroup, "ColumnType@@@_"
                    + functionGroup.getVirtualProfileRuleSetBuilder().getColumnIndex(field))
                    .setIsInput(false)
                    .setIsOutput(true)
                    .setType(Platform.stringDT)
                    .setPrecision(255)
                    .setScale(0)
                    .setPortExpression(
                            "'" + MappingGenUtil.escapeSingleQuote(field.getType().getName())
                                    + "'").build());
        }
        exprGroup
                .addPort(new PortImpl.Builder(exprGroup, "SourceId@@@")
                        .setIsOutput(true)
                        .setType(Platform.stringDT)
                        .setPrecision(255)
                        .setScale(0)
                        .setPortExpression(
                        		"'" + MappingGenUtil.escapeSingleQuote(functionGroup.getVirtualRecordSummary().getSourceID()) + "'").build());
        // Each source row counts once; the constant 1 fills the same FREQUENCY@@@ port that the
        // stored-summary query fills from FREQUENCY_COUNT.
        exprGroup
                .addPort(new PortImpl.Builder(exprGroup, "FREQUENCY@@@")
                        .setIsOutput(true)
                        .setType(Platform.integerDT)
                        .setPrecision(10)
                        .setScale(0)
                        .setPortExpression(
                                "1").build());         
        // Same split rule as generateMapping, so key port i adds 3 times the number of columns
        // given to the groups before i. With 10 columns and 4 groups the offsets are 0, 9, 18 and
        // 24. When columns are fewer than groups, columnsPerOutputGroup is 0 and the first
        // columnsCount groups take one column each, which matches the reduced split in
        // generateMapping.
        int columnsCount = functionGroup.getProfileableFieldSummaries().size();
        int columnsPerOutputGroup = columnsCount / outputGroups;
        int extraColumns = columnsCount - columnsPerOutputGroup * outputGroups;
        int columns = 0;
        for (int i = 0; i < outputGroups; i++) {
            // The expression is the record's key port name followed by + and the offset, while the
            // port itself is named with that key name followed by i.
            String expression = SequenceGenerator
            .createSigKeyPort(functionGroup.getVirtualProfileRuleSetBuilder()
                    .getRecordIndex(functionGroup.getVirtualRecordSummary()))
            + "+"
            + (3 * columns);
            exprGroup
                    .addPort(new PortImpl.Builder(exprGroup, SequenceGenerator.createSigKeyPort(
                            functionGroup.getVirtualProfileRuleSetBuilder()
                            .getRecordIndex(functionGroup
                                    .getVirtualRecordSummary()))
                            + i)
                            .setIsOutput(true)
                            .setType(Platform.integerDT)
                            .setPrecision(10)
                            .setScale(0)
                            .setPortExpression(expression)
                            .build());
            columns += columnsPerOutputGroup;
            if(i < extraColumns){
                columns++;
            }
        }
        mapping.addTransformation(exprTx);
        return exprTx;
    }

    /**
     * Creates a router with one input group and outputGroups output groups. Every output group
     * carries the ports for all fields plus source ID, frequency and every signature-key port, so
     * any one group can feed the pivoter of any slice.
     */
    private Transformation createRouter(GroupImpl srcGroup, int outputGroups) {

        Transformation routerTx = new TransformationImpl(mapping,
                Transformation.Type.eRouter, "t_DP_ROUTER");
        Group routerInputGroup = new GroupImpl(Group.GroupType.eInputGroup,
                "router", routerTx);
        List<Group> routerOutputGroups = new ArrayList<Group>();
        for (int i = 0; i < outputGroups; i++) {
            Group routerOutputGroup = new GroupImpl(Group.GroupType.eOutputGroup,
                    "OutputGroup" + (i + 1), routerTx);
            routerOutputGroups.add(routerOutputGroup);
        }
        List<VirtualRecordSummary.FieldSummary> selectedFields=functionGroup.getProfileableFieldSummaries();
        for (VirtualRecordSummary.FieldSummary field : selectedFields) {
            // Each field's three expression ports are linked into the router input under the same
            // names.
            mapping.createAndLink(srcGroup,
                    routerInputGroup, "ColumnValue@@@_"
                            + functionGroup.getVirtualProfileRuleSetBuilder().getColumnIndex(field),
                            "ColumnValue@@@_"
                    + functionGroup.getVirtualProfileRuleSetBuilder().getColumnIndex(field));
            mapping.createAndLink(srcGroup,
                    routerInputGroup, "ColumnName@@@_"
                            + functionGroup.getVirtualProfileRuleSetBuilder().getColumnIndex(field),
                    "ColumnName@@@_"
                            + functionGroup.getVirtualProfileRuleSetBuilder().getColumnIndex(field));
            mapping.createAndLink(srcGroup,
                    routerInputGroup, "ColumnType@@@_"
                            + functionGroup.getVirtualProfileRuleSetBuilder().getColumnIndex(field),
                    "ColumnType@@@_"
                            + functionGroup.getVirtualProfileRuleSetBuilder().getColumnIndex(field));
            int i = 1;
            for (Group group : routerOutputGroups) {
                // Output ports repeat the typing rule from createExpression, so each routed value
                // keeps the precision it had upstream.
                if (MappingGenUtil.needsConversion(field.getType())) {
                    group.addPort(new PortImpl.Builder(group, "ColumnValue@@@_"
                            + functionGroup.getVirtualProfileRuleSetBuilder().getColumnIndex(field))
                            .setIsInput(false)
                            .setIsOutput(true)
                            .setType(Platform.stringDT)
                            .setPrecision( getStringDTPrecision(MappingGenUtil
                                    .getStringLengthForDataType(field.getType(),
                                            field.getPrecision())))
                            .setScale(0).build());
                } else {
                    group.addPort(new PortImpl.Builder(group, "ColumnValue@@@_"
                            + functionGroup.getVirtualProfileRuleSetBuilder().getColumnIndex(field))
                            .setIsInput(false)
                            .setIsOutput(true)
                            .setType(Platform.stringDT)
                            .setPrecision( getStringDTPrecision(field.getPrecision()))
                            .setScale(0).build());
                }
                group.addPort(new PortImpl.Builder(group, "ColumnName@@@_"
                        + functionGroup.getVirtualProfileRuleSetBuilder().getColumnIndex(field))
                        .setIsInput(false)
                        .setIsOutput(true)
                        .setType(Platform.stringDT)
                        .setPrecision(255)
                        .setScale(0).build());
                group.addPort(new PortImpl.Builder(group, "ColumnType@@@_"
                        + functionGroup.getVirtualProfileRuleSetBuilder().getColumnIndex(field))
                        .setIsInput(false)
                        .setIsOutput(true)
                        .setType(Platform.stringDT)
                        .setPrecision(255)
                        .setScale(0).build());
                i++;
            }
        }
        mapping.createAndLink(srcGroup, routerInputGroup, "SourceId@@@",
                "SourceId@@@");
        mapping.createAndLink(srcGroup, routerInputGroup, "FREQUENCY@@@",
                "FREQUENCY@@@");
        // Group conditions are keyed by group name; each is "true", so every row is copied to all
        // output groups.
        HashMap<String, String> routerConditions = new HashMap<String, String>();
        for (int i = 0; i < routerOutputGroups.size(); i++) {
            Group group = routerOutputGroups.get(i);
            
            // Signature-key input i is created here and linked from the expression port of the
            // same name, one per output group.
            Port sigKey= routerInputGroup
            .addPort(new PortImpl.Builder(
                    routerInputGroup,
                    SequenceGenerator.createSigKeyPort(functionGroup
                            .getVirtualProfileRuleSetBuilder().getRecordIndex(
                                    functionGroup.getVirtualRecordSummary()))
                            + i).setIsOutput(false).setIsInput(true)
                    .setType(Platform.integerDT).setPrecision(10)
                    .setScale(0).build());
            
            mapping.linkColumn(srcGroup.getPort(SequenceGenerator.createSigKeyPort(functionGroup
                            .getVirtualProfileRuleSetBuilder().getRecordIndex(
                                    functionGroup.getVirtualRecordSummary()))
                            + i),sigKey);

            routerConditions.put(group.getName(), "true");
            group.addPort(new PortImpl.Builder(group, "SourceId@@@")
                    .setIsOutput(true).setType(Platform.stringDT)
                    .setPrecision(255).setScale(0).build());
            group.addPort(new PortImpl.Builder(group, "FREQUENCY@@@")
                    .setIsOutput(true).setType(Platform.integerDT)
                    .setPrecision(10).setScale(0).build());
            // Every output group gets all outputGroups key ports, not just its own; createPivoter
            // later picks the one matching its group index.
            for (int j = 0; j < routerOutputGroups.size(); j++) {
                group
                        .addPort(new PortImpl.Builder(group, SequenceGenerator
                                .createSigKeyPort(functionGroup
                                        .getVirtualProfileRuleSetBuilder()
                                        .getRecordIndex(
                                                functionGroup
                                                        .getVirtualRecordSummary()))
                                + j).setIsOutput(true).setType(Platform.integerDT)
                        .setPrecision(10).setScale(0).build());
            }
        }
        // Marks the router as a partition point, so each output branch can run as its own pipeline
        // stage.
        routerTx.setProperty("PARTITION_POINT_ENABLED@@@", "true");
        routerTx.setProperty("ROUTER_CONDITION@@@",routerConditions);
        mapping.addTransformation(routerTx);
        return routerTx;
    }

    /**
     * Builds a custom pivoter that takes the columns of the given sub-group as numbered inputs and
     * declares a single set of name, value, type, frequency, source ID and key outputs. The
     * parameter functionGroup holds only the slice, while this.functionGroup supplies the rule-set
     * builder and record summary.
     */
    private Transformation createPivoter(GroupImpl exprGroup, VirtualRecordFunctionGroup functionGroup, int groupIndex) {
        Transformation pivoterTx = new TransformationImpl(mapping,
                Transformation.Type.eCustomTransformation, "t_DP_PVT_VERBOSE");
        // The pivoter's behavior comes from the named external module and function; this class
        // only declares its ports.
        pivoterTx.setProperty("MODULE_NAME@@@", "pmdppivoter");
        pivoterTx.setProperty("FUNCTION_NAME@@@", "dppivoter");
        GroupImpl pivoterInGroup = new GroupImpl(Group.GroupType.eInputGroup,
                "InputGroup1", pivoterTx);
        GroupImpl pivoterOutGroup = new GroupImpl(Group.GroupType.eOutputGroup,
                "OutputGroup1", pivoterTx);
        mapping.createAndLink(exprGroup, pivoterInGroup,
                "SourceId@@@", "SourceId@@@_in1");
        mapping.createAndLink(exprGroup, pivoterInGroup,
                "FREQUENCY@@@", "FREQUENCY@@@_in1");
        // Takes key port groupIndex from the router group, which is the port whose offset
        // createExpression computed for this slice, and feeds it to the single key input.
        mapping.createAndLink(exprGroup, pivoterInGroup,
                SequenceGenerator
                        .createSigKeyPort(this.functionGroup
                                .getVirtualProfileRuleSetBuilder()
                                .getRecordIndex(this.functionGroup.getVirtualRecordSummary()))
                        + groupIndex, SequenceGenerator
                        .createSigKeyPort(this.functionGroup
                                .getVirtualProfileRuleSetBuilder()
                                .getRecordIndex(this.functionGroup.getVirtualRecordSummary()))
                        + "_in1");
        List<VirtualRecordSummary.FieldSummary> selectedFields=functionGroup.getProfileableFieldSummaries();
        // Input suffixes are renumbered from 1 within the slice, while upstream port names keep
        // the rule-set column index. Example: a slice holding columns with indexes 3, 4 and 5
        // links them to _in1, _in2 and _in3.
        int index = 1;
        for (VirtualRecordSummary.FieldSummary field : selectedFields) {
            this.mapping.createAndLink(exprGroup, pivoterInGroup,
                    "ColumnName@@@_" + this.functionGroup.getVirtualProfileRuleSetBuilder().getColumnIndex(field),
                    "ColumnName@@@_in" + index);
            this.mapping.createAndLink(exprGroup, pivoterInGroup,
                    "ColumnType@@@_" + this.functionGroup.getVirtualProfileRuleSetBuilder().getColumnIndex(field),
                    "ColumnType@@@_in" + index);
            this.mapping.createAndLink(exprGroup, pivoterInGroup,
                    "ColumnValue@@@_" + this.functionGroup.getVirtualProfileRuleSetBuilder().getColumnIndex(field),
                    "ColumnValue@@@_in" + index);
            index++;
        }
        // Output value and name ports are fixed at precision 255, whatever the input precision of
        // the slice's values.
        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup,
                "ColumnName@@@")
                .setIsInput(false)
                .setIsOutput(true)
                .setType(Platform.stringDT)
                .setPrecision(255)
                .setScale(0).build());
        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup,
                "ColumnValue@@@")
                .setIsInput(false)
                .setIsOutput(true)
                .setType(Platform.stringDT)
                .setPrecision(255)
                .setScale(0).build());
        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup,
                "ColumnType@@@")
                .setIsInput(false)
                .setIsOutput(true)
                .setType(Platform.stringDT)
                .setPrecision(255)
                .setScale(0).build());
        // Frequency leaves with precision 19, wider than the precision 10 used for it upstream.
        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup,
                "FREQUENCY@@@").setIsInput(false).setIsOutput(true)
                .setType(Platform.integerDT).setPrecision(19).setScale(0)
                .build());
        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup,
                "SourceId@@@")
                .setIsInput(false)
                .setIsOutput(true)
                .setType(Platform.stringDT)
                .setPrecision(255)
                .setScale(0).build());
        // The key output uses the bare key port name without an index, unlike the numbered ports
        // on the router side.
        pivoterOutGroup
                .addPort(new PortImpl.Builder(pivoterOutGroup, SequenceGenerator
                        .createSigKeyPort(this.functionGroup
                                .getVirtualProfileRuleSetBuilder()
                                .getRecordIndex(
                                        this.functionGroup
                                                .getVirtualRecordSummary())))
                        .setIsInput(false).setIsOutput(true)
                        .setType(Platform.integerDT).setPrecision(10)
                        .setScale(0).build());
        this.mapping.addTransformation(pivoterTx);
        return pivoterTx;
    }
}
