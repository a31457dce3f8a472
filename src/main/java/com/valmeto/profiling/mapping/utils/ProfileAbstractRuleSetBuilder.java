/*
 * Builds a profiling ruleset as one XML string by formatting the template constants below and
 * appending the results to the shared ruleSet buffer. createRuleSet finds the records each
 * function definition touches and gives each enabled definition a sequential index, grouped by
 * record. It also groups field and record functions into the protected maps. It then calls the
 * header, source, source-function, column-function, optional inter-source, verbose-column,
 * sampling, data-domain and footer steps in that fixed order, so the element order in the XML is
 * the call order. Subclasses supply most steps and read the shared maps; createRuleSet only adds
 * to the maps and the buffer.
 */
package com.valmeto.profiling.mapping.utils;

import com.valmeto.metadata.profile.FieldFunction;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.MultiRecordFunction;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileTuning;
import com.valmeto.metadata.profile.ProfileableDataDomain;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.RecordFunction;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.profiling.mapping.MappingTableHint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This abstract class encapsulate methods for creating a ruleset for given profiletask
 * 
 * 
 * */

public abstract class ProfileAbstractRuleSetBuilder
{

    /**
     * Opens DP_RULESET, which FOOTER closes, and takes seven positional arguments: description,
     * custom-profile flag, name, repository name, creation time, profile id and parent id. VERSION
     * is always 1.0, and the DOCTYPE names pmdpruleset.dtd. String.format inserts arguments as
     * given, with no XML escaping.
     */
    public static String             RULESET_HEADER                   =
                                                                              "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                                                                                      + "<!DOCTYPE DP_RULESET SYSTEM \"pmdpruleset.dtd\">"
                                                                                      + "<DP_RULESET DESCRIPTION=\"%1$s\" ISCUSTOM_PROFILE=\"%2$s\" NAME=\"%3$s\" REPO_NAME=\"%4$s\" TIME_CREATED=\"%5$s\" PROFILE_ID=\"%6$s\" PARENT_ID=\"%7$s\" VERSION=\"1.0\">";
    /**
     * Uses non-positional %d and %f, which take seven arguments in order: MAX_PATTERN,
     * MIN_FREQUENCY, MAX_COLSET_SIZE, the dependency, key and redundancy errors, then relationship
     * confidence. A %d slot needs an integral argument, or String.format throws
     * IllegalFormatConversionException. Each %f prints six decimals, so 0.05 becomes "0.050000".
     */
    public static String             TUNING_PARAMS                    =
                                                                              "<DP_STRUCTURE_TUNING_PARAMS>"
                                                                                      + "<DP_DOMAIN_INFER_TUNING MAX_PATTERN=\"%d\" MIN_FREQUENCY=\"%f\"/>"
                                                                                      + "<DP_COMMON_PARAMS MAX_COLSET_SIZE=\"%d\"/>"
                                                                                      + "<DP_SRC_STRUCTURE_PARAMS MAX_DEPENDENCY_ERROR=\"%f\" MAX_KEY_ERROR=\"%f\" MAX_REDUNDANCY_ERROR=\"%f\"/>"
                                                                                      + "<DP_INTERSRC_STRUCTURE_PARAMS MIN_RELATIONSHIP_CONFIDENCE=\"%f\"/>"
                                                                                      + "</DP_STRUCTURE_TUNING_PARAMS>";
    /**
     * Source header with nine positional attributes; RS_SRC_TEMPLATE_FOOTER closes it. DP_SOURCE
     * below is the six-attribute form without STAT_KEY, PR_ID and PR_NAME, and it closes with the
     * same tag.
     */
    public static String             RS_SRC_TEMPLATE_HEADER           =
                                                                              "<DP_SOURCE DBD_NAME=\"%1$s\" DPSOURCE_INDEX=\"%2$s\" NAME=\"%3$s\" IS_RELATIONAL=\"%4$s\" SOURCE_ID=\"%5$s\" FILTER_USED=\"%6$s\" STAT_KEY=\"%7$s\" PR_ID=\"%8$s\" PR_NAME=\"%9$s\">";
    /**
     * Column entry whose DPSOURCE_INDEX is always 0, unlike DP_COL, where the source index is
     * argument 2. The element is self-closing.
     */
    public static String             RS_SRC_TEMPLATE_BODY             =
                                                                              "<DP_COL DATATYPE=\"%1$s\" DPSOURCE_INDEX=\"0\" INDEX=\"%2$s\" NAME=\"%3$s\"/>";
    public static String             RS_SRC_TEMPLATE_FOOTER           =
                                                                              "</DP_SOURCE>";
    /**
     * Opens a data-domain element that takes a name and an id; RS_DATA_DOMAIN_FOOTER closes it.
     */
    public static String             RS_DATA_DOMAIN_HEADER            =
                                                                              "<DP_DATA_DOMAIN DOMAIN_NAME=\"%1$s\" DOMAIN_ID=\"%2$s\">";
    public static String             RS_DATA_DOMAIN_FOOTER            =
                                                                              "</DP_DATA_DOMAIN>";
    /**
     * Self-closing group entry, so it needs no footer.
     */
    public static String             RS_DATA_DOMAIN_GROUP             =
                                                                              "<DP_DATA_DOMAIN_GRP GROUP_NAME=\"%1$s\" GROUP_ID=\"%2$s\"/>";
    /**
     * Wrapper for the column-function elements; COLFUNC_FOOTER must follow the last of them.
     */
    public static String             COLFUNC_HEADER                   =
                                                                              "<DP_CFUNCTION>";
    public static String             COLFUNC_FOOTER                   =
                                                                              "</DP_CFUNCTION>";
    /**
     * Opens CFN_DISTINCT without closing it. DVC_DP_RULE writes the rule and the closing tag, so
     * the two must be appended as a pair.
     */
    public static String             DVC_COLFUNC                      =
                                                                              "<CFN_DISTINCT DESCRIPTION=\"\" INDEX=\"%1$s\" LOAD_SOURCE_ROW=\"%2$s\" MODE=\"%3$s\" NAME=\"%4$s\">";
    public static String             DVC_DP_RULE                      =
                                                                              "<DP_RULE RULE=\"%1$s\"/></CFN_DISTINCT>";
    /**
     * Opens a domain-inference element; DOM_INF_COLFUNC_FOOTER must follow any children.
     */
    public static String             DOM_INF_COLFUNC                  =
                                                                              "<CFN_DOMAIN_INFERENCE DESCRIPTION=\"%1$s\" INDEX=\"%2$s\" NAME=\"%3$s\">";
    public static String             DOM_INF_COLFUNC_FOOTER           =
                                                                              "</CFN_DOMAIN_INFERENCE>";
    /**
     * Takes five arguments, with LOAD_SOURCE_ROW and MODE after the name;
     * DATA_DOM_INF_COLFUNC_FOOTER closes it.
     */
    public static String             DATA_DOM_INF_COLFUNC             =
                                                                              "<CFN_DATA_DOMAIN_INFERENCE DESCRIPTION=\"%1$s\" INDEX=\"%2$s\" NAME=\"%3$s\" LOAD_SOURCE_ROW=\"%4$s\" MODE=\"%5$s\">";
    public static String             DATA_DOM_INF_COLFUNC_FOOTER      =
                                                                              "</CFN_DATA_DOMAIN_INFERENCE>";
    public static String             AGG_COLFUNC                      =
                                                                              "<CFN_AGGREGATE DESCRIPTION=\"%1$s\" INDEX=\"%2$s\" NAME=\"%3$s\">";
    public static String             AGG_COLFUNC_FOOTER               = "</CFN_AGGREGATE>";
    /**
     * Self-closing rule element for functions whose opening template does not embed a rule. The
     * leading space is harmless between tags.
     */
    public static String             DP_RULE                          =
                                                                              " <DP_RULE RULE=\"%1$s\" />";
    public static String             DP_COL                           =
                                                                              "<DP_COL DATATYPE=\"%1$s\" DPSOURCE_INDEX=\"%2$s\" INDEX=\"%3$s\" NAME=\"%4$s\"/>";
    /**
     * Unlike DP_COL, this form is left open so that DP_FORMAT children can be nested.
     * DP_COL_INFERRED_DT_FOOTER must close it.
     */
    public static String             DP_COL_INFERRED_DT               =
                                                                              "<DP_COL DATATYPE=\"%1$s\" DPSOURCE_INDEX=\"%2$s\" INDEX=\"%3$s\" NAME=\"%4$s\" INFERRED_DATA_TYPE=\"%5$s\">";
    public static String             DP_COL_INFERRED_DT_FOOTER        =
                                                                              "</DP_COL>";
    /**
     * The spaces around '=' are valid XML and do not change the attribute value.
     */
    public static String             DP_COL_FORMAT                    =
                                                                              "<DP_FORMAT FORMAT = \"%1$s\"/>";
    public static String             DP_AGGR_RULE                     =
                                                                              "<DP_AGGREGATE_RULE TYPE=\"%1$s\">";
    /**
     * The space before '>' is allowed in an XML end tag, so this still matches DP_AGGR_RULE.
     */
    public static String             DP_AGGR_RULE_FOOTER              =
                                                                              "</DP_AGGREGATE_RULE >";

