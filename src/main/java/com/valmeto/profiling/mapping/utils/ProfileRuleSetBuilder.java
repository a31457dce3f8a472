/*
 * Builds the text of a profiling rule set by appending formatted template blocks to the shared
 * ruleSet buffer, then exposes that text and the indices it assigned. addSourceMetaData must run
 * before the verbose column list and the source, column and inter-source function writers, because
 * it resolves each profileable field's data type into fieldTypeMap and fills the record and column
 * index maps that they all read back when they print a column entry. Each function block is chosen
 * by comparing the definition's function type string, and the definition is then cast to the
 * matching subclass. The getters return those indices and the finished buffer text.
 */
package com.valmeto.profiling.mapping.utils;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.sourcespec.DerivedFieldSet;
import com.valmeto.metadata.common.sourcespec.ExpressionSet;
import com.valmeto.metadata.common.sourcespec.RuleBinding;
import com.valmeto.metadata.common.sourcespec.RuleOutput;
import com.valmeto.metadata.common.types.Type;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.profile.AggregateFunction;
import com.valmeto.metadata.profile.Condition;
import com.valmeto.metadata.profile.DataDomainGroup;
import com.valmeto.metadata.profile.DistinctValueCountFunction;
import com.valmeto.metadata.profile.FieldFunction;
import com.valmeto.metadata.profile.FilterCriteria;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.InterSourceStructuralAnalysisFunction;
import com.valmeto.metadata.profile.Key;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableDataDomain;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.RecordFunction;
import com.valmeto.metadata.profile.RedundancyAnalysisFunction;
import com.valmeto.metadata.profile.ReferentialIntegrityFunction;
import com.valmeto.metadata.profile.RowCountFunction;
import com.valmeto.metadata.profile.VerbosePolicy;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecUtils;
import com.valmeto.platform.utils.sourcespecconverter.impl.SourceSpecUtilsImpl;
import com.valmeto.products.statistics.impl.utils.StatisticsHelperFactory;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.MappingColumnHint;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.sdk.statistics.StatisticsException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ProfileRuleSetBuilder
 * <p>
 * {@link ProfileRuleSetBuilder} is an implementation of the {@link IDPRuleSetBuilder}
 * contract. {@link ProfileRuleSetBuilder} is backed by the
 * {@link ProfileAbstractRuleSetBuilder} for ruleset generation.
 * </p>
 */
public class ProfileRuleSetBuilder extends ProfileAbstractRuleSetBuilder implements IDPRuleSetBuilder {

    /**
     * Written into the rule set header and returned unchanged by getRepositoryName.
     */
    protected final String repositoryName;

    /**
     * Written as the last header argument and returned unchanged by getParentIdentifier.
     */
    protected final String parentIdentifier;

    /**
     * Reads a record's source spec into a signature whose source output fields and derived field
     * sets give the field types.
     */
    private final SourceSpecUtils specUtil;
    /**
     * Filled only by addSourceMetaData and never cleared, so types gathered for earlier records
     * stay available to every later writer; a field missing from this map makes the later
     * dataType.getName() calls throw NullPointerException.
     */
    private Map<ProfileableField, Type> fieldTypeMap = new HashMap<ProfileableField, Type>();

    /**
     * ProfileRuleSetBuilder Constructor.
     *
     * @param repositoryName
     * @param parentIdentifier
     */
    public ProfileRuleSetBuilder(final String repositoryName,
                                 final String parentIdentifier) {
        this.repositoryName = repositoryName;
        this.parentIdentifier = parentIdentifier;
        // One signature extractor per builder, shared by every record processed in
        // addSourceMetaData.
        this.specUtil = new SourceSpecUtilsImpl();
    }

