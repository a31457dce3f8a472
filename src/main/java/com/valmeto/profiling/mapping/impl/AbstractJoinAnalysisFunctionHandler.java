/*
 * Builds the shared pieces of a join-analysis mapping between a master record and a detail record:
 * a three-group joiner, an expression step that merges master and detail keys and numbers rows per
 * match category, one pivoter per side, a row-limiting filter, and the target transformations for
 * the function summary, the verbose summary data and the RIA result summary. Every builder adds to
 * the protected mapping field, but only the three target builders assign it, from the parent of
 * the transformation they receive, so the other builders need it set beforehand.
 * handleVerboseSmryPipeline wires data from the joiner output group through the expression, then
 * each pivoter and its filter, into a verbose summary target. Subclasses supply record-specific
 * ports through two abstract hooks, and getExpression and getDateExpression turn the comparison
 * tuning and an inferred date format into expression strings.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.profile.InterSourceStructuralInferenceTuning;
import com.valmeto.metadata.profile.InterSourceTuningTrimValue;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;
import com.valmeto.profiling.mapping.metadata.impl.GroupImpl;
import com.valmeto.profiling.mapping.metadata.impl.MappingImpl;
import com.valmeto.profiling.mapping.metadata.impl.PortImpl;
import com.valmeto.profiling.mapping.metadata.impl.TransformationImpl;
import com.valmeto.profiling.mapping.utils.PropertiesReader;
import com.valmeto.profiling.mapping.utils.TargetUtil;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Abstract base for join-analysis handlers; a subclass has to implement addPivoterInputPorts and
 * addExprOutputPorts, which the pivoter and expression builders call part-way through building
 * their groups.
 */
public abstract class AbstractJoinAnalysisFunctionHandler {
    /**
     * Mapping that every builder adds transformations to; createFuncResSummary,
     * createVerboseSmryData and createRIAResSummary reassign it, while createJoiner and the other
     * builders only read it and fail if it is still null.
     */
    protected MappingImpl mapping;
    /**
     * Names of joiner output ports that createVerboseSmryExprTx leaves unlinked when
     * isCaseExpressNeeded is true; this class only reads the two lists, and the constructor
     * creates them empty.
     */
    protected final List<String> masterCondition;
    protected final List<String> detailCondition;
    /**
     * Prepended to port names to tell the two sides apart, e.g. MASTER_PREFIX +
     * "PROFILE_RUN_KEY_@@@" gives "Master_PROFILE_RUN_KEY_@@@", the name the expression builder
     * looks up in the joiner output group.
     */
    protected static final String MASTER_PREFIX = "Master_";
    protected static final String DETAIL_PREFIX = "Detail_";
    /**
     * Static and filled once when the class loads; for each key type it lists the other types it
     * is recorded as compatible with.
     */
    protected static Map<DataType, List<DataType>>  compatibilityMap;
    /**
     * Null until something assigns it; getExpression calls methods on it, so getExpression and
     * getDateExpression throw a NullPointerException while it is still null.
     */
    protected InterSourceStructuralInferenceTuning InterSrctuning = null;
    /**
     * When true, createVerboseSmryExprTx links joiner output ports one by one and skips those
     * named in masterCondition or detailCondition; when false it links the whole group.
     */
    protected boolean isCaseExpressNeeded = false;
    protected List<MappingTableHint> mappingHints;

    static {
        // Runs once per class load, before any instance or static method can read
        // compatibilityMap.
        init();
    }

    /**
     * Each key other than stringDT lists stringDT last, so every listed type can at least be
     * paired with strings; dateDT pairs only with stringDT. stringDT maps to an empty list rather
     * than being absent, so get(stringDT) returns an empty list, not null. The lists come from
     * Arrays.asList and Collections.emptyList, so calling add on them throws
     * UnsupportedOperationException.
     */
    private static void init() {
        compatibilityMap = new HashMap<DataType, List<DataType>>();
        compatibilityMap.put(Platform.integerDT,
                Arrays.asList(new DataType[]{Platform.bigIntegerDT,
                              Platform.decimalDT,
                              Platform.doubleDT,
                              Platform.stringDT}));
        compatibilityMap.put(Platform.bigIntegerDT,
                Arrays.asList(new DataType[]{Platform.decimalDT,
                              Platform.doubleDT,
                              Platform.stringDT}));
        compatibilityMap.put(Platform.doubleDT,
                Arrays.asList(new DataType[]{Platform.decimalDT,
                              Platform.stringDT}));
        compatibilityMap.put(Platform.decimalDT,
                Arrays.asList(new DataType[]{Platform.stringDT}));
        compatibilityMap.put(Platform.dateDT,
                Arrays.asList(new DataType[]{Platform.stringDT}));
        compatibilityMap.put(Platform.stringDT, Collections.<DataType>emptyList());
    }

    /**
     * Only the condition lists are created here; mapping and InterSrctuning stay null until
     * assigned elsewhere.
     */
    protected AbstractJoinAnalysisFunctionHandler() {
        masterCondition = new ArrayList<String>();
        detailCondition = new ArrayList<String>();
    }