    public static String             NEWFUNC                          = "NewFunc";
    /**
     * Wrapper for source functions: row count, candidate key, functional dependency and
     * validation. Each has its own footer, and DP_SRC_FUNC_FOOTER closes the wrapper.
     */
    public static String             DP_SRC_FUNC_HEADER               =
                                                                              "<DP_SFUNCTION>";
    public static String             DP_SOURCE                        =
                                                                              "<DP_SOURCE DBD_NAME=\"%1$s\" DPSOURCE_INDEX=\"%2$s\"  NAME=\"%3$s\" IS_RELATIONAL=\"%4$s\" SOURCE_ID=\"%5$s\" FILTER_USED=\"%6$s\">";
    public static String             DP_SOURCE_FOOTER                 =
                                                                              "</DP_SOURCE>";
    public static String             ROW_COUNT                        =
                                                                              "<SFN_ROWCOUNT DESCRIPTION=\"%1$s\"  INDEX=\"%2$s\"  NAME=\"%3$s\" >";
    public static String             ROW_COUNT_FOOTER                 =
                                                                              "</SFN_ROWCOUNT>";
    /**
     * The fourth argument fills NUM_COL_COMBS; description, index and name come first.
     */
    public static String             CANDIDATE_KEY                    =
                                                                              "<SFN_CANDIDATE_KEY_EVAL DESCRIPTION=\"%1$s\"  INDEX=\"%2$s\"  NAME=\"%3$s\"  NUM_COL_COMBS=\"%4$s\">";
    public static String             CANDIDATE_KEY_FOOTER             =
                                                                              "</SFN_CANDIDATE_KEY_EVAL>";
    /**
     * Name comes first here and index last, unlike most templates, where description leads.
     */
    public static String             IFN_REDUN_ANALYSIS_HEADER        =
                                                                              "<IFN_OVERLAPEVAL NAME=\"%1$s\" DESCRIPTION=\"%2$s\" INDEX=\"%3$s\">";
    public static String             IFN_REDUN_ANALYSIS_FOOTER        =
                                                                              "</IFN_OVERLAPEVAL>";