    @Override
    protected void addSourceMetaData(Collection<ProfileableRecord> profileRecordList, List<MappingTableHint> mappingHints) {
        // recordIndex counts records in iteration order across the whole collection, while
        // columnIndex restarts at 0 for each record; two records with three and two fields get
        // positions (0,0),(0,1),(0,2),(1,0),(1,1).
        int recordIndex = 0;
        int columnIndex = 0;
        IMFRuntime imfRuntime = IMFRuntime.getInstance();
        for (ProfileableRecord record : profileRecordList) {
            SourceSpecSignature signature = specUtil.extractSignature(record.getSourceSpec());
            Set<SourceSpecSignature.SourceOutputField> srcFields = signature.getSourceOutputFields();
            Set<SourceSpecSignature.FieldProcessor> derivedFieldSets = signature.getDerivedFieldSets();

            // Decides whether source output fields are matched by their name or by their physical
            // name.
            boolean isUseMangledName =
                    ProfileCommonUtility.isUseMangledName(record.getSourceSpec());
            //Get Source fields types
            for (SourceSpecSignature.SourceOutputField field : srcFields) {
                // Matching is case-insensitive and stops at the first profileable field with that
                // name, so a later field with the same name gets no type from this source field.
                String srcOutputFieldName = isUseMangledName ? field.getName() : field.getPhysicalName();
                for (ProfileableField profileableField : record.getProfileableFields()) {
                    if (profileableField.getName().equalsIgnoreCase(srcOutputFieldName)) {
                        fieldTypeMap.put(profileableField, field.getType());
                        break;
                    }
                }
            }
            //Get derived fields types
            for (SourceSpecSignature.FieldProcessor fieldSet : derivedFieldSets) {
                for (SourceSpecSignature.ProcessorOutputField output : fieldSet.getOutputFields()) {
                    for (ProfileableField profileableField : record.getProfileableFields()) {
                        if (profileableField.getName().equalsIgnoreCase(output.getName())) {
                            fieldTypeMap.put(profileableField, output.getType());
                            break; 
                        }
                    }
                }
            }

            String dsoName = ProfileCommonUtility.getSourceName(record);
            String dsIdentity = ProfileCommonUtility.getDatasourceIdentity(record);

            //Check if source has source filter applied
            String filterCondition = "0";
            for(FilterCriteria filter:record.getSourceFilters()){
                if(filter.isEnabled()) {
                    filterCondition = "1";
                    break;
                }
            }

            // A statistics key is fetched only when column functions exist and the record has a
            // data source operation; if the lookup throws or returns null, the header gets an
            // empty string.
            String statKey = "";
            if (!fieldFunctionMap.keySet().isEmpty()) {
                DataSourceOperation dso = ProfileCommonUtility.getDSO(record);
                if (dso != null) {
                    try {
                        statKey =
                                StatisticsHelperFactory.getStatisticsHelper(dso).getStatisticsKey();
                    } catch (StatisticsException exe) {
                    } catch (Exception ex) {
                    }
                    if (statKey == null) {
                        statKey = "";
                    }
                }
            }

            // The record's repository identity is rendered as a string and written into the header
            // along with its name.
            String profileableRecordId =
                imfRuntime.identityToString(imfRuntime.getIObjectInfo(record).getIdentity());
            //Write the Record Source header info
            ruleSet.append(String.format(RS_SRC_TEMPLATE_HEADER,
                                         dsIdentity, Integer.valueOf(recordIndex),
                                         dsoName,
                                         (record.getSourceSpec().getDerivedFieldSets().size() ==
                                          0 &&
                                          ProfileCommonUtility.isRelationalConnection(record)) ?
                                         "1" : "0", dsIdentity,
                                         filterCondition, statKey, profileableRecordId,
                                         record.getName()));
            List<ProfileableField> fieldList = record.getProfileableFields();
            // Column positions restart for every record, so a column index is only meaningful
            // together with its record index.
            columnIndex = 0;
            MappingTableHint tableHint = null;
            // Uses the first mapping hint whose source id equals this record's datasource
            // identity; with no match, every column is written with an empty inferred type and no
            // formats.
            for (MappingTableHint hint : mappingHints) {
                if (hint.getSourceId().equals(dsIdentity)) {
                    tableHint = hint;
                    break;
                }
            }
            //Add data type info to each field
            for (ProfileableField field : fieldList) {
                DataType dataType = (DataType)fieldTypeMap.get(field);
                // A column hint is looked up by the field's name within the matched table hint.
                MappingColumnHint colHint = (tableHint == null)? null : tableHint.getFieldHint(field.getName());
                ruleSet.append(String.format(DP_COL_INFERRED_DT, dataType.getName(), recordIndex,
                                             columnIndex, field.getName(),
                                             colHint == null ? "" : parseInferredDataType(colHint.getInferredDataType())));
                if(colHint != null) {
                    // getFormats returns at most one format, so a hinted column adds zero or one
                    // format entry before its footer.
                    List<String> formats = getFormats(colHint.getInferredDataType());
                    for(String format:formats){
                        ruleSet.append(String.format(DP_COL_FORMAT, format));
                    }
                }
                ruleSet.append(DP_COL_INFERRED_DT_FOOTER);
                // Indices are stored as strings, so getColumnIndex parses them back and the
                // template calls pass them straight through.
                recordIndexMap.put(field, String.valueOf(recordIndex));
                fieldIndexMap.put(field, String.valueOf(columnIndex));
                columnIndex++;
            }

            ruleSet.append(RS_SRC_TEMPLATE_FOOTER);
            // Later writers use record2Index to print the record position of a source or
            // primary-key block.
            record2Index.put(record, recordIndex);
            recordIndex++;
        }
    }

