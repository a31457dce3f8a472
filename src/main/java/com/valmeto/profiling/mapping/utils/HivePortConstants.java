/*
 * Gathers bare string keys with no marker suffix, each holding its own name as its value except
 * FREQUENCY. Apart from isHive and PROFILE_VERSION_KEY, every member is a compile-time constant,
 * so referencing classes copy the value when compiled and must be rebuilt after a change.
 */
package com.valmeto.profiling.mapping.utils;

public final class HivePortConstants {
	/**
	 * Mutable static flag shared by every user of the class; it stays false until some code
	 * assigns it.
	 */
	public static boolean isHive;
	/**
	 * Both branches yield the same string, so the value never depends on isHive. It is computed
	 * once during class initialization, while isHive still holds its default false, so later
	 * assignments to isHive cannot change it.
	 */
	public static final String PROFILE_VERSION_KEY = isHive ? "PROFILE_VERSION_KEY"
			: "PROFILE_VERSION_KEY";
	/**
	 * These keys lack the marker that PortConstants adds: here PROFILE_RUN_KEY is
	 * "PROFILE_RUN_KEY", while PortConstants.PROFILE_RUN_KEY is "PROFILE_RUN_KEY_@@@".
	 */
	public static final String PROFILE_RUN_KEY = "PROFILE_RUN_KEY";
	public static final String SOURCE_KEY = "SOURCE_KEY";
	public static final String FUNCTION_KEY_VF = "FUNCTION_KEY_VF";
	public static final String FUNCTION_KEY_SI = "FUNCTION_KEY_SI";
	public static final String FUNCTION_KEY_DI = "FUNCTION_KEY_DI";
	public static final String FUNCTION_KEY_AGG = "FUNCTION_KEY_AGG";
	public static final String COLUMN_KEY = "COLUMN_KEY";
	public static final String TYPE = "TYPE";
	public static final String VALUE = "VALUE";
	/**
	 * This is the only key whose value differs from its name: it holds "FREQ".
	 */
	public static final String FREQUENCY = "FREQ";
	public static final String ROW_IDENTIFIER = "ROW_IDENTIFIER";
	public static final String FUNCTION_KEY = "FUNCTION_KEY";
	public static final String DISTINCTCOUNT = "DISTINCTCOUNT";
	public static final String DUPLICATECOUNT = "DUPLICATECOUNT";
	public static final String DISTINCT_PERCENTAGE = "DISTINCT_PERCENTAGE";
	public static final String DUPLICATE_PERCENTAGE = "DUPLICATE_PERCENTAGE";
	public static final String TOTAL_ROWS = "TOTAL_ROWS";
	public static final String RANK_TYPE = "RANK_TYPE";
	public static final String RANK_INDEX = "RANK_INDEX";
	public static final String RANK_FIELD_VALUE = "RANK_FIELD_VALUE";
	public static final String AVERAGE_VALUE = "AVERAGE_VALUE";
	public static final String MINIMUM_VALUE = "MINIMUM_VALUE";
	public static final String MAXIMUM_VALUE = "MAXIMUM_VALUE";
	public static final String MINIMUM_LENGTH = "MINIMUM_LENGTH";
	public static final String MAXIMUM_LENGTH = "MAXIMUM_LENGTH";
	public static final String STANDARD_DEVIATION = "STANDARD_DEVIATION";
	public static final String MEDIAN = "MEDIAN";
	public static final String NULL_COUNT = "NULL_COUNT";
	public static final String NULL_PERCENT = "NULL_PERCENT";
	public static final String ZERO_COUNT = "ZERO_COUNT";
	public static final String ZERO_PERCENT = "ZERO_PERCENT";
	public static final String BLANK_COUNT = "BLANK_COUNT";
	public static final String BLANK_PERCENT = "BLANK_PERCENT";
	public static final String INFERRED_DATATYPE = "INFERRED_DATATYPE";
	public static final String INFERRED_DOMAIN = "INFERRED_DOMAIN";
	public static final String DOMAIN_TYPE = "DOMAIN_TYPE";
	public static final String DOMAIN_NAME = "DOMAIN_NAME";
	public static final String NULL_COUNT_PERCENT = "NULL_COUNT_PERCENT";
	public static final String TYPE_INFER_ERROR = "TYPE_INFER_ERROR";
	public static final String DOMAIN_VALUE = "DOMAIN_VALUE";
	public static final String SATISFIED_COUNT = "SATISFIED_COUNT";
	public static final String SATISFIED_COUNT_PERCENT = "SATISFIED_COUNT_PERCENT";
	public static final String RULE_IDENTIFIER = "RULE_IDENTIFIER";
	public static final String IS_DOMAIN = "IS_DOMAIN";
	public static final String DOMAIN_KEY = "DOMAIN_KEY";

}