    public static String             FUNC_DEPENDENCY                  =
                                                                              "<SFN_FN_DEPENDENCY DESCRIPTION=\"%1$s\"  INDEX=\"%2$s\"  NAME=\"%3$s\">";
    public static String             FUNC_DEPENDENCY_FOOTER           =
                                                                              "</SFN_FN_DEPENDENCY>";

    /**
     * LOAD_SOURCE_ROW is always YES, and the rule is embedded as the fifth argument after mode and
     * name. SFN_VALIDATION_FOOTER is still needed to close the element.
     */
    public static String             SFN_VALIDATION                   =
                                                                              "<SFN_VALIDATION DESCRIPTION=\"%1$s\" INDEX=\"%2$s\" LOAD_SOURCE_ROW=\"YES\" MODE=\"%3$s\" NAME=\"%4$s\"><DP_RULE RULE=\"%5$s\"/>";
    public static String             SFN_VALIDATION_FOOTER            =
                                                                              "</SFN_VALIDATION>";

    public static String             DP_SRC_FUNC_FOOTER               =
                                                                              "</DP_SFUNCTION>";
    /**
     * Wrapper for the inter-source functions: outer join with column pairs, PK-FK evaluation with
     * primary keys, and overlap evaluation. INTERSOURCE_FUNC_FOOTER closes it.
     */
    public static String             INTERSOURCE_FUNC                 =
                                                                              "<DP_INTERSOURCE_FUNCTION>";
    /**
     * Five arguments: description, index, load-source-row flag, mode and name. DPCOLUMN_PAIR
     * blocks go inside before IFN_OUTERJOIN_FOOTER.
     */
    public static String             IFN_OUTERJOIN                    =
                                                                              "<IFN_OUTERJOIN DESCRIPTION= \"%1$s\" INDEX=\"%2$s\" LOAD_SOURCE_ROW=\"%3$s\" MODE=\"%4$s\" NAME=\"%5$s\">";
    public static String             DPCOLUMN_PAIR                    =
                                                                              "<DP_COLUMN_PAIR>";
    public static String             DPCOL_DATATYPE                   =
                                                                              "<DP_COL DATATYPE=\"%1$s\" DPSOURCE_INDEX=\"%2$s\" INDEX=\"%3$s\" NAME=\"%4$s\"/>";
    public static String             DPCOLUMN_PAIR_FOOTER             =
                                                                              "</DP_COLUMN_PAIR>";
    public static String             IFN_OUTERJOIN_FOOTER             =
                                                                              "</IFN_OUTERJOIN>";
    /**
     * Takes name, description and index in that order; DP_PRIMARY_KEY elements nest inside before
     * IFN_IFN_PKFKEVAL_FOOTER.
     */
    public static String             IFN_IFN_PKFKEVAL_HEADER          =
                                                                              "<IFN_PKFKEVAL NAME=\"%1$s\" DESCRIPTION=\"%2$s\" INDEX=\"%3$s\">";
    /**
     * Four arguments with the source index first; DP_PRIMARY_KEY_FOOTER closes it.
     */
    public static String             DP_PRIMARY_KEY_HEADER            =
                                                                              "<DP_PRIMARY_KEY DPSOURCE_INDEX=\"%1$s\" NAME=\"%2$s\" DESCRIPTION=\"%3$s\" INDEX=\"%4$s\">";
    public static String             DP_PRIMARY_KEY_FOOTER            =
                                                                              "</DP_PRIMARY_KEY>";
    public static String             IFN_IFN_PKFKEVAL_FOOTER          =
                                                                              "</IFN_PKFKEVAL>";
    public static String             INTERSOURCE_FUNC_FOOTER          =
                                                                              "</DP_INTERSOURCE_FUNCTION>";
    public static String             DP_VERBOSE_COL_LIST_HEADER       =
                                                                              "<DP_VERBOSE_COL_LIST>";
    public static String             DP_VERBOSE_COL_LIST_FOOTER       =
                                                                              "</DP_VERBOSE_COL_LIST>";
    /**
     * addSamplingType formats this with the sampling type and its percentage.
     */
    public static String             DP_SAMPLING_TYPE                 =
                                                                              "<DP_SAMPLING_TYPE SAMPLING_TYPE=\"%1$s\" SAMPLING_VALUE =\"%2$s\"/>";
    /**
     * addFooter returns this, and createRuleSet appends it last.
     */
    public static String             FOOTER                           =
                                                                              "</DP_RULESET>";
    /**
     * Only read and written through its getter and setter; createRuleSet does not use it.
     */
    protected String                 originatorName;