    @Override
    protected void addColVerboseList(Collection<ProfileableRecord> profileableRecords) {
        // Each verbose field is printed with its type, record index, column index and name, which
        // all come from addSourceMetaData.
        ruleSet.append(DP_VERBOSE_COL_LIST_HEADER);
        List<ProfileableField> profileableFieldList = getVerboseFields(profileableRecords);

        for (ProfileableField profileableField : profileableFieldList) {
            DataType dataType = (DataType)fieldTypeMap.get(profileableField);
            ruleSet.append(String.format(DP_COL, dataType.getName(),
                                         recordIndexMap.get(profileableField),
                                         fieldIndexMap.get(profileableField),
                                         profileableField.getName()));
        }
        ruleSet.append(DP_VERBOSE_COL_LIST_FOOTER);
    }

    @Override
    protected void addRuleSetHeader(ProfileTask profileTask) {
        // The rule set header joins the profile id, task name, repository name, last-saved time
        // and parent identifier.
        String profileId = MappingGenUtil.getProfileId(profileTask);
        // In SimpleDateFormat the character 0 is not a pattern letter, so ".000000" is printed as
        // literal text and the fraction of a second is always six zeros.
        SimpleDateFormat formatter =
            new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.000000");
        ruleSet.append(String.format(RULESET_HEADER, "", 1,
                                     profileTask.getName(), repositoryName,
                                     formatter.format(profileTask.getTimeLastSaved()),
                                     profileId, parentIdentifier));
    }

