/*
 * Holds the element and attribute names of the ruleset XML as string constants in two nested
 * classes. The names match those in the format templates of ProfileAbstractRuleSetBuilder. Both
 * nested classes are package-private inner classes, so only code in this package can reach them,
 * as ProfileDOMRuleSetBuilderConstants.ElementConstants.NAME.
 */
package com.valmeto.profiling.mapping.utils;

public final class ProfileDOMRuleSetBuilderConstants
{
    /**
     * Element tag names. This covers part of the template elements; data-domain, validation and
     * aggregate-rule tags have no constant here.
     */
    final class ElementConstants
    {
        public static final String DP_SAMPLING_TYPE            = "DP_SAMPLING_TYPE";
        public static final String DP_SOURCE                   = "DP_SOURCE";
        public static final String DP_FORMAT                   = "DP_FORMAT";
        public static final String DP_VERBOSE_COL_LIST         = "DP_VERBOSE_COL_LIST";
        public static final String DP_COL                      = "DP_COL";
        public static final String DP_RULESET                  = "DP_RULESET";
        public static final String DP_SFUNCTION                = "DP_SFUNCTION";
        public static final String SFN_ROWCOUNT                = "SFN_ROWCOUNT";
        public static final String SFN_CANDIDATE_KEY_EVAL      = "SFN_CANDIDATE_KEY_EVAL";
        public static final String SFN_FN_DEPENDENCY           = "SFN_FN_DEPENDENCY";
        public static final String DP_CFUNCTION                = "DP_CFUNCTION";
        public static final String CFN_DISTINCT                = "CFN_DISTINCT";
        public static final String DP_RULE                     = "DP_RULE";
        public static final String CFN_DOMAIN_INFERENCE        = "CFN_DOMAIN_INFERENCE";
        public static final String CFN_AGGREGATE               = "CFN_AGGREGATE";
        public static final String DP_INTERSOURCE_FUNCTION     = "DP_INTERSOURCE_FUNCTION";
        public static final String IFN_OUTERJOIN               = "IFN_OUTERJOIN";
        public static final String DP_COLUMN_PAIR              = "DP_COLUMN_PAIR";
        public static final String IFN_PKFKEVAL                = "IFN_PKFKEVAL";
        public static final String DP_PRIMARY_KEY              = "DP_PRIMARY_KEY";
        public static final String IFN_OVERLAPEVAL             = "IFN_OVERLAPEVAL";
    }

    /**
     * Attribute names used on many elements, plus two values at the end that are not attribute
     * names.
     */
    final class AttributeConstants
    {
        public static final String SAMPLING_TYPE               = "SAMPLING_TYPE";
        public static final String SAMPLING_VALUE              = "SAMPLING_VALUE";
        public static final String DBD_NAME                    = "DBD_NAME";
        public static final String DPSOURCE_INDEX              = "DPSOURCE_INDEX";
        /**
         * Shared by sources, columns and every function element that carries a NAME attribute.
         */
        public static final String NAME                        = "NAME";
        public static final String IS_RELATIONAL               = "IS_RELATIONAL";
        public static final String SOURCE_ID                   = "SOURCE_ID";
        public static final String FILTER_USED                 = "FILTER_USED";
        public static final String FORMAT                      = "FORMAT";
        public static final String DATATYPE                    = "DATATYPE";
        public static final String INDEX                       = "INDEX";
        public static final String INFERRED_DATA_TYPE          = "INFERRED_DATA_TYPE";
        public static final String DESCRIPTION                 = "DESCRIPTION";
        public static final String ISCUSTOM_PROFILE            = "ISCUSTOM_PROFILE";
        public static final String REPO_NAME                   = "REPO_NAME";
        public static final String TIME_CREATED                = "TIME_CREATED";
        public static final String PROFILE_ID                  = "PROFILE_ID";
        /**
         * The header template always writes 1.0 for this attribute.
         */
        public static final String VERSION                     = "VERSION";
        public static final String NUM_COL_COMBS               = "NUM_COL_COMBS";
        public static final String LOAD_SOURCE_ROW             = "LOAD_SOURCE_ROW";
        public static final String MODE                        = "MODE";
        public static final String RULE                        = "RULE";
        /**
         * System identifier named in the DOCTYPE of RULESET_HEADER, not an attribute name.
         */
        public static final String DOCTYPE_DTD                 = "pmdpruleset.dtd";
        /**
         * As a SimpleDateFormat pattern, the digits are not pattern letters, so seconds are always
         * followed by a literal ".000000". HH gives hours 00 to 23.
         */
        public static final String DATE_FORMAT                 = "MM/dd/yyyy HH:mm:ss.000000";
    }
}
