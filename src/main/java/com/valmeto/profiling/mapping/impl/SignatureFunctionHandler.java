/*
 * Builds a profiling mapping, a graph of transformations linked group to group, that computes
 * value signatures for the selected fields of one record. generateMapping picks one of two paths.
 * For the signature function type, it reads the record through a source and adds name, type and
 * value ports per field in an expression. It then fans rows out through a router whose conditions
 * are all "true", and gives each router output group a pivoter over one contiguous slice of the
 * fields, feeding its own signature, expression and targets. Otherwise it reads stored per-field
 * value frequencies with a UNION ALL query and runs a single trim expression and signature chain.
 * The builders share the inherited mapping and fieldToElementMap, which a source builder must fill
 * before the expression or router read it.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.profile.InterSourceStructuralInferenceTuning;
import com.valmeto.metadata.profile.InterSourceTuningTrimValue;
import com.valmeto.metadata.profile.ProfileTuning;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.MappingColumnHint;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.grouping.FunctionGroup;
import com.valmeto.profiling.mapping.grouping.RecordFunctionGroup;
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
import com.valmeto.profiling.services.model.ProfileKeyIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignatureFunctionHandler extends AbstractSignatureFunctionHandler {

    /**
     * The same object handed to the superclass, cast to RecordFunctionGroup; construction throws
     * ClassCastException for any other FunctionGroup subtype.
     */
    private final RecordFunctionGroup functionGroup;

    /**
     * Maps each field of the record to its structural feature, which supplies its name, type and
     * precision. It stays null until createSource or createSource1 runs, and createExpression and
     * createRouter read it afterwards.
     */
    private Map<ProfileableField, StructuralFeature> fieldToElementMap;

    /**
     * Swaps the argument order to match the private constructor, which is the only way to create a
     * handler.
     */
    public static SignatureFunctionHandler newInstance(final FunctionGroup functionGroup,
                                                       final String mappingName) {
        return new SignatureFunctionHandler(mappingName, functionGroup);
    }

    private SignatureFunctionHandler(final String mappingName,
                                     final FunctionGroup functionGroup) {
        super(mappingName, functionGroup);
        this.functionGroup = (RecordFunctionGroup) functionGroup;
    }

    /**
     * Fills the inherited mapping and returns it; the type argument alone chooses between the
     * fan-out signature path and the single-chain path over stored frequencies.
     */
    public Mapping generateMapping(final FunctionGroup.FunctionGroupType type) {
        mapping.setSynchronous(true);
        mapping.setWeight(0);
        // The handler expects exactly one function in the group; the check only fires when
        // assertions are enabled.
        assert functionGroup.getFunctions().size() == 1;
        InterSourceStructuralInferenceTuning tuning = null;
        // The first inter-source structural inference tuning found wins; it supplies the case
        // sensitivity and trim rule used by every value expression below.
        for (final ProfileTuning profileTuning : functionGroup.getProfileTask().getProfileTunings()) {
            if (profileTuning instanceof InterSourceStructuralInferenceTuning) {
                tuning = (InterSourceStructuralInferenceTuning) profileTuning;
                break;
            }
        }
        Transformation signatureTx = null;
        if (type == FunctionGroup.FunctionGroupType.eSignatureFunction) {
            // The expression and router are built with this unclamped count, so they always carry
            // that many signature key ports and output groups even when there are fewer fields.
            int outputGroups = WORKER_THREADS_PER_MAPPING;
            final Transformation srcTx = createSource();
            final Transformation dimupdateTx = createDimUpdate((GroupImpl) srcTx.getGroups().get(0));
            final Transformation exprTx = createExpression((GroupImpl) dimupdateTx.getGroups().get(1), outputGroups, tuning);
            final Transformation routerTx = createRouter((GroupImpl) exprTx.getGroups().get(0), outputGroups);
            // Spread the fields over the router output groups, never using more groups than fields
            int columnsCount = functionGroup.getProfileableFields().size();
            if (columnsCount < outputGroups) {
                outputGroups = columnsCount;
            }
            // Example: 10 fields over 4 groups gives 2 per group with 2 left over, so the groups
            // take 3, 3, 2 and 2 fields starting at indexes 0, 3, 6 and 8. With 3 fields and 4
            // groups, outputGroups drops to 3 and each group takes one field.
            int columnsPerOutputGroup = columnsCount / outputGroups;
            int extraColumns = columnsCount - (columnsPerOutputGroup * outputGroups);
            int startIndex = 0;
            for (int i = 0; i < outputGroups; i++) {
                // Each slice gets its own RecordFunctionGroup on the same record holding only its
                // fields; createPivoter reads the slice's fields from it.
                RecordFunctionGroup group = new RecordFunctionGroup(functionGroup.getProfileableRecord());
                int columns = columnsPerOutputGroup;
                // The first extraColumns groups take one extra field each, which uses up the
                // remainder exactly.
                if (i < extraColumns) {
                    columns++;
                }
                for (int index = startIndex; index < startIndex + columns; index++) {
                    group.getProfileableFields().add(functionGroup.getProfileableFields().get(index));
                }
                // Group 0 of the router is its input group, so output group i sits at index i + 1;
                // passing i also selects the matching signature key port. Index 1 of the pivoter
                // is its output group.
                final Transformation pivoterTx = createPivoter((GroupImpl) routerTx.getGroups().get(i + 1), group, i);
                // Every slice gets its own signature transformation, expression and pair of
                // targets; the variable only holds the last one.
                signatureTx = createSignatureCT((GroupImpl) pivoterTx.getGroups().get(1));
                signatureTx.setProperty("DP_PROFILE_METADATA", functionGroup.getRuleSetBuilder().getMetedataExtension());
                final Transformation expressionTx = createExpression1((GroupImpl) signatureTx.getGroups().get(1),
                        tuning);
                createTarget1((GroupImpl) expressionTx.getGroups().get(0));
                createTarget2((GroupImpl) signatureTx.getGroups().get(2));
                // Advancing by the slice size keeps slices contiguous and disjoint, which matches
                // the key offsets computed in createExpression.
                startIndex += columns;
            }
        } else {

            // On this path the values come from the stored summary table, not from the record
            // itself, so no router or pivoter is built.
            final Transformation srcTx = createSource1(tuning);
            final Transformation dimupdateTx = createDimUpdate((GroupImpl) srcTx.getGroups().get(0));
            final Transformation exprTxtrim = createExpressionForTrim((GroupImpl) dimupdateTx.getGroups().get(1), tuning);

            // The trim expression's first group feeds the signature directly, and the same
            // metadata extension and targets are attached as on the fan-out path.
            signatureTx = createSignatureCT((GroupImpl) exprTxtrim.getGroups().get(0));
            signatureTx.setProperty("DP_PROFILE_METADATA", functionGroup.getRuleSetBuilder().getMetedataExtension());
            final Transformation expressionTx = createExpression1((GroupImpl) signatureTx.getGroups().get(1),
                    tuning);
            createTarget1((GroupImpl) expressionTx.getGroups().get(0));
            createTarget2((GroupImpl) signatureTx.getGroups().get(2));
        }


        return mapping;
    }

    @Override
    protected String getSourceIdentity() {
        // Also used as the literal SourceId value written into the generated SQL and expressions.
        return ProfileCommonUtility.getDatasourceIdentity(functionGroup.getProfileableRecord());

    }

    @Override
    protected int getRecordIndex() {
        return functionGroup.getRuleSetBuilder().getRecordIndex(functionGroup.getProfileableRecord());

    }

    /**
     * Builds one SELECT per selected field and joins them with UNION ALL. Each SELECT returns the
     * source id, column type and column name as literals, the stored FIELD_VALUE passed through
     * the tuning's expression, and FREQUENCY_COUNT. The tuning must not be null, and the table
     * hint must have a column hint for every field.
     */
    private Transformation createSource1(final InterSourceStructuralInferenceTuning tuning) {
        // Refills the shared field map, because the type and name literals below are read from it.
        fieldToElementMap = MappingGenUtil.buildProfileableFieldToDataAccessElementMap(functionGroup.getProfileableRecord());

        final String qualifiedTableName = getQualifiedTableNameForFieldVerboseSmryData(functionGroup.getTargetConnectInfo());
        final String sourceId = getSourceIdentity();
        final MappingTableHint tableHint = getTableHint(functionGroup.getMappingHints());
        assert tableHint != null;
        final boolean caseSensitive = tuning.isComparisonCaseSensitive();
        final InterSourceTuningTrimValue rule = tuning.getTrimValue();
        final StringBuilder sqlQuery = new StringBuilder();
        for (ProfileableField field : functionGroup.getProfileableFields()) {
            sqlQuery.append("SELECT " + " \n");
            // Single quotes inside each literal are doubled so the value stays one SQL string;
            // String.valueOf turns a null into the text "null".
            sqlQuery.append("'" + String.valueOf(sourceId).replace("'", "''") + "'" + " AS " + "\""
                    + "SourceId@@@" + "\"" + " , \n");
            sqlQuery.append("'" + String.valueOf(fieldToElementMap.get(field).getType().getName()).replace("'", "''")
                    + "'" + " AS " + "\""
                    + "ColumnType@@@" + "\"" + ", \n");
            sqlQuery.append("'" + String.valueOf(fieldToElementMap.get(field).getName()).replace("'", "''")
                    + "'" + " AS " + "\""
                    + "ColumnName@@@" + "\"" + ", \n");
            // The value column is named with suffix _1 whatever the field, so every branch of the
            // UNION ALL yields the same column names.
            sqlQuery.append(getExpression(caseSensitive, rule, "FIELD_VALUE", false) + " AS " + "\""
                    + "ColumnValue@@@_1" + "\"" + " , \n");
            sqlQuery.append("FREQUENCY_COUNT AS " + "\""
                    + "FREQUENCY@@@" + "\"");
            sqlQuery.append(" FROM " + qualifiedTableName + " WHERE \n");
            // The column hint for the field holds the version, run and function keys that pick the
            // rows stored for this field.
            final MappingColumnHint colHint = tableHint.getFieldHint(field.getName());
            assert colHint != null;
            final ProfileKeyIdentifier keyIdentifier = colHint.getKeyIdentifier();

            sqlQuery.append("PROFILE_VERSION_KEY = " + keyIdentifier.getProfileVersionKey()).append(" AND ");
            sqlQuery.append("PROFILE_RUN_KEY = " + keyIdentifier.getProfileRunKey()).append(" AND ");
            sqlQuery.append("FUNCTION_KEY = " + keyIdentifier.getProfileFunctionKey());
            // The comparison is by reference to the last list element, so every SELECT but the
            // final one is followed by UNION ALL.
            if (field != functionGroup.getProfileableFields().get(functionGroup.getProfileableFields().size() - 1)) {
                sqlQuery.append("\n UNION ALL \n");
            }
        }
        // The finished query string becomes a source transformation through the inherited helper.
        return createAndAddSource(sqlQuery.toString());

    }

    /**
     * Builds the field map and then lets the shared source creator build a source over the
     * selected fields, registered in this mapping.
     */
    private Transformation createSource() {
        final ProfileableRecord profileableRecord = functionGroup.getProfileableRecord();
        fieldToElementMap = MappingGenUtil.buildProfileableFieldToDataAccessElementMap(profileableRecord);
        return SourceCreatorSingleton.getInstance().getSourceCreator().createSource(profileableRecord,
                fieldToElementMap,
                functionGroup.getProfileableFields(),
                mapping, false);
    }

    /**
     * Creates one input/output group linked from the dim update output. For each field it adds
     * value, name and type ports suffixed with the field's column index, then one source id port,
     * a frequency port fixed at 1, and one signature key port per output group.
     */
    private Transformation createExpression(final GroupImpl inputGroup, final int outputGroups, final InterSourceStructuralInferenceTuning tuning) {
        final Transformation exprTx = new TransformationImpl(mapping,
                Transformation.Type.eExpression,
                "t_DP_EXPRESSION");
        final Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup,
                null /*No name for the Group as only 1 group*/, exprTx);
        mapping.link(inputGroup, exprGroup);
        final boolean caseSensitive = tuning.isComparisonCaseSensitive();
        final InterSourceTuningTrimValue rule = tuning.getTrimValue();
        final List<ProfileableField> selectedFields = functionGroup.getProfileableFields();
        for (final ProfileableField field : selectedFields) {
            final StructuralFeature element = fieldToElementMap.get(field);
            // The raw value is always converted to text with TO_CHAR. Only fields that need no
            // conversion get the case and trim expression on top; converted fields keep plain
            // TO_CHAR and take their precision from the data's string length.
            final String fieldExpr = "TO_CHAR(" + element.getName() + ")";
            if (MappingGenUtil.needsConversion(element)) {
                exprGroup.addPort(new PortImpl.Builder(exprGroup, "ColumnValue@@@_"
                        + functionGroup.getRuleSetBuilder().getColumnIndex(field)).
                        setIsInput(false).setIsOutput(true).setType(Platform.stringDT).
                        setPrecision(getStringDTPrecision(MappingGenUtil.getStringLengthForData(element))).setScale(0).
                        setPortExpression(fieldExpr).
                        build());
            } else {
                exprGroup.addPort(new PortImpl.Builder(exprGroup, "ColumnValue@@@_"
                        + functionGroup.getRuleSetBuilder().getColumnIndex(field)).
                        setIsInput(false).setIsOutput(true).setType(Platform.stringDT).
                        setPrecision(getStringDTPrecision(element.getPrecision())).setScale(0).
                        setPortExpression(getExpression(caseSensitive, rule, fieldExpr, false)).
                        build());
            }
            //Add columnName port
            exprGroup.addPort(new PortImpl.Builder(exprGroup,
                    "ColumnName@@@_"
                            + functionGroup.getRuleSetBuilder().getColumnIndex(field)).
                    setIsInput(false).setIsOutput(true).setType(Platform.stringDT).
                    setPrecision(255).setScale(0).
                    setPortExpression("'" + MappingGenUtil.escapeSingleQuote(field.getName()) + "'").
                    build());
            //Add columnType port
            exprGroup.addPort(new PortImpl.Builder(exprGroup,
                    "ColumnType@@@_"
                            + functionGroup.getRuleSetBuilder().getColumnIndex(field)).
                    setIsInput(false).setIsOutput(true).setType(Platform.stringDT).
                    setPrecision(255).setScale(0).
                    setPortExpression("'" + MappingGenUtil.escapeSingleQuote(element.getType().getName()) + "'").
                    build());
        }
        //Add sourceId port
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "SourceId@@@").
                setIsOutput(true).setType(Platform.stringDT).
                setPrecision(255).setScale(0).
                setPortExpression("'" + MappingGenUtil.escapeSingleQuote(ProfileCommonUtility.getDatasourceIdentity(functionGroup.getProfileableRecord())) + "'").
                build());
        //Add frequency port
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "FREQUENCY@@@").
                setIsOutput(true).setType(Platform.integerDT).
                setPrecision(10).setScale(0).
                setPortExpression("1").build());
        //Construct sequence generator expression
        int columnsCount = functionGroup.getProfileableFields().size();
        // Each key port is the record's signature key plus three times the number of fields placed
        // in earlier groups. Example: 10 fields over 4 groups gives offsets 0, 9, 18 and 24,
        // matching the slices built in generateMapping.
        int columnsPerOutputGroup = columnsCount / outputGroups;
        int extraColumns = columnsCount - (columnsPerOutputGroup * outputGroups);
        int columns = 0;
        for (int i = 0; i < outputGroups; i++) {
            String expression =
                    new StringBuilder(SequenceGenerator.createSigKeyPort(functionGroup.getRuleSetBuilder().
                            getRecordIndex(functionGroup.getProfileableRecord())))
                            .append("+").append(3 * columns).toString();
            exprGroup.addPort(new PortImpl.Builder(exprGroup, SequenceGenerator.createSigKeyPort(
                    functionGroup.getRuleSetBuilder().getRecordIndex(functionGroup.getProfileableRecord())) + (i)).
                    setIsOutput(true).setType(Platform.integerDT).
                    setPrecision(10).setScale(0).
                    setPortExpression(expression).build());
            // The running count is advanced after the port is added, so group i only sees the
            // fields of groups 0 to i-1.
            columns += columnsPerOutputGroup;
            if (i < extraColumns) {
                columns++;
            }
        }
        mapping.addTransformation(exprTx);
        return exprTx;
    }

    /**
     * The router's input group takes every field's three ports plus source id and frequency from
     * the expression. Each of the outputGroups output groups declares all of those ports and every
     * signature key port.
     */
    private Transformation createRouter(final GroupImpl srcGroup, final int outputGroups) {
        final Transformation routerTx = new TransformationImpl(mapping,
                Transformation.Type.eRouter,
                "t_DP_ROUTER");
        final Group routerInputGroup = new GroupImpl(Group.GroupType.eInputGroup,
                "router", routerTx);
        final List<Group> routerOutputGroups = new ArrayList<Group>();
        //Add output groups
        for (int i = 0; i < outputGroups; i++) {
            // Groups are named OutputGroup1 upwards; the condition map uses these names as keys.
            final Group routerOutputGroup = new GroupImpl(Group.GroupType.eOutputGroup,
                    "OutputGroup" + (i + 1), routerTx);
            routerOutputGroups.add(routerOutputGroup);
        }
        final List<ProfileableField> selectedFields =
                functionGroup.getProfileableFields();
        //HashMap<GroupName,Condition)
        final HashMap<String, String> routerConditions = new HashMap<String, String>();
        // Every field is linked in and declared on every output group, so each group carries the
        // whole row; the pivoter later picks its slice.
        for (final ProfileableField field : selectedFields) {
            final StructuralFeature element = fieldToElementMap.get(field);
            mapping.createAndLink(srcGroup, routerInputGroup, "ColumnValue@@@_"
                    + functionGroup.getRuleSetBuilder().getColumnIndex(field),
                    "ColumnValue@@@_"
                            + functionGroup.getRuleSetBuilder().getColumnIndex(field));
            mapping.createAndLink(srcGroup, routerInputGroup, "ColumnName@@@_"
                            + functionGroup.getRuleSetBuilder().getColumnIndex(field),
                    "ColumnName@@@_"
                            + functionGroup.getRuleSetBuilder().getColumnIndex(field));
            mapping.createAndLink(srcGroup, routerInputGroup, "ColumnType@@@_"
                            + functionGroup.getRuleSetBuilder().getColumnIndex(field),
                    "ColumnType@@@_"
                            + functionGroup.getRuleSetBuilder().getColumnIndex(field));
            int i = 1;
            for (final Group group : routerOutputGroups) {
                // The value port precision follows the same rule as in createExpression, so
                // converted fields take the data string length.
                if (MappingGenUtil.needsConversion(element)) {
                    //add output ports
                    group.addPort(new PortImpl.Builder(group,
                            "ColumnValue@@@_"
                                    + functionGroup.getRuleSetBuilder().getColumnIndex(field)).
                            setIsInput(false).setIsOutput(true).setType(Platform.stringDT).
                            setPrecision(getStringDTPrecision(MappingGenUtil.getStringLengthForData(element))).setScale(0).
                            build());
                } else {
                    group.addPort(new PortImpl.Builder(group,
                            "ColumnValue@@@_"
                                    + functionGroup.getRuleSetBuilder().getColumnIndex(field)).
                            setIsInput(false).setIsOutput(true).setType(Platform.stringDT).
                            setPrecision(getStringDTPrecision(element.getPrecision())).setScale(0).
                            build());
                }
                group.addPort(new PortImpl.Builder(group,
                        "ColumnName@@@_"
                                + functionGroup.getRuleSetBuilder().getColumnIndex(field)).
                        setIsInput(false).setIsOutput(true).setType(Platform.stringDT).
                        setPrecision(255).setScale(0).
                        build());
                group.addPort(new PortImpl.Builder(group,
                        "ColumnType@@@_"
                                + functionGroup.getRuleSetBuilder().getColumnIndex(field)).
                        setIsInput(false).setIsOutput(true).setType(Platform.stringDT).
                        setPrecision(255).setScale(0).
                        build());
                i++;
            }
        }
        mapping.createAndLink(srcGroup, routerInputGroup, "SourceId@@@",
                "SourceId@@@");
        mapping.createAndLink(srcGroup, routerInputGroup, "FREQUENCY@@@",
                "FREQUENCY@@@");
        //Create input port one by one
        //Create output ports  we need N output ports for N groups.
        for (int i = 0; i < routerOutputGroups.size(); i++) {
            // Signature key port i is created on the router input and linked from the expression's
            // key port with the same suffix.
            final Group group = routerOutputGroups.get(i);
            //Input
            final Port sigKey = routerInputGroup.addPort(new PortImpl.Builder(routerInputGroup, SequenceGenerator.createSigKeyPort(
                    functionGroup.getRuleSetBuilder().getRecordIndex(functionGroup.getProfileableRecord()))
                    + i).
                    setIsOutput(false).setIsInput(true).setType(Platform.integerDT).
                    setPrecision(10).setScale(0).
                    build());
            // Each group's condition is the literal "true", so every row goes to every output
            // group.
            mapping.linkColumn(srcGroup.getPort(SequenceGenerator.createSigKeyPort(functionGroup.getRuleSetBuilder().
                    getRecordIndex(functionGroup.getProfileableRecord())) + i), sigKey);
            //Condition
            routerConditions.put(group.getName(), new StringBuilder().append("true").toString());
            //Output
            group.addPort(new PortImpl.Builder(group,
                    "SourceId@@@").
                    setIsOutput(true).setType(Platform.stringDT).
                    setPrecision(255).setScale(0).

                    build());
            group.addPort(new PortImpl.Builder(group,
                    "FREQUENCY@@@").
                    setIsOutput(true).setType(Platform.integerDT).
                    setPrecision(10).setScale(0).
                    build());
            //Output group signature key ports
            for (int j = 0; j < routerOutputGroups.size(); j++) {
                // All outputGroups key ports are declared on each output group, although each
                // pivoter links only the one matching its index.
                group.addPort(new PortImpl.Builder(group,
                        SequenceGenerator.createSigKeyPort(functionGroup.getRuleSetBuilder().
                                getRecordIndex(functionGroup.getProfileableRecord())) + j).
                        setIsOutput(true).setType(Platform.integerDT).
                        setPrecision(10).setScale(0).
                        build());
            }
        }
        //Add TX properties;
        routerTx.setProperty("PARTITION_POINT_ENABLED@@@", "true");
        // The conditions map is stored whole as the router property, next to the partition point
        // flag set just above.
        routerTx.setProperty("ROUTER_CONDITION@@@", routerConditions);
        mapping.addTransformation(routerTx);
        return routerTx;
    }


    /**
     * Links one router output group into a custom transformation set by module and function name.
     * The parameter shadows the field: it holds only the slice's fields, while record index and
     * column indexes still come from the handler's own group.
     */
    private Transformation createPivoter(final GroupImpl exprGroup, final RecordFunctionGroup functionGroup, final int groupIndex) {
        final Transformation pivoterTx = new TransformationImpl(mapping,
                Transformation.Type.eCustomTransformation, "t_DP_PVT_VERBOSE");
        pivoterTx.setProperty("MODULE_NAME@@@", "pmdppivoter");
        pivoterTx.setProperty("FUNCTION_NAME@@@", "dppivoter");
        final GroupImpl pivoterInGroup = new GroupImpl(
                Group.GroupType.eInputGroup,
                "InputGroup1", pivoterTx);
        final GroupImpl pivoterOutGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1",
                pivoterTx);
        // Shared ports take suffix _in1, while per-field ports are numbered by position within the
        // slice.
        mapping.createAndLink(exprGroup, pivoterInGroup,
                "SourceId@@@",
                "SourceId@@@" + "_in1");
        mapping.createAndLink(exprGroup, pivoterInGroup,
                "FREQUENCY@@@",
                "FREQUENCY@@@" + "_in1");
        // Only the key port for this group index is linked, and it arrives under the unsuffixed
        // key name plus _in1.
        mapping.createAndLink(exprGroup, pivoterInGroup,
                SequenceGenerator.createSigKeyPort(this.functionGroup.getRuleSetBuilder().
                        getRecordIndex(this.functionGroup.getProfileableRecord())) + groupIndex,
                SequenceGenerator.createSigKeyPort(this.functionGroup.getRuleSetBuilder().
                        getRecordIndex(this.functionGroup.getProfileableRecord())) + "_in1"
        );
        final List<ProfileableField> selectedFields =
                functionGroup.getProfileableFields();
        // Numbering restarts at 1 for each slice, so the input ports run from _in1 to _in<slice
        // size> whatever the fields' column indexes are.
        int index = 1;
        for (final ProfileableField field : selectedFields) {
            mapping.createAndLink(exprGroup, pivoterInGroup,
                    "ColumnName@@@_"
                            + this.functionGroup.getRuleSetBuilder().getColumnIndex(field),
                    "ColumnName@@@" + "_in" + index);

            mapping.createAndLink(exprGroup, pivoterInGroup,
                    "ColumnType@@@_"
                            + this.functionGroup.getRuleSetBuilder().getColumnIndex(field),
                    "ColumnType@@@" + "_in" + index);
            mapping.createAndLink(exprGroup, pivoterInGroup,
                    "ColumnValue@@@_"
                            + this.functionGroup.getRuleSetBuilder().getColumnIndex(field),
                    "ColumnValue@@@" + "_in" + index);
            index++;
        }
        // The output declares one name, value and type set and no numbered copies, so it has the
        // same columns whatever the slice size.
        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup,
                "ColumnName@@@").
                setIsInput(false).setIsOutput(true).setType(Platform.stringDT).
                setPrecision(255).setScale(0).
                build());
        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup,
                "ColumnValue@@@").
                setIsInput(false).setIsOutput(true).setType(Platform.stringDT).
                setPrecision(255).setScale(0).
                build());
        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "ColumnType@@@").
                setIsInput(false).setIsOutput(true).setType(Platform.stringDT).
                setPrecision(255).setScale(0).
                build());
        // Frequency goes out at precision 19, wider than the 10 digits it has on the input side.
        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "FREQUENCY@@@").
                setIsInput(false).setIsOutput(true).setType(Platform.integerDT).
                setPrecision(19).setScale(0).
                build());
        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "SourceId@@@").
                setIsInput(false).setIsOutput(true).setType(Platform.stringDT).
                setPrecision(255).setScale(0).
                build());
        // The key leaves under the base signature key name with no group suffix, so every
        // pivoter's output uses the same column names.
        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, SequenceGenerator.createSigKeyPort(this.functionGroup.getRuleSetBuilder().
                getRecordIndex(this.functionGroup.getProfileableRecord()))).
                setIsInput(false).setIsOutput(true).setType(Platform.integerDT).
                setPrecision(10).setScale(0).build());
        mapping.addTransformation(pivoterTx);
        return pivoterTx;
    }

}