    /**
     * Writes one block for each record that has record functions, made of its source descriptor,
     * all its columns and then one entry for each function type it recognises.
     */
    @Override
    protected void addSrcFunction() {
        if (!recordFunctionMap.keySet().isEmpty()) {
            ProfileableRecord record = null;
            List<RecordFunction> functionDefinitionList = null;
            List<ProfileableField> columns = null;
            // Records come out in the key order of recordFunctionMap, while their printed position
            // comes from record2Index rather than from this loop.
            Iterator<ProfileableRecord> iterator = recordFunctionMap.keySet().iterator();
            while (iterator.hasNext()) {
                record = iterator.next();
                String dsoName = ProfileCommonUtility.getSourceName(record);

                String dsIdentity = ProfileCommonUtility.getDatasourceIdentity(record);
                functionDefinitionList = recordFunctionMap.get(record);

                //Check if source has source filter applied
                String filterCondition = "0";
                for(FilterCriteria filter:record.getSourceFilters()){
                    if(filter.isEnabled()) {
                        filterCondition = "1";
                        break;
                    }
                }
                // Unlike the record header, the source flag here depends only on whether the
                // connection is relational, not on derived field sets.
                ruleSet.append(DP_SRC_FUNC_HEADER);
                //Write Source data
                ruleSet.append(String.format(DP_SOURCE,
                                             dsIdentity,
                                             record2Index.get(record),
                                             dsoName,
                                             ProfileCommonUtility.isRelationalConnection(record) ?
                                             "1" : "0", dsIdentity,filterCondition));


                //Write individual columns
                columns = record.getProfileableFields();
                // Every profileable field of the record is listed, not only the fields the
                // functions use.
                for (ProfileableField profileableField : columns) {
                    DataType dataType = (DataType)fieldTypeMap.get(profileableField);
                    ruleSet.append(String.format(DP_COL, dataType.getName(),
                                                 recordIndexMap.get(profileableField),
                                                 fieldIndexMap.get(profileableField),
                                                 profileableField.getName()));
                }

                ruleSet.append(DP_SOURCE_FOOTER);

                Integer functionIndex = null;

                for (RecordFunction recordFunction : functionDefinitionList) {
                    // The function index comes from functionDef2Index; a definition missing from
                    // it yields a null index.
                    functionIndex = functionDef2Index.get(recordFunction);

                    // Function types other than the three matched here add nothing between the
                    // source footer and the block footer, and no enabled check is made for record
                    // functions.
                    if ("SFN_ROWCOUNT".equals(recordFunction.getFunctionType())) {
                        ruleSet.append(String.format(ROW_COUNT, "", functionIndex,
                                                     recordFunction.getName()));

                        // A row count is assumed to be a RowCountFunction; its group-by fields, if
                        // any, are written as column entries.
                        List<ProfileableField> groupByFields =
                            ((RowCountFunction)recordFunction).getGroupByFields();

                        addGroupByColums(groupByFields);
                        ruleSet.append(ROW_COUNT_FOOTER);
                    } else if ("SFN_CANDIDATE_KEY_EVAL".equals(recordFunction.getFunctionType())) {
                        // Candidate key and functional dependency blocks both list the function's
                        // selected fields as columns, and they differ only in their templates.
                        ruleSet.append(String.format(CANDIDATE_KEY, "", functionIndex,
                                                     recordFunction.getName(), 1));
                        List<ProfileableField> selectedFieldsList =
                            recordFunction.getSelectedFields();

                        for (ProfileableField field : selectedFieldsList) {
                            DataType dataType = (DataType)fieldTypeMap.get(field);
                            ruleSet.append(String.format(DP_COL, dataType.getName(),
                                                         recordIndexMap.get(field),
                                                         fieldIndexMap.get(field),
                                                         field.getName()));
                        }
                        ruleSet.append(CANDIDATE_KEY_FOOTER);
                    } else if ("SFN_FN_DEPENDENCY".equals(recordFunction.getFunctionType())) {
                        ruleSet.append(String.format(FUNC_DEPENDENCY, "", functionIndex,
                                                     recordFunction.getName()));
                        List<ProfileableField> selectedFieldsList =
                            recordFunction.getSelectedFields();
                        for (ProfileableField field : selectedFieldsList) {
                            DataType dataType = (DataType)fieldTypeMap.get(field);
                            ruleSet.append(String.format(DP_COL, dataType.getName(),
                                                         recordIndexMap.get(field),
                                                         fieldIndexMap.get(field),
                                                         field.getName()));
                        }
                        ruleSet.append(FUNC_DEPENDENCY_FOOTER);
                    }

                }

                ruleSet.append(DP_SRC_FUNC_FOOTER);
            }
        }
    }

