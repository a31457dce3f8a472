/*
 * Holds shared string keys and numeric precisions. Most keys carry a literal "@@@" marker, and a
 * few are bare. The private constructor prevents instantiation. Every member is a compile-time
 * constant, so referencing classes copy the values when compiled and need rebuilding after any
 * change.
 */
package com.valmeto.profiling.mapping.utils;

public final class PortConstants {

    public static final String PROFILE_RUN_KEY = "PROFILE_RUN_KEY_@@@";
    /**
     * Every function key value, including those of CANDIDATE_FUNCTION_KEY, REDUNDANCY_FUNCTION_KEY
     * and FUNCTIONAL_DEPENDENCY_KEY, starts with "FUNCTION_KEY_" and ends with "_@@@", even where
     * the constant's name differs.
     */
    public static final String FUNCTION_KEY = "FUNCTION_KEY_@@@";
    public static final String FUNCTION_KEY_VF = "FUNCTION_KEY_VF_@@@";
    public static final String FUNCTION_KEY_DI = "FUNCTION_KEY_DI_@@@";
    public static final String FUNCTION_KEY_SI = "FUNCTION_KEY_SI_@@@";
    public static final String FUNCTION_KEY_AGG = "FUNCTION_KEY_AGG_@@@";
    public static final String PROFILE_VERSION_KEY = "PROFILE_VERSION_KEY_@@@";
    public static final String SOURCE_GROUP_KEY = "SOURCE_GROUP_KEY_@@@";
    public static final String SIG_KEY = "SIG_KEY_@@@";
    public static final String CANDIDATE_FUNCTION_KEY = "FUNCTION_KEY_CAND_@@@";
    public static final String REDUNDANCY_FUNCTION_KEY = "FUNCTION_KEY_RED_@@@";
    public static final String FUNCTIONAL_DEPENDENCY_KEY = "FUNCTION_KEY_FD_@@@";
    public static final String HASH_VALUE = "HASH_VAL_@@@";
    public static final String VALUE_FREQ = "VALUE_FREQ_@@@";
    /**
     * ROW_ID has no marker and is a different string from ROW_IDENTIFIER, whose value ends in
     * "_@@@", so the two are not interchangeable.
     */
    public static final String ROW_ID = "ROW_ID";
    public static final String ROW_IDENTIFIER = "ROW_IDENTIFIER_@@@";
    public static final String ROW_NUMBER = "RowNumber@@@";
    public static final String COLUMNVALUE_1 = "ColumnValue@@@_1";
    public static final String COLUMNVALUE = "ColumnValue@@@";
    public static final String COLUMNNAME_1 = "ColumnName@@@_1";
    public static final String COLUMNKEY_1 = "ColumnKey@@@_1";
    public static final String COLUMNKEY = "ColumnKey@@@";
    public static final String SOURCEID = "SourceId@@@";
    public static final String SOURCEKEY = "SourceKey@@@";
    public static final String COLUMNNAME_PREFIX = "ColumnName@@@_";
    public static final String COLUMNVALUE_PREFIX = "ColumnValue@@@_";
    /**
     * Through MAXIMUM_LEN the statistic keys are bare and match the HivePortConstants values:
     * AVERAGE_VAL and HivePortConstants.AVERAGE_VALUE both hold "AVERAGE_VALUE". The exceptions
     * are the distinct and duplicate keys, which use mixed case and the marker.
     */
    public static final String TOTAL_ROWS = "TOTAL_ROWS";
    public static final String DISTINCTCOUNT = "DistinctCount_@@@";
    public static final String DUPLICATECOUNT = "DuplicateCount_@@@";
    public static final String DISTINCT_PERCENTAGE = "DistinctPerc_@@@";
    public static final String DUPLICATE_PERCENTAGE = "DuplicatePerc_@@@";
    public static final String NULL_COUNT = "NULL_COUNT";
    public static final String NULL_PERCENT = "NULL_PERCENT";
    public static final String AVERAGE_VAL = "AVERAGE_VALUE";
    public static final String STANDARD_DEVIATION = "STANDARD_DEVIATION";
    public static final String MEDIAN = "MEDIAN";
    public static final String MIN_VAL = "MINIMUM_VALUE";
    public static final String MAX_VAL = "MAXIMUM_VALUE";
    public static final String MINIMUM_LEN = "MINIMUM_LENGTH";
    public static final String MAXIMUM_LEN = "MAXIMUM_LENGTH";
    public static final String IS_VALID = "IS_VALID_@@@";
    public static final String VERBOSE_MODE = "VERBOSE_MODE_@@@";
    public static final String ON_CONDITION_EMPTY_STRING = "ON_CONDITION_EMPTY_STRING_@@@";
    public static final String OUTPUTGROUP1 = "OutputGroup1";
    public static final String OUTPUTGROUP2 = "OutputGroup2";
    public static final String OUTPUTGROUP3 = "OutputGroup3";
    public static final String OUTPUTGROUP4 = "OutputGroup4";
    public static final String OUTPUTGROUP5 = "OutputGroup5";
    public static final String INPUTGROUP1 = "InputGroup1";
    public static final String PASS_ROWS = "PASS_ROWS_@@@";
    public static final String SATISFIED_COUNT = "SATISFIED_COUNT_@@@";
    public static final String SATISFIED_PERCENT = "SATISFIED_PERCENT_@@@";
    public static final String NOT_SATISFIED_PERCENT = "NOT_SATISFIED_PERCENT_@@@";

    public static final String EXPR_VAR_PORT = "EXPR_VAR_PORT_@@@";

    // specify default maximum length for string buffer
    public static final int MAX_STRBUFF_LENGTH = 200;

    // define various precisions
    public static final int PRECISION_1 = 1;
    /**
     * Each precision's value equals the number in its name. The list is not in numeric order,
     * since PRECISION_15 comes before PRECISION_10.
     */
    public static final int PRECISION_2 = 2;
    public static final int PRECISION_5 = 5;
    public static final int PRECISION_15 = 15;
    public static final int PRECISION_10 = 10;
    public static final int PRECISION_19 = 19;
    public static final int PRECISION_30 = 30;
    public static final int PRECISION_50 = 50;
    public static final int PRECISION_128 = 128;
    public static final int PRECISION_255 = 255;
    public static final int PRECISION_765 = 765;
    public static final int PRECISION_1000 = 1000;
    public static final int PRECISION_4000 = 4000;
    /**
     * COLUMNNAME is the unnumbered form, and COLUMNNAME_PREFIX adds only the trailing underscore
     * that precedes an index.
     */
    public static final String COLUMNNAME = "ColumnName@@@";

    private PortConstants() {
    }
}