    /**
     * Adds a target for the function result summary and feeds it the four key columns from the
     * aggregator. The cast to MappingImpl throws ClassCastException if aggTx belongs to another
     * Mapping implementation.
     */
    protected void createFuncResSummary(Transformation aggTx,ConnectInfo targetConnectInfo ) {
        // Reassigning the shared field makes later builders, such as createJoiner, add to this
        // same mapping.
        mapping = (MappingImpl) aggTx.getParent();
        Table funcResSmry = TargetUtil.getInstance().createFunctionResSmryTarget();

        Transformation funcResSmryTx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation,
                "t_DP_IDP_FUNC_RES_SMRY");
        Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, funcResSmryTx);
        funcResSmryTx.setProperty( "TARGET_TABLE", funcResSmry);
        funcResSmryTx.setProperty( "TARGET_CONNECT_INFO", targetConnectInfo);
        mapping.addTransformation(funcResSmryTx);
        // Assumes the aggregator's first group carries the key ports; an aggregator without groups
        // makes get(0) throw IndexOutOfBoundsException.
        GroupImpl aggGroup = (GroupImpl) aggTx.getGroups().get(0);
        // Each call pairs a source port name carrying the "_@@@" suffix with the target table's
        // plain column name, e.g. "PROFILE_RUN_KEY_@@@" goes to PROFILE_RUN_KEY.
        mapping.createAndLink(aggGroup, targetGroup, "PROFILE_VERSION_KEY_@@@", "PROFILE_VERSION_KEY");
        mapping.createAndLink(aggGroup, targetGroup, "PROFILE_RUN_KEY_@@@", "PROFILE_RUN_KEY");
        mapping.createAndLink(aggGroup, targetGroup, "FUNCTION_KEY_@@@", "FUNCTION_KEY");
        mapping.createAndLink(aggGroup, targetGroup, "ROW_IDENTIFIER_@@@", "ROW_IDENTIFIER");
    }


    /**
     * Adds one verbose summary target for one filter branch and maps ten pivoter-side port names
     * to table columns; handleVerboseSmryPipeline calls it once for the master branch and once for
     * the detail branch.
     */
    protected void createVerboseSmryData(Transformation verboseSmryFilterTx, ConnectInfo targetConnectInfo ) {
        mapping = (MappingImpl) verboseSmryFilterTx.getParent();
        Table verboseSmryData = TargetUtil.getInstance().createVerboseSmryDataTarget();

        Transformation verboseSmryTx = new TransformationImpl(mapping,
                Transformation.Type.eTargetTransformation,
                "t_DP_IDP_JOIN_VERBOSE_SMRY_DATA");
        Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, verboseSmryTx);
        verboseSmryTx.setProperty( "TARGET_TABLE", verboseSmryData);
        verboseSmryTx.setProperty( "TARGET_CONNECT_INFO", targetConnectInfo);
        mapping.addTransformation(verboseSmryTx);

        // The filter's single input-output group serves as both its input and its output, so its
        // ports are read here as outputs.
        Group filterGroup = verboseSmryFilterTx.getGroups().get(0);
        mapping.createAndLink(filterGroup, targetGroup, "PROFILE_VERSION_KEY_@@@", "PROFILE_VERSION_KEY");
        mapping.createAndLink(filterGroup, targetGroup, "PROFILE_RUN_KEY_@@@", "PROFILE_RUN_KEY");
        mapping.createAndLink(filterGroup, targetGroup, "FUNCTION_KEY_@@@", "FUNCTION_KEY");
        mapping.createAndLink(filterGroup, targetGroup, "ROW_IDENTIFIER_@@@", "ROW_IDENTIFIER");
        // Column names differ from the port names here: VERBOSE_MODE_@@@ feeds VERBOSE_TYPE,
        // RowNumber@@@ feeds JOIN_SEQ_NUMBER, and SourceKey@@@ and ColumnKey@@@ feed RECORD_KEY
        // and FIELD_KEY.
        mapping.createAndLink(filterGroup, targetGroup, "VERBOSE_MODE_@@@", "VERBOSE_TYPE");
        mapping.createAndLink(filterGroup, targetGroup, "SourceKey@@@", "RECORD_KEY");
        mapping.createAndLink(filterGroup, targetGroup, "ColumnKey@@@", "FIELD_KEY");
        mapping.createAndLink(filterGroup, targetGroup, "RowNumber@@@", "JOIN_SEQ_NUMBER");
        mapping.createAndLink(filterGroup, targetGroup, "VALUE_FREQ_@@@", "FREQUENCY_COUNT");
        mapping.createAndLink(filterGroup, targetGroup, "ColumnValue@@@", "FIELD_VALUE");
    }

    /**
     * Creates a filter behind a pivoter that drops rows without a column key and, when
     * MaxValueFrequencyPairs sets a limit, rows whose RowNumber@@@ is past that limit. It reads
     * mapping without assigning it.
     */
    protected Transformation createVerboseSmryFilterTx(Transformation pivoterTx) {
        Transformation filterTx =
                new TransformationImpl(mapping, Transformation.Type.eFilter, "t_DP_VERB_FILTER");
        Group filterGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, filterTx);
        // Index 1 is OutputGroup1, because createVerboseSmryPivoterTx creates the input group
        // first; the code relies on groups being listed in creation order.
        Group pivoterOutGrp = pivoterTx.getGroups().get(1);
        mapping.addTransformation(filterTx);
        String filterCondition = "";
        // A property value that is not a whole number makes parseInt throw NumberFormatException;
        // an absent property gives -1.
        int loadNFrequencies =
            Integer.parseInt(PropertiesReader.getInstance().getProperty("MaxValueFrequencyPairs", "-1"));
        // Only exactly -1 means no limit; any other value, including 0, becomes the cap. With 5
        // the condition is "IIF(ISNULL(ColumnKey@@@) OR (RowNumber@@@ > 5),FALSE,TRUE)", which
        // keeps RowNumber 1 to 5 of each match category as numbered by createVerboseSmryExprTx.
        if (loadNFrequencies == -1) {
            filterCondition =
                    "IIF(ISNULL(ColumnKey@@@),FALSE,TRUE)";
        } else {
            filterCondition =
                    "IIF(ISNULL(ColumnKey@@@) OR (RowNumber@@@ > " + loadNFrequencies +
                    "),FALSE,TRUE)";
        }
        // The condition goes straight into the property map under FILTER_CONDITION@@@ instead of
        // through setProperty.
        filterTx.getPropertyMap().put("FILTER_CONDITION@@@", filterCondition);
        mapping.link(pivoterOutGrp, filterGroup);
        return filterTx;
    }

    /**
     * Order matters: the one expression transformation is built first, then the master pivoter,
     * filter and target, then the detail chain. Both pivoters read from that same expression, and
     * each createVerboseSmryData call resets mapping to its filter's parent.
     */
    protected void handleVerboseSmryPipeline(Transformation joinerTx, AbstractMultiRecordFunctionContext funCtxt, ConnectInfo targetConnectInfo) {
        Transformation verboseSmryExprTx = createVerboseSmryExprTx(joinerTx,funCtxt);
      	Transformation verboseSmryMasterPivoterTx = createVerboseSmryPivoterTx(verboseSmryExprTx, funCtxt, true);

        Transformation verboseSmryMFilterTx = createVerboseSmryFilterTx(verboseSmryMasterPivoterTx);
        createVerboseSmryData(verboseSmryMFilterTx, targetConnectInfo);

        Transformation verboseSmryDetailPivoterTx = createVerboseSmryPivoterTx(verboseSmryExprTx, funCtxt, false);
        Transformation verboseSmryDFilterTx = createVerboseSmryFilterTx(verboseSmryDetailPivoterTx);
        createVerboseSmryData(verboseSmryDFilterTx, targetConnectInfo);
    }

    /**
     * Same pattern as createFuncResSummary but with fifteen links: keys, unmatched, null and total
     * row counts, null and unmatched percentages for parent and child, and joined rows. Here the
     * target is added to the mapping only after all links are made.
     */
    protected void createRIAResSummary(Transformation aggTx, ConnectInfo targetConnectInfo ) {
        mapping = (MappingImpl) aggTx.getParent();
        Table riaResSmry = TargetUtil.getInstance().createRIAResSmry();

		Transformation riaResSmryTx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation,
				"t_DP_IDP_RIA_RES_SMRY");
		Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, riaResSmryTx);
		riaResSmryTx.setProperty( "TARGET_TABLE", riaResSmry);
		riaResSmryTx.setProperty( "TARGET_CONNECT_INFO", targetConnectInfo);

        GroupImpl aggGroup = (GroupImpl) aggTx.getGroups().get(0);
        mapping.createAndLink(aggGroup, targetGroup, "PROFILE_VERSION_KEY_@@@", "PROFILE_VERSION_KEY");
        mapping.createAndLink(aggGroup, targetGroup, "PROFILE_RUN_KEY_@@@", "PROFILE_RUN_KEY");
        mapping.createAndLink(aggGroup, targetGroup, "FUNCTION_KEY_@@@", "FUNCTION_KEY");
        mapping.createAndLink(aggGroup, targetGroup, "ROW_IDENTIFIER_@@@", "ROW_IDENTIFIER");
        // Master maps to PARENT columns and Detail to CHILD columns throughout this block, e.g.
        // MasterNullRows@@@ goes to NULL_COUNT_IN_PARENT.
        mapping.createAndLink(aggGroup, targetGroup, "UnmatRowsMaster_@@@", "UNMATCHED_ROWS_IN_PARENT");
        mapping.createAndLink(aggGroup, targetGroup, "UnmatRowsDetail_@@@", "UNMATCHED_ROWS_IN_CHILD");
        mapping.createAndLink(aggGroup, targetGroup, "MasterNullRows@@@", "NULL_COUNT_IN_PARENT");
        mapping.createAndLink(aggGroup, targetGroup, "DetailNullRows@@@", "NULL_COUNT_IN_CHILD");
        mapping.createAndLink(aggGroup, targetGroup, "MasterTotalRows@@@", "TOTAL_ROWS_IN_PARENT");
        mapping.createAndLink(aggGroup, targetGroup, "DetailTotalRows@@@", "TOTAL_ROWS_IN_CHILD");
        mapping.createAndLink(aggGroup, targetGroup, "MasterNullPercent_@@@", "PARENT_NULL_PERCENT");
        mapping.createAndLink(aggGroup, targetGroup, "DetailNullPercent_@@@", "CHILD_NULL_PERCENT");
        mapping.createAndLink(aggGroup, targetGroup, "MasterUnmatchedPercent_@@@", "PARENT_UNMATCHEDROWS_PERCENT");
        mapping.createAndLink(aggGroup, targetGroup, "DetailUnmatchedPercent_@@@", "CHILD_UNMATCHEDROWS_PERCENT");
        mapping.createAndLink(aggGroup, targetGroup, "JoinedRows_@@@", "JOINED_ROWS");
        mapping.addTransformation(riaResSmryTx);
    }

    /**
     * Connects one side's value-frequency output to the joiner and mirrors that side's ports into
     * the joiner output group; callers run it once with isMaster true and once with false.
     */
    protected void addJoinerPorts(Transformation valueFreqTx,
            Transformation joinerTx,
            AbstractMultiRecordFunctionContext functionCntxt,
            boolean isMaster) {

        // Joiner groups come from createJoiner in the order master, detail, output, so index 0
        // serves the master side, index 1 the detail side and index 2 the output.
        GroupImpl inputGroup = (GroupImpl) joinerTx.getGroups().get((isMaster ? 0 : 1));
        Group outputGroup = joinerTx.getGroups().get(2);
        GroupImpl valFreqOutputGrp = null;
        // Group 1 of the value-frequency transformation is taken as its output group.
        valFreqOutputGrp = (GroupImpl) valueFreqTx.getGroups().get(1);
        // Linking comes before the loop so the ports copied below reflect the input group as
        // linked.
        mapping.link(valFreqOutputGrp, inputGroup);
        for (Port port : inputGroup.getAllPorts()) {
            // Marks each port with its side, and copies it to the output group under the same
            // name, type, precision and scale, so master and detail port names sit side by side
            // there.
            port.setIsMaster(isMaster);
            outputGroup.addPort(new PortImpl.Builder(outputGroup, port.getName()).setIsOutput(true)
                                                                                 .setType(port.getDatatype())
                                                                                 .setPrecision(port.getPrecision())
                                                                                 .setScale(port.getScale())
                                                                                 .build());
        }
    }

    /**
     * Creates a joiner with groups in a fixed order: "master" at index 0, "detail" at index 1 and
     * an unnamed output group at index 2, which addJoinerPorts and createVerboseSmryExprTx address
     * by index. It reads mapping without assigning it.
     */
    protected Transformation createJoiner() {
        Transformation joinerTx =
                new TransformationImpl(mapping, Transformation.Type.eJoiner, "t_DP_Joiner");
        new GroupImpl(Group.GroupType.eInputOutputGroup, "master", joinerTx);
        new GroupImpl(Group.GroupType.eInputOutputGroup, "detail", joinerTx);
        new GroupImpl(Group.GroupType.eOutputGroup, null, joinerTx);
        mapping.addTransformation(joinerTx);
        return joinerTx;
    }

    /**
     * The expression group of a record can be shared by several functions, so a port name already
     * taken there gets the first free number appended: "ID_CASE", then "ID_CASE1", "ID_CASE2".
     */
    protected static String freePortName(Group exprGroup, String name) {
        // The name itself is tried first, and each suffix is appended to the original name rather
        // than to the last candidate. The cast throws ClassCastException for a Group that is not a
        // GroupImpl.
        String freeName = name;
        for (int index = 1; ((GroupImpl) exprGroup).getPort(freeName) != null; index++) {
            freeName = name + index;
        }
        return freeName;
    }

    /**
     * Wraps an expression for comparison: LOWER when the tuning is not case-sensitive, then the
     * trimming the tuning asks for. For expr "COL", case-insensitive and BOTH, the result is
     * "LTRIM(RTRIM(LOWER(COL)))".
     */
    protected String getExpression(String expr) {
        boolean caseSensitive = InterSrctuning.isComparisonCaseSensitive();
        InterSourceTuningTrimValue rule = InterSrctuning.getTrimValue();
        String expression = caseSensitive ? expr : "LOWER(" + expr + ")";
        // The switch has no default, so any other trim value leaves the expression untouched, and
        // a null rule makes the switch throw a NullPointerException.
        switch (rule) {
            case LEADING:
                expression = "LTRIM(" + expression + ")";
                break;
            case TRAILING:
                expression = "RTRIM(" + expression + ")";
                break;
            case BOTH:
                expression = "LTRIM(RTRIM(" + expression + "))";
                break;
        }
        return expression;
    }

    /**
     * Extracts the text between the first '{' and the last ':' before the next '%'. For
     * "{dd/mm/yyyy:5%}" the '{' is at 0, the '%' at 13 and the ':' at 11, so it returns
     * ["dd/mm/yyyy"]. At most one format is returned, because the method returns on the first
     * brace, and the list is empty when there is no '{'.
     */
    protected static List<String> getFormats(String inferredType) {
        List<String> formats = new ArrayList<String>();
        int length = inferredType.length();
        String formatStr = "";
        for ( int i = 0; i < length; i++ ){
            if ( inferredType.charAt(i) == '{' ){
                int begin = i;
                int end = i;
                // Moves i forward to the '%' while end trails one behind it; without a '%' after
                // the '{', charAt runs past the end and throws StringIndexOutOfBoundsException.
                while ( inferredType.charAt(++i) != '%' ) {
                    end++;
                }
                // Moves i back to the last ':' before the '%', and end ends equal to that
                // position; without a ':' after the '{', the scan or the substring throws
                // StringIndexOutOfBoundsException.
                while ( inferredType.charAt(--i) != ':' ) {
                    end--;
                }
                formatStr = inferredType.substring(begin+1,end);
                formats.add(formatStr);
                formatStr = "";
                return formats;
            }
        }
        return formats;
    }

    /**
     * Turns a field and an inferred date format into a date expression. It rewrites a local copy
     * of the format and the value expression step by step, so each branch checks the format as the
     * earlier branches left it. For example, 'W' becomes a space before the "wwd" branch looks for
     * a space separator, and "de" becomes '/' before the branches that look for '/'.
     */
    protected String getDateExpression( String fieldName, String format ){

        String expression = "TO_CHAR(" + fieldName + ")";
        // The text form of the value goes through the same case and trim rules as other
        // comparisons.
        expression = getExpression(expression);

        // A 'z' cuts the format at its first 'z', dropping it and everything after it, and the
        // value is cut to match by one of three rules below.
        if ( format.contains("z") ){
            format = format.substring(0,format.indexOf('z'));
            if ( format.contains("am") ){
                // AM/PM markers come from the JVM's default language, lowercased to match the
                // lowercased value below; getAmPmStrings returns the AM marker first and the PM
                // marker second.
                String localeStr = System.getProperty("user.language");
                Locale locale = new Locale(localeStr);
                DateFormatSymbols symbols = new DateFormatSymbols(locale);
                String [] ampmMarkers = symbols.getAmPmStrings();
                for (int i = 0; i < ampmMarkers.length; i++) {
                    ampmMarkers[i] = ampmMarkers[i].toLowerCase();
                }

                expression = "LOWER(" + expression + ")";
                // When the AM marker is absent, the value is cut at the position of the PM marker
                // plus one; otherwise it is cut at the position of the AM marker plus one, so text
                // after the marker is dropped.
                expression = "IIF(INSTR(" + expression + ",'" + ampmMarkers[0] + "',0,1,0)= 0, SUBSTR(" +
                        expression + ",0,INSTR(" + expression + ",'" + ampmMarkers[1] + "',0,1,0)+1),SUBSTR(" + expression + ",0,INSTR(" + expression + ",'"
                        + ampmMarkers[0] + "',0,1,0)+1))";
            }else if ( format.contains(":") ){
                // Keeps everything through the last ':' plus the next two characters after leading
                // spaces, e.g. "10:30:45 UTC" becomes "10:30:45"; the next branch does the same
                // with the last '.'.
                expression = "CONCAT(SUBSTR(" + expression + ",0,INSTR(" + expression + ",':',-1,1,0)),SUBSTR(LTRIM(SUBSTR(" + expression +
                        ",INSTR(" + expression + ",':',-1,1,0)+1)),0,2))";
            }else {
                expression = "CONCAT(SUBSTR(" + expression + ",0,INSTR(" + expression + ",'.',-1,1,0)),SUBSTR(LTRIM(SUBSTR(" + expression +
                        ",INSTR(" + expression + ",'.',-1,1,0)+1)),0,2))";
            }
        }
        if ( format.contains("W") ){
            // 'W' becomes a space in both the format and the value, e.g. "2021W053" and "yyyyWwwd"
            // become "2021 053" and "yyyy wwd".
            format = format.replace('W', ' ');
            expression = "REPLACECHR(0," + expression + ",'W',' ')";
        }
        if ( format.contains("de") ){
            format = format.replaceAll("de", "/");
            expression = "REPLACESTR(0," + expression + ",'de','/')";
        }
        // Week and weekday become a day of year: (two-digit week − 1) × 7 + weekday, placed after
        // the first '/' or, when there is none, after the first space. "2021 053" gives "2021 " +
        // (5 − 1) × 7 + 3 = "2021 31", and the format part becomes "ddd".
        if ( format.contains("wwd") ){
            format = format.replaceAll("wwd", "ddd");

            if ( format.contains("/") ){
            expression = "CONCAT(SUBSTR(" + expression + ",0,INSTR(" + expression + ",'/',0,1,0)),(TO_INTEGER(SUBSTR(LTRIM(SUBSTR(" +
                    expression + ",INSTR(" + expression + ",'/',0,1,0)+1)),0,2)) - 1) * 7 + TO_INTEGER((SUBSTR(LTRIM(SUBSTR(" + expression +
                    ",INSTR(" + expression + ",'/',0,1,0)+1)),3,1))))";
            }else{
            expression = "CONCAT(SUBSTR(" + expression + ",0,INSTR(" + expression + ",' ',0,1,0)),(TO_INTEGER(SUBSTR(LTRIM(SUBSTR(" +
            expression + ",INSTR(" + expression + ",' ',0,1,0)+1)),0,2)) - 1) * 7 + TO_INTEGER(SUBSTR(LTRIM(SUBSTR(" +expression +
            ",INSTR(" + expression + ",' ',0,1,0)+1)),3,1)))";
            }
        }
        // Same calculation for a slash between week and day: the weekday is the first character
        // after the second '/', so "2021/05/3" gives "2021/" + (5 − 1) × 7 + 3 = "2021/31".
        if ( format.contains("ww/d") ){
            format = format.replaceAll("ww/d", "ddd");
            expression = "CONCAT(SUBSTR(" + expression + ",0,INSTR(" + expression + ",'/',0,1,0)),(TO_INTEGER(SUBSTR(LTRIM(SUBSTR(" +
                    expression + ",INSTR(" + expression + ",'/',0,1,0)+1)),0,2)) - 1) * 7 + TO_INTEGER(SUBSTR(LTRIM(SUBSTR(" + expression +
                    ",INSTR(" + expression + ",'/',0,2,0)+1)),0,1)))";
        }
        // Every 'x' becomes the character that follows the first 'x', e.g. "xd/mm/yyyy" becomes
        // "dd/mm/yyyy"; an 'x' at the end of the format makes charAt throw
        // StringIndexOutOfBoundsException.
        if ( format.contains("x") ){
            format = format.replace('x', format.charAt(format.indexOf('x')+1));
            if ( format.contains(" ") ){
                // INSTR positions are 1-based, so a space at format.indexOf(' ') means the value is one
                // character short of the format and gets the leading '0'.
                expression = "IIF(INSTR(" + expression + ",' ',0,1,0)=" + format.indexOf(' ') + ",CONCAT('0'," + expression + "),"
                        + expression + ")";
            }else{
                // Without a space, the '0' is prepended when the value's length equals the
                // rewritten format's length.
                expression = "IIF(LENGTH(" + expression + ")=" + format.length() + ",CONCAT('0'," + expression + ")," + expression + ")";
            }
        }
        // Treats the value character at the 'c' position as a century digit: 0 inserts "19" before
        // the year and anything else inserts "20". index1 becomes text in the expression, so "+1"
        // is added by the expression, not by Java. For format "cyymmdd" and value "0210315", the
        // result is "019210315", and the index-0 step below then drops the first character to give
        // "19210315".
        if ( format.contains("c") ){
            int index = format.indexOf('c');
            int index1 = format.indexOf("yy");
            expression = "IIF(TO_INTEGER(SUBSTR(" + expression + "," + (index+1) + ",1))=0,CONCAT(CONCAT(SUBSTR(" + expression + ",0,"
                    + index1 + "),'19'),SUBSTR(" + expression + "," + index1 + "+1)),CONCAT(CONCAT(SUBSTR(" + expression + ",0,"
                    + index1 + "),'20'),SUBSTR(" + expression + "," + index1 + "+1)))";
            if ( index == 0 ){
                expression = "SUBSTR(" + expression +",2)";
            }else if ( index == 6 ){
                expression = "CONCAT(SUBSTR(" + expression + ",0,8),SUBSTR(" + expression + ",10))";
            }
            // The format then loses 'c' and gains a four-digit year, e.g. "cyymmdd" becomes
            // "yyyymmdd".
            format = format.replace("c","");
            format = format.replace("yy","yyyy");
        }
        // Half-year codes become day and month: with the digit first, "1H2021" in "fHyyyy" becomes
        // "01012021" in "ddmmyyyy", and "2H" becomes "0107". An 'f' at the end of the format makes
        // charAt throw StringIndexOutOfBoundsException.
        if ( format.contains("f") ){
             int index = format.indexOf('f');
            if (format.charAt(index+1) == 'H') {
                expression = "REPLACESTR(0," + expression + ",'1H','0101')";
                expression = "REPLACESTR(0," + expression + ",'2H','0107')";
                format = format.replaceAll("fH", "ddmm");
            }else {
                expression = "REPLACESTR(0," + expression + ",'H1','0101')";
                expression = "REPLACESTR(0," + expression + ",'H2','0107')";
                format = format.replaceAll("Hf", "ddmm");
            }
        }
        // Quarter codes become the first day of the quarter's first month: Q1 to Q4 map to 0101,
        // 0104, 0107 and 0110, so "Q32021" in "Qqyyyy" becomes "01072021" in "ddmmyyyy".
        if ( format.contains("q") ){
            int index = format.indexOf('q');
            if (format.charAt(index+1) == 'Q') {
                expression = "REPLACESTR(0," + expression + ",'1Q','0101')";
                expression = "REPLACESTR(0," + expression + ",'2Q','0104')";
                expression = "REPLACESTR(0," + expression + ",'3Q','0107')";
                expression = "REPLACESTR(0," + expression + ",'4Q','0110')";
                format = format.replaceAll("qQ", "ddmm");
            }else {
                expression = "REPLACESTR(0," + expression + ",'Q1','0101')";
                expression = "REPLACESTR(0," + expression + ",'Q2','0104')";
                expression = "REPLACESTR(0," + expression + ",'Q3','0107')";
                expression = "REPLACESTR(0," + expression + ",'Q4','0110')";
                format = format.replaceAll("Qq", "ddmm");
            }
        }
        // Only the format changes here; the value is left as it is.
        if ( format.contains("year") ){
            format = format.replace("year", "yyyy");
        }
        // When the value does not parse with "month" in the format, it is parsed again with
        // "month" replaced by "mon". This branch returns the TO_DATE result itself, while the else
        // branch wraps the parsed date back in TO_CHAR.
        if ( format.contains("month") ){
            expression = "IIF(IS_DATE(" + expression + ",'" + format + "') = 0,TO_DATE(" + expression + ",'" + format.replace("month", "mon")
                    + "'),TO_DATE(" + expression + ",'" + format + "'))";
        }else{
            expression = "TO_CHAR(TO_DATE(" + expression + ",'" + format + "'))";
        }

        return expression;
    }

    /**
     * Creates a custom pivoter for one side, with input group "InputGroup1" at index 0 and output
     * group "OutputGroup1" at index 1. The transformation name is the same for the master and
     * detail calls.
     */
    protected Transformation createVerboseSmryPivoterTx(Transformation verboseSmryExprTx,
                                                        AbstractMultiRecordFunctionContext funCtxt, boolean isMaster) {
        Transformation pivoterTx =
            new TransformationImpl(mapping, Transformation.Type.eCustomTransformation,
                                   "t_DP_PVT_MASTER_VERBOSE");
        pivoterTx.setProperty("MODULE_NAME@@@", "pmdppivoter");
        pivoterTx.setProperty("FUNCTION_NAME@@@", "dppivoter");
        GroupImpl pivoterInGroup =
            new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", pivoterTx);
        GroupImpl pivoterOutGroup =
            new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", pivoterTx);
        // Index 0 is the single input-output group built by createVerboseSmryExprTx.
        GroupImpl verboseExprGroup = (GroupImpl) verboseSmryExprTx.getGroups().get(0);

        // These ten output ports are exactly the ten names createVerboseSmryData links to table
        // columns; all are integers of precision 10 except ColumnValue@@@, a string of precision
        // 255.
        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup,
                                                     "PROFILE_VERSION_KEY_@@@").setIsInput(false)
                                                                                                          .setIsOutput(true)
                                                                                                          .setType(Platform.integerDT)
                                                                                                          .setPrecision(10)
                                                                                                          .setScale(0)
                                                                                                          .build());

        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup,
                                                     "PROFILE_RUN_KEY_@@@").setIsInput(false)
                                                                                                         .setIsOutput(true)
                                                                                                         .setType(Platform.integerDT)
                                                                                                         .setPrecision(10)
                                                                                                         .setScale(0)
                                                                                                         .build());

        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup,
                                                     "FUNCTION_KEY_@@@").setIsInput(false)
                                                                                                   .setIsOutput(true)
                                                                                                   .setType(Platform.integerDT)
                                                                                                   .setPrecision(10)
                                                                                                   .setScale(0)
                                                                                                   .build());


        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup,
                                                     "VERBOSE_MODE_@@@").setIsInput(false)
                                                                                                    .setIsOutput(true)
                                                                                                    .setType(Platform.integerDT)
                                                                                                    .setPrecision(10)
                                                                                                    .setScale(0)
                                                                                                    .build());

        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup,
                                                     "ROW_IDENTIFIER_@@@").setIsInput(false)
                                                                                                   .setIsOutput(true)
                                                                                                   .setType(Platform.integerDT)
                                                                                                   .setPrecision(10)
                                                                                                   .setScale(0)
                                                                                                   .build());

        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup,
                                                     "SourceKey@@@").setIsInput(false)
                                                                                                          .setIsOutput(true)
                                                                                                          .setType(Platform.integerDT)
                                                                                                          .setPrecision(10)
                                                                                                          .setScale(0)
                                                                                                          .build());

        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup,
                                                     "ColumnKey@@@").setIsInput(false)
                                                                                                          .setIsOutput(true)
                                                                                                          .setType(Platform.integerDT)
                                                                                                          .setPrecision(10)
                                                                                                          .setScale(0)
                                                                                                          .build());

        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup,
                                                     "ColumnValue@@@").setIsInput(false)
                                                                                                            .setIsOutput(true)
                                                                                                            .setType(Platform.stringDT)
                                                                                                            .setPrecision(255)
                                                                                                            .setScale(0)
                                                                                                            .build());

        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup,
                                                     "VALUE_FREQ_@@@").setIsInput(false)
                                                                                                          .setIsOutput(true)
                                                                                                          .setType(Platform.integerDT)
                                                                                                          .setPrecision(10)
                                                                                                          .setScale(0)
                                                                                                          .build());

        pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup,
                                                     "RowNumber@@@").setIsInput(false)
                                                                                                          .setIsOutput(true)
                                                                                                          .setType(Platform.integerDT)
                                                                                                          .setPrecision(10)
                                                                                                          .setScale(0)
                                                                                                          .build());


        // The source key port is the side prefix plus the side's record key, taking entry 0 of the
        // record key list for the master and entry 1 for the detail, e.g. "Master_" followed by
        // the first record key.
        String prefix = isMaster ? MASTER_PREFIX : DETAIL_PREFIX;
        String srcIndex =
            prefix + funCtxt.getRecordKeyList().get(isMaster ? 0 : 1);
        // Each input is linked from the expression port of the same name and takes the "_in1"
        // suffix in the pivoter; ColumnKey@@@ and ColumnValue@@@ get no input in this method.
        mapping.createAndLink(verboseExprGroup, pivoterInGroup,
                              "PROFILE_VERSION_KEY_@@@",
                              "PROFILE_VERSION_KEY_@@@_in1");
        mapping.createAndLink(verboseExprGroup, pivoterInGroup,
                              "PROFILE_RUN_KEY_@@@",
                              "PROFILE_RUN_KEY_@@@_in1");
        mapping.createAndLink(verboseExprGroup, pivoterInGroup,
                              "FUNCTION_KEY_@@@",
                              "FUNCTION_KEY_@@@_in1");

        mapping.createAndLink(verboseExprGroup, pivoterInGroup,
                              "VERBOSE_MODE_@@@",
                              "VERBOSE_MODE_@@@_in1");
        mapping.createAndLink(verboseExprGroup, pivoterInGroup,
                              "ROW_IDENTIFIER_@@@",
                              "ROW_IDENTIFIER_@@@_in1");
        mapping.createAndLink(verboseExprGroup, pivoterInGroup, srcIndex,
                              "SourceKey@@@_in1");
        // The frequency comes from the side-prefixed port, e.g. "Master_VALUE_FREQ_@@@", which
        // reaches the expression group through the joiner output link.
        mapping.createAndLink(verboseExprGroup, pivoterInGroup,
                              prefix + "VALUE_FREQ_@@@",
                              "VALUE_FREQ_@@@_in1");
        mapping.createAndLink(verboseExprGroup, pivoterInGroup,
                            "RowNumber@@@",
                            "RowNumber@@@_in1");
        // The subclass adds its side-specific pivoter inputs once the shared ones are linked; the
        // pivoter is added to the mapping only after that.
        addPivoterInputPorts(verboseExprGroup, pivoterInGroup, prefix,isMaster);
        mapping.addTransformation(pivoterTx);
        return pivoterTx;
    }


    /**
     * Creates the expression step after the joiner. It passes the joiner outputs through, merges
     * the master and detail keys, and gives each row a verbose type and a running number within
     * its match category. It reads mapping without assigning it.
     */
    protected Transformation createVerboseSmryExprTx(Transformation joinerTx,AbstractMultiRecordFunctionContext funCntx) {
        Transformation exprTx =
            new TransformationImpl(mapping, Transformation.Type.eExpression,
                                   "t_DP_VERB_SMRY_EXPRESSION_");
        Group exprGroup =
            new GroupImpl(Group.GroupType.eInputOutputGroup, null, exprTx);
        // Index 2 is the joiner's output group, as created by createJoiner.
        GroupImpl joinerOutputGroup = (GroupImpl) joinerTx.getGroups().get(2);

        if (this.isCaseExpressNeeded) {
            for (Port port : joinerOutputGroup.getAllPorts()) {
                if (!masterCondition.contains(port.getName()) &&
                    !detailCondition.contains(port.getName())) {
                    mapping.createAndLink(joinerOutputGroup, exprGroup, port.getName(),
                                          port.getName());
                }
            }
        } else {
            mapping.link(joinerOutputGroup, exprGroup);
        }

        // The subclass adds its output ports after the joiner ports are linked and before the
        // fixed ports below.
        addExprOutputPorts(joinerOutputGroup, exprGroup);
        String masterProfileVersionKey = MASTER_PREFIX + "PROFILE_VERSION_KEY_@@@";
        String masterProfileRunKey = MASTER_PREFIX + "PROFILE_RUN_KEY_@@@";
        String detailProfileVersionKey = DETAIL_PREFIX + "PROFILE_VERSION_KEY_@@@";
        String detailProfileRunKey= DETAIL_PREFIX + "PROFILE_RUN_KEY_@@@";
        String masterFunctionKey = MASTER_PREFIX + funCntx.getFunctionKey();
        String detailFunctionKey = DETAIL_PREFIX + funCntx.getFunctionKey();
        String masterSrcIndex = MASTER_PREFIX + funCntx.getRecordKeyList().get(0);
        String detailSrcIndex = DETAIL_PREFIX + funCntx.getRecordKeyList().get(1);
        // Coalesces the two sides: the master key when it is not null, otherwise the detail key,
        // so rows that exist only on the detail side still carry keys.
        String profileVersionKeyExpression = "IIF(NOT(ISNULL(" + masterProfileVersionKey + ")), " + masterProfileVersionKey + "," + detailProfileVersionKey + ")";
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "PROFILE_VERSION_KEY_@@@").setIsOutput(true)
                                                                               .setType(Platform.integerDT)
                                                                               .setPrecision(15)
                                                                               .setScale(0)
                                                                               .setPortExpression(profileVersionKeyExpression)
                                                                               .build());
        String profileRunKeyExpression = "IIF(NOT(ISNULL(" + masterProfileRunKey + ")), " + masterProfileRunKey + "," + detailProfileRunKey + ")";
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "PROFILE_RUN_KEY_@@@").setIsOutput(true)
                                                                               .setType(Platform.integerDT)
                                                                               .setPrecision(15)
                                                                               .setScale(0)
                                                                               .setPortExpression(profileRunKeyExpression)
                                                                               .build());

        String functionKeyExpression = "IIF(NOT(ISNULL(" + masterFunctionKey + ")), " + masterFunctionKey + "," + detailFunctionKey + ")";
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "FUNCTION_KEY_@@@").setIsOutput(true)
                                                                     .setType(Platform.integerDT)
                                                                     .setPrecision(15)
                                                                     .setScale(0)
                                                                     .setPortExpression(functionKeyExpression)
                                                                     .build());

        // Variable port holding the source key of whichever side is present, with the master side
        // preferred; the verbose mode below compares it with the master key.
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "SRC_INDEX_VAR_@@@").setIsVariable(true)
                                                                                                 .setIsInput(false)
                                                                                                 .setIsOutput(false)
                                                                                                 .setType(Platform.integerDT)
                                                                                                 .setPrecision(15)
                                                                                                 .setScale(0)
                                                                                                 .setPortExpression("IIF(ISNULL(" + masterSrcIndex + ")," + detailSrcIndex + "," + masterSrcIndex + ")")
                                                                                                 .build());
        // Every row gets the constant 1 as its row identifier.
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "ROW_IDENTIFIER_@@@").setIsInput(false)
                                                                             .setIsOutput(true)
                                                                             .setType(Platform.integerDT)
                                                                             .setPrecision(15)
                                                                             .setScale(0)
                                                                             .setPortExpression("1")
                                                                             .build());

        // 6 when the detail key is null and 1 otherwise; the detail variable below gives 7 when
        // the master key is null and 1 otherwise.
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "MASTER_VERBOSE_TYPE_@@@").setIsVariable(true)
                                                                                                 .setIsInput(false)
                    .setIsOutput(false)
                                                                                                 .setType(Platform.integerDT)
                                                                                                 .setPrecision(15)
                                                                                                 .setScale(0)
                .setPortExpression("IIF(ISNULL(" + detailSrcIndex + ")," + "6" + "," + "1" + ")")
                                                                                                 .build());
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "DETAIL_VERBOSE_TYPE_@@@").setIsVariable(true)
                                                                    .setIsInput(false)
                                                                    .setIsOutput(false)
                                                                                                 .setType(Platform.integerDT)
                                                                                                 .setPrecision(15)
                                                                                                 .setScale(0)
                    .setPortExpression("IIF(ISNULL(" + masterSrcIndex + ")," + "7" + "," + "1" + ")")
                                                                                                 .build());
        // When the master key is present, SRC_INDEX_VAR_@@@ equals it and the master type is used:
        // 6 for an unmatched master row, 1 for a matched row. The else branch takes
        // DETAIL_VERBOSE_TYPE_@@@, which is 7 for rows whose master key is null.
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "VERBOSE_MODE_@@@").setIsInput(false)
                                                                                                                             .setIsOutput(true)
                                                                                                                             .setType(Platform.integerDT)
                                                                                                                             .setPrecision(15)
                                                                                                                             .setScale(0)
                .setPortExpression(
                                "IIF( (SRC_INDEX_VAR_@@@=" + masterSrcIndex + "), MASTER_VERBOSE_TYPE_@@@" +
                                ", DETAIL_VERBOSE_TYPE_@@@)")
                                                                                                                              .build());
        // Each counter adds to its own previous value, so it keeps counting across rows: this one
        // counts master-only rows, the next counts detail-only rows, and the third counts rows
        // with both keys.
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "MASTER_UNMATCHED_ROWNUM_VAR_@@@")
                                          .setIsInput(false)
                                          .setIsOutput(false)
                                          .setIsVariable(true)
                                          .setType(Platform.integerDT)
                                          .setPrecision(15)
                                          .setScale(0)
                .setPortExpression("IIF(ISNULL(" + detailSrcIndex + ") AND NOT ISNULL( " + masterSrcIndex + "), " +
                "MASTER_UNMATCHED_ROWNUM_VAR_@@@ + 1, " +
                                   "MASTER_UNMATCHED_ROWNUM_VAR_@@@)")
                                          .build());
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "DETAIL_UNMATCHED_ROWNUM_VAR_@@@")
                                          .setIsInput(false)
                                          .setIsOutput(false)
                                          .setIsVariable(true)
                                          .setType(Platform.integerDT)
                                          .setPrecision(15)
                                          .setScale(0)
                .setPortExpression(
                                "IIF(ISNULL(" + masterSrcIndex + ") AND NOT ISNULL( " + detailSrcIndex + "), " +
                "DETAIL_UNMATCHED_ROWNUM_VAR_@@@ + 1, " +
                                "DETAIL_UNMATCHED_ROWNUM_VAR_@@@)")
                                          .build());
        exprGroup.addPort(new PortImpl.Builder(exprGroup, "MATCHED_ROWNUM_VAR_@@@")
                                          .setIsInput(false)
                                          .setIsOutput(false)
                                          .setIsVariable(true)
                                          .setType(Platform.integerDT)
                                          .setPrecision(15)
                                          .setScale(0)
                                          .setPortExpression(
                                "IIF(NOT ISNULL(" + masterSrcIndex + ") AND NOT ISNULL( " + detailSrcIndex + "), " +
                "MATCHED_ROWNUM_VAR_@@@ + 1, " +
                                "MATCHED_ROWNUM_VAR_@@@)")
                                          .build());
        // RowNumber picks the counter for the row's category, and 0 when both keys are null. Rows
        // that are master-only, matched and master-only get 1, 1 and 2, and
        // createVerboseSmryFilterTx caps these numbers per category.
        StringBuilder rowNumberExpr = new StringBuilder();

        rowNumberExpr.append("IIF(ISNULL(" + detailSrcIndex + ") AND NOT ISNULL( " + masterSrcIndex + "), MASTER_UNMATCHED_ROWNUM_VAR_@@@,");
        rowNumberExpr.append("IIF(ISNULL(" + masterSrcIndex + ") AND NOT ISNULL( " + detailSrcIndex + "), DETAIL_UNMATCHED_ROWNUM_VAR_@@@,");
        // The three closing parentheses end the three nested IIFs.
        rowNumberExpr.append("IIF(NOT ISNULL(" + masterSrcIndex + ") AND NOT ISNULL( " + detailSrcIndex + "), MATCHED_ROWNUM_VAR_@@@,0))" + ")");

        exprGroup.addPort(new PortImpl.Builder(exprGroup, "RowNumber@@@")
                                          .setIsInput(false)
                                          .setIsOutput(true)
                                          .setType(Platform.integerDT)
                                          .setPrecision(15)
                                          .setScale(0)
                                          .setPortExpression(rowNumberExpr.toString())
                                          .build());


        // The transformation is added to the mapping only after all ports are in place.
        mapping.addTransformation(exprTx);
        return exprTx;
    }

    /**
     * Called by createVerboseSmryPivoterTx with the expression group, the pivoter's input group,
     * "Master_" or "Detail_" and the matching side flag.
     */
    protected abstract void addPivoterInputPorts(GroupImpl verboseExprGroup,
                                                 GroupImpl pivoterInGroup,
                                                 String prefix, boolean isMaster);

    /**
     * Called by createVerboseSmryExprTx with the joiner output group and the expression group,
     * after the joiner ports have been linked.
     */
    protected abstract void addExprOutputPorts(GroupImpl joinerOutputGroup,
                                               Group exprGroup);
}