    /**
     * Writes one column-function block for each field that has field functions, giving the field's
     * column entry and then one entry for each enabled function of a recognised type.
     */
    @Override
    protected void addColFunction() {
        if (!fieldFunctionMap.keySet().isEmpty()) {
            ProfileableField field = null;
            List<FieldFunction> functionDefinitionList = null;
            Iterator<ProfileableField> iterator = fieldFunctionMap.keySet().iterator();
            while (iterator.hasNext()) {
                field = iterator.next();
                functionDefinitionList = fieldFunctionMap.get(field);
                ruleSet.append(COLFUNC_HEADER);
                DataType dataType = (DataType)fieldTypeMap.get(field);
                ruleSet.append(String.format(DP_COL, dataType.getName(),
                                             recordIndexMap.get(field),
                                             fieldIndexMap.get(field),
                                             field.getName()));

                Integer functionIndex = null;
                for (FieldFunction definition : functionDefinitionList) {
                    // The index is read before the enabled check, but a disabled definition is
                    // skipped and writes nothing.
                    functionIndex = functionDef2Index.get(definition);
                    if(!definition.isEnabled()) continue;
                    if ("CFN_DISTINCT".equals(definition.getFunctionType())) {
                        DistinctValueCountFunction dvcFunction =
                            (DistinctValueCountFunction)definition;
                        // Any verbose policy other than NO_ROW loads rows at verbose level; NO_ROW
                        // gives "NO" and "NORMAL".
                        String loadRows =
                            (definition.getVerbosePolicy() != VerbosePolicy.NO_ROW) ? "YES" : "NO";
                        String verbosity =
                            (definition.getVerbosePolicy() != VerbosePolicy.NO_ROW) ? "VERBOSE" :
                            "NORMAL";
                        ruleSet.append(String.format(DVC_COLFUNC, functionIndex, loadRows,
                                                     verbosity,
                                                     definition.getName()));

                        List<ProfileableField> groupByFields =
                            dvcFunction.getGroupByFields();
                        addGroupByColums(groupByFields);
                        // The rule name is empty unless the field is virtual and found in a
                        // derived field set, as worked out by getRuleName.
                        ruleSet.append(String.format(DVC_DP_RULE, getRuleName(field)));

                    } else if ("CFN_DOMAIN_INFERENCE".equals(definition.getFunctionType())) {
                        ruleSet.append(String.format(DOM_INF_COLFUNC, "", functionIndex,
                                                     definition.getName()));
                        ruleSet.append(String.format(DP_RULE, getRuleName(field)));
                        ruleSet.append(DOM_INF_COLFUNC_FOOTER);
                    } else if ("CFN_DATA_DOMAIN_INFERENCE".equals(definition.getFunctionType())) {
                        // Data domain inference always loads rows at verbose level, whatever its
                        // verbose policy.
                        String loadRows = "YES";
                        String verbosity = "VERBOSE";
                        ruleSet.append(String.format(DATA_DOM_INF_COLFUNC, "", functionIndex,
                                                     definition.getName(), loadRows,
                                                     verbosity));
                        ruleSet.append(String.format(DP_RULE, getRuleName(field)));
                        ruleSet.append(DATA_DOM_INF_COLFUNC_FOOTER);
                    } else if ("CFN_AGGREGATE".equals(definition.getFunctionType())) {
                        // An aggregate writes its group-by fields in the same way as a distinct
                        // value count, then the rule reference and its footer.
                        AggregateFunction aggregateFunction = (AggregateFunction)definition;
                        ruleSet.append(String.format(AGG_COLFUNC, "", functionIndex,
                                                     definition.getName()));
                        List<ProfileableField> groupByFields =
                            aggregateFunction.getGroupByFields();
                        addGroupByColums(groupByFields);
                        ruleSet.append(String.format(DP_RULE, getRuleName(field)));
                        ruleSet.append(AGG_COLFUNC_FOOTER);
                    }
                }
                ruleSet.append(COLFUNC_FOOTER);
            }
        }
    }

    /**
     * Each group-by field becomes a column entry typed from fieldTypeMap; an empty list writes
     * nothing.
     */
    private void addGroupByColums(List<ProfileableField> groupByFields) {
        for (ProfileableField grpByfield : groupByFields) {
            DataType dataType = (DataType)fieldTypeMap.get(grpByfield);
            ruleSet.append(String.format(DP_COL, dataType.getName(),
                                         recordIndexMap.get(grpByfield),
                                         fieldIndexMap.get(grpByfield),
                                         grpByfield.getName()));
        }
    }