    // --------------------------------------
    // caches for lookup or analysis
    // --------------------------------------
    // record index used for record and metadata based function

    protected Map<ProfileableField, String> recordIndexMap        = new HashMap(
                                                                          1);

    // field index used for field and metadata based function

    protected Map<ProfileableField, String> fieldIndexMap         = new HashMap(
                                                                          1);

    // list of functions grouped by fields

    protected Map<ProfileableField, List<FieldFunction>> fieldFunctionMap     = new LinkedHashMap(
                                                                                      1);

    // list of functions grouped by record

    protected Map<ProfileableRecord, List<RecordFunction>> recordFunctionMap    = new HashMap(
                                                                                        1);

    // index of each enabled function definition

    protected Map<FunctionDefinition, Integer>             functionDef2Index    = new HashMap(
                                                                                        1);

    /**
     * createRuleSet leaves this map and the other index maps except functionDef2Index empty.
     */
    protected Map<ProfileableRecord, Integer>              record2Index         = new HashMap(
                                                                                        1);

    // the generated ruleset

    protected StringBuffer ruleSet = new StringBuffer();

    /**
     * Creates a ruleset from the enabled function definitions of the given {@link ProfileTask}
     * 
     * */

    public void createRuleSet (ProfileTask profileTask)
    {
        List<FunctionDefinition> functionDefinitionList = new ArrayList(
                profileTask.getFunctionDefinitions().size());
        for (FunctionDefinition fDefn : profileTask.getFunctionDefinitions())
        {
            // Disabled definitions are dropped here, so the delegated call sees only enabled ones.
            if (fDefn.isEnabled())
            {
                functionDefinitionList.add(fDefn);
            }
        }
        // Collections.EMPTY_LIST is immutable, so addSourceMetaData gets no hints and cannot add
        // to the list without an UnsupportedOperationException.
        createRuleSet(profileTask, functionDefinitionList,
                profileTask.getProfileTunings(),
                profileTask.getSamplingPolicy(), Collections.EMPTY_LIST);
    }