    /**
     * All inter-source functions go inside one wrapper; each definition is tested against three
     * independent type checks, and only enabled ones write a block.
     */
    @Override
    protected void addInterSrcFunction(List<FunctionDefinition> interSourceFunctions) {
        ruleSet.append(INTERSOURCE_FUNC);

        for (FunctionDefinition isFunction : interSourceFunctions) {
            if ("IFN_OUTERJOIN".equals(isFunction.getFunctionType()) && isFunction.isEnabled()) {
                // intValue() makes an unindexed function throw NullPointerException here, unlike
                // the record and column writers that pass the boxed index.
                int functionIndex = functionDef2Index.get(isFunction).intValue();
                ReferentialIntegrityFunction refIntegFunc =
                    (ReferentialIntegrityFunction)isFunction;

                String loadRows =
                    (refIntegFunc.getVerbosePolicy() != VerbosePolicy.NO_ROW) ? "YES" : "NO";
                String verbosity =
                    (refIntegFunc.getVerbosePolicy() != VerbosePolicy.NO_ROW) ? "VERBOSE" :
                    "NORMAL";

                // Each join condition becomes a column pair holding one entry for every field in
                // that condition.
                List<Condition> joinConditions = refIntegFunc.getConditions();

                ruleSet.append(String.format(IFN_OUTERJOIN, refIntegFunc.getDescription(),
                                             functionIndex, loadRows, verbosity,
                                             refIntegFunc.getName()));

                for (Condition cond : joinConditions) {
                    ruleSet.append(DPCOLUMN_PAIR);
                    for (ProfileableField joinField : cond.getConditionFields()) {
                        DataType dataType = (DataType)fieldTypeMap.get(joinField);
                        // For join columns the template receives the function index where other
                        // column entries receive the column index.
                        ruleSet.append(String.format(DPCOL_DATATYPE, dataType.getName(),
                                                     recordIndexMap.get(joinField),
                                                     functionIndex, joinField.getName()));
                    }
                    ruleSet.append(DPCOLUMN_PAIR_FOOTER);
                }

                ruleSet.append(IFN_OUTERJOIN_FOOTER);

            }

            if ("IFN_PKFKEVAL".equals(isFunction.getFunctionType()) && isFunction.isEnabled()) {
                InterSourceStructuralAnalysisFunction saf =
                    (InterSourceStructuralAnalysisFunction)isFunction;
                ruleSet.append(String.format(IFN_IFN_PKFKEVAL_HEADER, saf.getName(),
                                             saf.getDescription(),
                                             functionDef2Index.get(isFunction)));
                // The foreign key fields are listed first, each as an ordinary column entry.
                for (ProfileableField column : saf.getForeignKeyFields()) {
                    DataType dataType = (DataType)fieldTypeMap.get(column);
                    ruleSet.append(String.format(DP_COL, dataType.getName(),
                                                 recordIndexMap.get(column),
                                                 fieldIndexMap.get(column),
                                                 column.getName()));
                }

                int keyIndex = 0;
                // Each primary key gets a header numbered from 0 in list order, and the record
                // position comes from its first key field, so a key with no fields throws
                // IndexOutOfBoundsException.
                for (Key key : saf.getPrimaryKeys()) {
                    
                    ruleSet.append(String.format(DP_PRIMARY_KEY_HEADER, record2Index.get(((ProfileableField)key.getKeyFields().get(0)).getProfileableRecord()),  "", "",
                                   keyIndex));
                    for (ProfileableField column : key.getKeyFields()) {
                        DataType dataType = (DataType)fieldTypeMap.get(column);
                        ruleSet.append(String.format(DP_COL, dataType.getName(),
                                                     recordIndexMap.get(column),
                                                     fieldIndexMap.get(column),
                                                     column.getName()));
                    }
                    ruleSet.append(DP_PRIMARY_KEY_FOOTER);
                    keyIndex++;
                }
                ruleSet.append(IFN_IFN_PKFKEVAL_FOOTER);
            }

            if ("IFN_REDUNDANCY_ANAL".equals(isFunction.getFunctionType()) && isFunction.isEnabled()) {
                //Handle Redundency Analysis here
                RedundancyAnalysisFunction raf =
                    (RedundancyAnalysisFunction)isFunction;

                ruleSet.append(String.format(IFN_REDUN_ANALYSIS_HEADER, raf.getName(),
                                             raf.getDescription(),
                                             functionDef2Index.get(isFunction)));

                // Redundancy analysis lists the function's selected fields as columns between its
                // header and footer.
                for (ProfileableField column : raf.getSelectedFields()) {
                    DataType dataType = (DataType)fieldTypeMap.get(column);
                    ruleSet.append(String.format(DP_COL, dataType.getName(),
                                                 recordIndexMap.get(column),
                                                 fieldIndexMap.get(column),
                                                 column.getName()));
                }

                ruleSet.append(IFN_REDUN_ANALYSIS_FOOTER);
            }
        }
        ruleSet.append(INTERSOURCE_FUNC_FOOTER);
    }

    @Override
    public int getFunctionIndex(FunctionDefinition function) {
        // Throws NullPointerException when the function was never given an index.
        return functionDef2Index.get(function).intValue();
    }

    @Override
    public int getColumnIndex(ProfileableField field) {
        // The stored index string is parsed back to an int; an unindexed field passes null and
        // Integer.parseInt throws NumberFormatException.
        int index = Integer.parseInt(fieldIndexMap.get(field));
        return index;
    }

    @Override
    public int getRecordIndex(ProfileableRecord record) {
        // Returns the position assigned in addSourceMetaData and throws NullPointerException for a
        // record that never went through it.
        return record2Index.get(record).intValue();
    }

    @Override
    public final String getMetedataExtension() {
        // Returns whatever has been appended so far, so it is complete only after every section
        // writer has run.
        return ruleSet.toString();
    }