    /**
     * Creates a ruleset from the given {@link ProfileTask} and function definitions.
     * 
     * @param profileTask
     * @param functionDefinitions
     * @param profileTunings
     * @param samplingPolicy
     * @param mappingTableHints
     */

    public void createRuleSet (ProfileTask profileTask,
            List<FunctionDefinition> functionDefinitions,
            List<ProfileTuning> profileTunings, SamplingPolicy samplingPolicy, List<MappingTableHint> mappingTableHints)
    {
        FieldFunction fieldFunction = null;
        ProfileableField field = null;
        List<FieldFunction> fieldfunctionList = null;
        List<RecordFunction> recordfunctionList = null;
        RecordFunction recordFunction = null;

        // Set once any MultiRecordFunction is seen; it alone decides whether addInterSrcFunction
        // runs.
        boolean isInterSourceFunctionPresent = false;
        // LinkedHashSet drops repeated records and keeps first-reference order. This set is what
        // addSourceMetaData and addColVerboseList receive.
        Set<ProfileableRecord> profileRecords = new LinkedHashSet();

        // Scratch list of the records touched by the current definition; it is emptied at the end
        // of each pass.
        List<ProfileableRecord> profRecords = new ArrayList(2);
        /**
         * Function definition per source
         */
        Map<ProfileableRecord, List<FunctionDefinition>> source2FunctionDefinitionMap = new LinkedHashMap();

        for (FunctionDefinition funcDefinition : functionDefinitions)
        {
            // find out the source on which the function in defined
            if (funcDefinition instanceof FieldFunction)
            {
                profRecords.add(((FieldFunction) funcDefinition)
                        .getProfileField().getProfileableRecord());
            }
            else if (funcDefinition instanceof RecordFunction)
            {
                profRecords.add(((RecordFunction) funcDefinition)
                        .getProfileRecord());
            }
            else if (funcDefinition instanceof MultiRecordFunction)
            {
                // All records of a multi-record function are added. A record listed twice makes
                // the definition appear twice in that record's list, but the index pass still
                // gives it only one index.
                profRecords
                        .addAll(((MultiRecordFunction) funcDefinition)
                                .getProfileRecords());
                isInterSourceFunctionPresent = true;

            }

            // A definition that is none of the three kinds adds no record, so it lands in no map
            // and gets no index.
            for (ProfileableRecord record : profRecords)
            {
                // Keys enter the LinkedHashMap in first-reference order, which fixes the order of
                // the index numbers.
                if (source2FunctionDefinitionMap.get(record) == null)
                {
                    List<FunctionDefinition> functionDefs = new ArrayList();
                    source2FunctionDefinitionMap.put(record, functionDefs);
                    functionDefs.add(funcDefinition);
                }
                else
                {
                    List<FunctionDefinition> functionDefs = source2FunctionDefinitionMap
                            .get(record);
                    functionDefs.add(funcDefinition);
                }
            }
            profileRecords.addAll(profRecords);
            // Without this clear, records from earlier definitions would be credited to later
            // ones.
            profRecords.clear();
        }

        // populate the functiondefinition to index mapping
        Set<ProfileableRecord> keySet = source2FunctionDefinitionMap.keySet();
        Iterator<ProfileableRecord> keySetIterator = keySet.iterator();
        // Indexes are handed out record by record, not in list order. With A a field function on
        // R1, B a record function on R2 and C a multi-record function on R1 and R2, the map is
        // R1:[A,C] and R2:[B,C], so A=0, C=1 and B=2.
        int functionIndex = 0;

        while (keySetIterator.hasNext())
        {
            ProfileableRecord profileRecord = keySetIterator.next();

            for (FunctionDefinition funcDef : source2FunctionDefinitionMap
                    .get(profileRecord))
            {

                // The null check keeps the first index of a definition listed under several
                // records. isEnabled excludes disabled definitions that were passed straight to
                // this overload.
                if (null == functionDef2Index.get(funcDef)
                        && funcDef.isEnabled())
                {
                    functionDef2Index.put(funcDef, functionIndex);
                    functionIndex++;
                }
            }

        }

        ProfileableRecord singleRecord = null;

        // This second pass follows the input list order and does not check isEnabled. Multi-record
        // functions are not grouped here.
        for (FunctionDefinition functionDefinition : functionDefinitions)
        {

            if (functionDefinition instanceof FieldFunction)
            {
                fieldFunction = (FieldFunction) functionDefinition;
                field = fieldFunction.getProfileField();
                // fieldFunctionMap is a LinkedHashMap, so fields keep first-seen order.
                // recordFunctionMap is a HashMap, so its iteration order is unspecified.
                fieldfunctionList = fieldFunctionMap.get(field);

                if (fieldfunctionList == null)
                {
                    fieldfunctionList = new ArrayList();
                    fieldFunctionMap.put(field, fieldfunctionList);
                }
                fieldfunctionList.add(fieldFunction);
            }
            else if (functionDefinition instanceof RecordFunction)
            {
                recordFunction = (RecordFunction) functionDefinition;
                singleRecord = recordFunction.getProfileRecord();
                recordfunctionList = recordFunctionMap.get(singleRecord);

                if (recordfunctionList == null)
                {
                    recordfunctionList = new ArrayList();
                    recordFunctionMap.put(singleRecord, recordfunctionList);
                }
                recordfunctionList.add(recordFunction);
            }

        }
        // Each step appends to ruleSet, so reordering these calls reorders the XML elements.
        addRuleSetHeader(profileTask);
        addSourceMetaData(profileRecords, mappingTableHints);
        addSrcFunction();
        addColFunction();

        if (isInterSourceFunctionPresent)
        {
            // Receives the full definition list, not only the multi-record definitions.
            addInterSrcFunction(functionDefinitions);
        }
        addColVerboseList(profileRecords);
        addSamplingType(samplingPolicy);

        addDataDomain(profileTask.getSelectedDomains());
        // Goes through addFooter so that a subclass override can change the closing text.
        ruleSet.append(addFooter());

    }

    /**
     * @return the closing tag of the ruleset
     */
    protected String addFooter ()
    {
        return FOOTER;
    }

    /**
     * This method appends the columns to verbose list
     * 
     * */
    protected abstract void addColVerboseList (
            Collection<ProfileableRecord> profileableRecords);

    /**
     * This method append the Sampling Type in the runset. This method is called at the time of creating the ruleset.
     * <p/>
     * Ex: 
     * <DP_SAMPLING_TYPE SAMPLING_TYPE="RAND_SAMPLING"  SAMPLING_VALUE="20" />
     * 
     * */
    protected void addSamplingType (SamplingPolicy samplingPolicy)
    {
        // A null policy throws NullPointerException. The value is whatever String.valueOf gives
        // for the percentage, for example type RAND_SAMPLING with an int 20 gives
        // SAMPLING_TYPE="RAND_SAMPLING" SAMPLING_VALUE ="20".
        ruleSet.append(String.format(DP_SAMPLING_TYPE,
                samplingPolicy.getSamplingType(),
                String.valueOf(samplingPolicy.getSamplingPercentage())));
    }

    /**
     * This method traverse the profileableRecords and collect fields which are flagged for verbose data.
     * 
     * */
    protected List<ProfileableField> getVerboseFields (
            Collection<ProfileableRecord> profileableRecords)
    {
        List<ProfileableField> fields = new ArrayList();
        // Fields come out in record order and then field order. An empty collection gives an empty
        // list, and a record repeated in the input repeats its fields.
        for (ProfileableRecord record : profileableRecords)
        {
            for (ProfileableField field : record.getProfileableFields())
            {
                if (((field.isVerbose())))
                {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /*
     * 
     * This method appends the source metadata.
     */
    protected abstract void addSourceMetaData (
            Collection<ProfileableRecord> profileRecords, List<MappingTableHint> mappingTableHints);

    /*
     * 
     * 
     * This method appends the header of the runset.
     */
    protected abstract void addRuleSetHeader (ProfileTask profileTask);

    /*
     * 
     * 
     * This method appends the source function definition.
     */
    protected abstract void addSrcFunction ();

    /*
     * 
     * 
     * This method appends the column function definition.
     */
    protected abstract void addColFunction ();

    /**
     * This method appends the intersource function definition.
     * 
     * 
     * */
    protected abstract void addInterSrcFunction (
            List<FunctionDefinition> functionDefinitions);

    /**
     * This method appends the data domain to the ruset.
     * 
     * 
     * */

    protected abstract void addDataDomain (
            List<ProfileableDataDomain> selectedDomains);

    public String getOriginatorName ()
    {
        return originatorName;
    }

    public void setOriginatorName (String originatorName)
    {
        // Stored as given, and null is accepted.
        this.originatorName = originatorName;
    }

   

}