    @Override
    public final String getRepositoryName() {
        return repositoryName;
    }

    @Override
    public final String getParentIdentifier() {
        return parentIdentifier;
    }

    /**
     * Returns the rule name for a virtual field: the mapplet name of the first rule binding with
     * an output of that name, or the name of the first expression set with that name, searched in
     * derived field set order; otherwise an empty string.
     */
    protected String getRuleName(ProfileableField field) {
        // Non-virtual fields never refer to a rule, so they get an empty name at once.
        if (!field.isVirtual())
            return "";
        for (DerivedFieldSet set :
             field.getProfileableRecord().getSourceSpec().getDerivedFieldSets()) {
            if (set instanceof RuleBinding) {
                RuleBinding rule = ((RuleBinding)set);
                for (RuleOutput output : rule.getRuleOutputs()) {
                    if (output.getName().equalsIgnoreCase(field.getName()))
                        return rule.getRuleMapplet().getName();
                }
            }
            
            // A set that is both a rule binding and an expression set is checked by both tests,
            // with the rule binding tested first.
            if (set instanceof ExpressionSet) {
                ExpressionSet expr = (ExpressionSet)set;
                if(expr.getName().equalsIgnoreCase(field.getName())){
                    return expr.getName();
                }
            }

        }
        return "";
    }

    /**
     * Maps a hinted type to a label by substring test in this order; for example "Fixed Length
     * String" contains "Fixed" so it skips the first test, fails Decimal and Integer, and returns
     * "Fixed Length String", and text matching none of the tests returns "".
     */
    private static String parseInferredDataType(String inferredType){
        if(inferredType.contains("String") && !inferredType.contains("Fixed")) return "String";
        else if(inferredType.contains("Decimal")) return "Decimal";
        else if(inferredType.contains("Integer")) return "Integer";
        else if(inferredType.contains("Fixed Length String")) return "Fixed Length String";
        else if(inferredType.contains("Date")) return "Date Time";
        else return "";        
    }

    /**
     * Returns at most one format: the text after the first '{' up to the last ':' before the first
     * following '%'; for "Date{MM/dd/yyyy:80%}" that is "MM/dd/yyyy", and a '{' with no later '%'
     * makes charAt throw StringIndexOutOfBoundsException.
     */
    private static List<String> getFormats(String inferredType){
        List<String> formats = new ArrayList<String>();
        int length = inferredType.length();
        String formatStr = "";
        for(int i=0; i<length; i++){
            if(inferredType.charAt(i) == '{'){
                int begin = i;
                int end = i;
                while(inferredType.charAt(++i) != '%') end++;
                while(inferredType.charAt(--i) != ':') end--;
                formatStr = inferredType.substring(begin+1, end);
                formats.add(formatStr);
                formatStr = "";
                // Only the first brace is read, because the loop stops after one format.
                break;
            }
        }
        return formats;
    }

    /**
	 * addDataDomain
	 *
	 * @param profileableDataDomain
	 * <p>
	 * The section to generate reference elements to various data domains 
	 * and dataDomainGroups available in the mappings metadata extension
	 * </p>
	 */
    @Override
    protected void addDataDomain(List<ProfileableDataDomain> profileableDataDomain) {
        // Each data domain writes a header with its name and identity string, then one group entry
        // for each of its groups, then a footer; an empty list appends nothing.
        IMFRuntime imfRuntime = IMFRuntime.getInstance();
        for(ProfileableDataDomain profileableDD : profileableDataDomain){
            String domainName = profileableDD.getDataDomain().getName();
            String domainId = imfRuntime.identityToString(imfRuntime.getIObjectInfo(profileableDD.getDataDomain()).getIdentity());
            ruleSet.append(String.format(RS_DATA_DOMAIN_HEADER, domainName, domainId));
            for(DataDomainGroup domainGroup : profileableDD.getDataDomain().getDataDomainGroups()){
                String groupName = domainGroup.getName();
                // A group's identity is rendered through the same runtime as the domain's, so both
                // use one string form.
                String groupId = imfRuntime.identityToString(imfRuntime.getIObjectInfo(domainGroup).getIdentity());
                ruleSet.append(String.format(RS_DATA_DOMAIN_GROUP, groupName, groupId));
            }
            ruleSet.append(RS_DATA_DOMAIN_FOOTER);
        }
    }    

}
