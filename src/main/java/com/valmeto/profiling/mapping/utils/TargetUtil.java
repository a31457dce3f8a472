/*
 * Builds in-memory relational table definitions (a name plus an ordered list of typed columns) for
 * the profiling result and staging tables written to a target database, adjusting column types to
 * that database's kind. The first getInstance(ConnectInfo) call creates one shared instance, which
 * records the target database type and, for native SQL Server connections, a schema name; every
 * table builder then reads both. Each public create method starts from createTargetTable and
 * appends columns in a fixed order through addColumnToTable. Some wide text columns then pass
 * through alterFieldPrecisionForDB2 before the finished Table is returned. The methods only
 * assemble Table and Column objects and hand them back to the caller.
 */
package com.valmeto.profiling.mapping.utils;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.types.Type;
import com.valmeto.metadata.relational.connectinfo.SQLServerNativeConnectInfo;
import com.valmeto.metadata.relational.datarecord.Column;
import com.valmeto.metadata.relational.datarecord.DatarecordIFactory;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.seed.odbc.ODBC;
import com.valmeto.profiling.common.util.ProfileCommonUtility;

public final class TargetUtil {

	/**
	 * 
	 * makes it a singleton class and to be used if just for creating the tables. for other purpose better to move the
	 * functionality to different utility
	 * 
	 */

	private static TargetUtil instance = null;
	/**
	 * Database kind string taken from the target connection. addColumnToTable compares it with
	 * "MSSqlServer" and alterFieldPrecisionForDB2 compares it with "DB2"; any other value leaves
	 * types and precisions as requested.
	 */
	private final String targetDBType;
	/**
	 * Owner name for every table built. It stays null unless the connection is a native SQL Server
	 * one, and even then createTargetTable skips it when it is blank.
	 */
	private String schemaName;

	/**
	 * Private, so instances only come from getInstance(ConnectInfo).
	 */
	private TargetUtil(ConnectInfo targetConnectInfo) {
		this.targetDBType = ProfileCommonUtility.getDbType(targetConnectInfo);
		// Any other connection kind leaves schemaName null, so its tables are built with no owner
		// name.
		if (targetConnectInfo instanceof SQLServerNativeConnectInfo) {
			schemaName = ((SQLServerNativeConnectInfo) targetConnectInfo).getSchemaName();
		}
	}

	/**
	 * Lookup for callers that run after setup. It throws AssertionError instead of building an
	 * instance, because without a ConnectInfo there is no database type or schema to use;
	 * getInstance(ConnectInfo) must therefore have run earlier.
	 */
	public synchronized static TargetUtil getInstance() {
		if (instance == null) {
			throw new AssertionError("instance is null");
		}
		return instance;
	}

	/**
	 * Builds the instance lazily on the first call. Any later call returns that same object and
	 * ignores its argument, even one describing a different target. The method is synchronized on
	 * the class, so threads racing on the first call still share one instance.
	 */
	public synchronized static TargetUtil getInstance(ConnectInfo targetConnectInfo) {
		if (instance == null) {
			instance = new TargetUtil(targetConnectInfo);
		}
		return instance;
	}

	/**
	 * Value-frequency summary: the four key columns that lead most result tables, then distinct
	 * and duplicate counts, their percents and the row total. Percent columns use decimal(5,2),
	 * which holds values up to 999.99, so 100.00 fits; counts are 19-digit whole numbers.
	 */
	public Table createValueFrequencySmryTable() {
		Table dvcResSmry = createTargetTable("IDP_DVC_RES_SMRY");

		addColumnToTable(dvcResSmry, "PROFILE_VERSION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(dvcResSmry, "PROFILE_RUN_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(dvcResSmry, "FUNCTION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(dvcResSmry, "ROW_IDENTIFIER", ODBC.numericDT, 19, 0);
		addColumnToTable(dvcResSmry, "DISTINCT_VALUE", ODBC.numericDT, 19, 0);
		addColumnToTable(dvcResSmry, "DUPLICATE_VALUE", ODBC.numericDT, 19, 0);
		addColumnToTable(dvcResSmry, "DISTINCT_PERCENT", ODBC.decimalDT, 5, 2);
		addColumnToTable(dvcResSmry, "DUPLICATE_PERCENT", ODBC.decimalDT, 5, 2);
		addColumnToTable(dvcResSmry, "TOTAL_ROWS", ODBC.numericDT, 19, 0);
		return dvcResSmry;
	}

	/**
	 * Domain inference summary, adding inferred type and domain text, null and satisfied counts
	 * with their percents, and a 50-character DOMAIN_TYPE. On SQL Server each varchar column here
	 * becomes nvarchar through addColumnToTable.
	 */
	public Table createDomInfResSmryTarget() {
		Table domInfResSmryTable = createTargetTable("IDP_DOM_INF_RES_SMRY");

		// addColumnToTable appends, so the order of these calls is the column order of the
		// returned table; reordering them reorders the columns.
		addColumnToTable(domInfResSmryTable, "PROFILE_VERSION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(domInfResSmryTable, "PROFILE_RUN_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(domInfResSmryTable, "FUNCTION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(domInfResSmryTable, "ROW_IDENTIFIER", ODBC.numericDT, 19, 0);
		addColumnToTable(domInfResSmryTable, "INFERRED_DATATYPE", ODBC.varcharDT, 255, 0);
		addColumnToTable(domInfResSmryTable, "INFERRED_DOMAIN", ODBC.varcharDT, 255, 0);
		addColumnToTable(domInfResSmryTable, "NULL_COUNT", ODBC.numericDT, 19, 0);
		addColumnToTable(domInfResSmryTable, "NULL_PERCENT", ODBC.decimalDT, 5, 2);
		addColumnToTable(domInfResSmryTable, "TOTAL_ROWS", ODBC.numericDT, 19, 0);
		addColumnToTable(domInfResSmryTable, "TYPE_INFER_ERROR", ODBC.numericDT, 19, 0);
		addColumnToTable(domInfResSmryTable, "DOMAIN_TYPE", ODBC.varcharDT, 50, 0);
		addColumnToTable(domInfResSmryTable, "DOMAIN_VALUE", ODBC.varcharDT, 255, 0);
		addColumnToTable(domInfResSmryTable, "SATISFIED_COUNT", ODBC.numericDT, 19, 0);
		addColumnToTable(domInfResSmryTable, "SATISFIED_COUNT_PERCENT", ODBC.decimalDT, 5, 2);
		addColumnToTable(domInfResSmryTable, "DOMAIN_NAME", ODBC.varcharDT, 255, 0);

		return domInfResSmryTable;
	}

	/**
	 * Data domain summary, a narrower variant of the domain inference table. It has no inferred
	 * type columns, holds DATA_DOMAIN_KEY as 255-character text, and names its null percent
	 * NULL_COUNT_PERCENT instead of NULL_PERCENT.
	 */
	public Table createSemanticDomInfResSmryTarget() {
		Table domInfResSmryTable = createTargetTable("IDP_DATA_DOM_INF_RES_SMRY");

		addColumnToTable(domInfResSmryTable, "PROFILE_VERSION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(domInfResSmryTable, "PROFILE_RUN_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(domInfResSmryTable, "FUNCTION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(domInfResSmryTable, "ROW_IDENTIFIER", ODBC.numericDT, 19, 0);
		addColumnToTable(domInfResSmryTable, "TOTAL_ROWS", ODBC.numericDT, 19, 0);
		addColumnToTable(domInfResSmryTable, "DATA_DOMAIN_TYPE", ODBC.varcharDT, 50, 0);
		addColumnToTable(domInfResSmryTable, "DATA_DOMAIN_KEY", ODBC.varcharDT, 255, 0);
		addColumnToTable(domInfResSmryTable, "SATISFIED_COUNT", ODBC.numericDT, 19, 0);
		addColumnToTable(domInfResSmryTable, "SATISFIED_COUNT_PERCENT", ODBC.decimalDT, 5, 2);
		addColumnToTable(domInfResSmryTable, "NULL_COUNT", ODBC.numericDT, 19, 0);
		addColumnToTable(domInfResSmryTable, "NULL_COUNT_PERCENT", ODBC.decimalDT, 5, 2);

		return domInfResSmryTable;
	}

	/**
	 * Aggregate summary. AVERAGE_VALUE, STANDARD_DEVIATION and MEDIAN are 30-character text
	 * columns, not numeric ones, while the null, zero and blank percents use decimal(5,2).
	 */
	public Table createAggResSmryTarget() {
		Table aggResSmryTable = createTargetTable("IDP_AGG_RES_SMRY");

		addColumnToTable(aggResSmryTable, "PROFILE_VERSION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(aggResSmryTable, "PROFILE_RUN_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(aggResSmryTable, "FUNCTION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(aggResSmryTable, "ROW_IDENTIFIER", ODBC.numericDT, 19, 0);
		addColumnToTable(aggResSmryTable, "AVERAGE_VALUE", ODBC.varcharDT, 30, 0);
		// Only MINIMUM_VALUE and MAXIMUM_VALUE pass through alterFieldPrecisionForDB2, so on DB2
		// their precision rises from 255 to 765 while the other text columns keep theirs. The
		// wrapping works because addColumnToTable returns the column it has already appended.
		alterFieldPrecisionForDB2(addColumnToTable(aggResSmryTable, "MINIMUM_VALUE", ODBC.varcharDT, 255, 0));
		alterFieldPrecisionForDB2(addColumnToTable(aggResSmryTable, "MAXIMUM_VALUE", ODBC.varcharDT, 255, 0));
		addColumnToTable(aggResSmryTable, "MINIMUM_LENGTH", ODBC.numericDT, 19, 0);
		addColumnToTable(aggResSmryTable, "MAXIMUM_LENGTH", ODBC.numericDT, 19, 0);
		addColumnToTable(aggResSmryTable, "STANDARD_DEVIATION", ODBC.varcharDT, 30, 0);
		addColumnToTable(aggResSmryTable, "MEDIAN", ODBC.varcharDT, 30, 0);
		addColumnToTable(aggResSmryTable, "NULL_COUNT", ODBC.numericDT, 19, 0);
		addColumnToTable(aggResSmryTable, "NULL_PERCENT", ODBC.decimalDT, 5, 2);
		addColumnToTable(aggResSmryTable, "ZERO_COUNT", ODBC.numericDT, 19, 0);
		addColumnToTable(aggResSmryTable, "ZERO_PERCENT", ODBC.decimalDT, 5, 2);
		addColumnToTable(aggResSmryTable, "BLANK_COUNT", ODBC.numericDT, 19, 0);
		addColumnToTable(aggResSmryTable, "BLANK_PERCENT", ODBC.decimalDT, 5, 2);
		addColumnToTable(aggResSmryTable, "TOTAL_ROWS", ODBC.numericDT, 19, 0);

		return aggResSmryTable;
	}

	/**
	 * Detail table for aggregates: the four keys plus RANK_TYPE, RANK_INDEX and a RANK_FIELD_VALUE
	 * text column, the last one widened on DB2.
	 */
	public Table createAggResSmryDtlTarget() {
		Table aggResSmryTable = createTargetTable("IDP_AGG_RES_SMRY_DTL");

		addColumnToTable(aggResSmryTable, "PROFILE_VERSION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(aggResSmryTable, "PROFILE_RUN_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(aggResSmryTable, "FUNCTION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(aggResSmryTable, "ROW_IDENTIFIER", ODBC.numericDT, 19, 0);
		addColumnToTable(aggResSmryTable, "RANK_TYPE", ODBC.numericDT, 19, 0);
		addColumnToTable(aggResSmryTable, "RANK_INDEX", ODBC.numericDT, 19, 0);
		alterFieldPrecisionForDB2(addColumnToTable(aggResSmryTable, "RANK_FIELD_VALUE", ODBC.varcharDT, 255, 0));

		return aggResSmryTable;
	}

	/**
	 * Satisfied and not-satisfied counts, each with a decimal(5,2) percent, plus the row total
	 * after the four keys.
	 */
	public Table createRecordBRVResSmry() {
		Table recordBRVSmryTable = createTargetTable("IDP_RECORD_BRV_RES_SMRY");

		addColumnToTable(recordBRVSmryTable, "PROFILE_VERSION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(recordBRVSmryTable, "PROFILE_RUN_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(recordBRVSmryTable, "FUNCTION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(recordBRVSmryTable, "ROW_IDENTIFIER", ODBC.numericDT, 19, 0);
		addColumnToTable(recordBRVSmryTable, "SATISFIED_COUNT", ODBC.numericDT, 19, 0);
		addColumnToTable(recordBRVSmryTable, "NOT_SATISFIED_COUNT", ODBC.numericDT, 19, 0);
		addColumnToTable(recordBRVSmryTable, "SATISFIED_PERCENT", ODBC.decimalDT, 5, 2);
		addColumnToTable(recordBRVSmryTable, "NOT_SATISFIED_PERCENT", ODBC.decimalDT, 5, 2);
		addColumnToTable(recordBRVSmryTable, "TOTAL_ROWS", ODBC.numericDT, 19, 0);

		return recordBRVSmryTable;
	}

	/**
	 * Smallest result table: only the four shared key columns.
	 */
	public Table createFunctionResSmryTarget() {
		Table functionResSmryTable = createTargetTable("IDP_FUNCTION_RES_SMRY");
		addColumnToTable(functionResSmryTable, "PROFILE_VERSION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(functionResSmryTable, "PROFILE_RUN_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(functionResSmryTable, "FUNCTION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(functionResSmryTable, "ROW_IDENTIFIER", ODBC.numericDT, 19, 0);
		return functionResSmryTable;
	}

	// To create Verbose Summary Data Target tables for Join View
	public Table createVerboseSmryDataTarget() {
		// Join-view variant that adds JOIN_SEQ_NUMBER and identifies the field by FIELD_KEY only.
		// VERBOSE_TYPE and FREQUENCY_COUNT are 10-digit numbers, unlike the 19-digit keys, and
		// FIELD_VALUE is widened on DB2.
		Table verboseSmryDataTable = createTargetTable("IDP_JOIN_VERBOSE_SMRY_DATA");
		addColumnToTable(verboseSmryDataTable, "PROFILE_VERSION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(verboseSmryDataTable, "PROFILE_RUN_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(verboseSmryDataTable, "FUNCTION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(verboseSmryDataTable, "ROW_IDENTIFIER", ODBC.numericDT, 19, 0);
		addColumnToTable(verboseSmryDataTable, "VERBOSE_TYPE", ODBC.numericDT, 10, 0);
		addColumnToTable(verboseSmryDataTable, "RECORD_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(verboseSmryDataTable, "FIELD_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(verboseSmryDataTable, "JOIN_SEQ_NUMBER", ODBC.numericDT, 19, 0);
		alterFieldPrecisionForDB2(addColumnToTable(verboseSmryDataTable, "FIELD_VALUE", ODBC.varcharDT, 255, 0));
		addColumnToTable(verboseSmryDataTable, "FREQUENCY_COUNT", ODBC.numericDT, 10, 0);
		return verboseSmryDataTable;
	}

	// To create Verbose Summary Data Target tables
	public Table createRecordVerboseSmryDataTarget() {
		// Record-level variant. It names the field through FIELD_NAME and adds DP_ROW_NUMBER. Its
		// FIELD_VALUE is never widened for DB2, and its FREQUENCY_COUNT is 19 digits, not 10.
		Table verboseSmryResTable = createTargetTable("IDP_VERBOSE_SMRY_DATA");
		addColumnToTable(verboseSmryResTable, "PROFILE_VERSION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(verboseSmryResTable, "PROFILE_RUN_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(verboseSmryResTable, "FUNCTION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(verboseSmryResTable, "ROW_IDENTIFIER", ODBC.numericDT, 19, 0);
		addColumnToTable(verboseSmryResTable, "VERBOSE_TYPE", ODBC.numericDT, 10, 0);
		addColumnToTable(verboseSmryResTable, "RECORD_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(verboseSmryResTable, "DP_ROW_NUMBER", ODBC.numericDT, 19, 0);
		addColumnToTable(verboseSmryResTable, "FIELD_NAME", ODBC.varcharDT, 255, 0);
		addColumnToTable(verboseSmryResTable, "FIELD_VALUE", ODBC.varcharDT, 255, 0);
		addColumnToTable(verboseSmryResTable, "FREQUENCY_COUNT", ODBC.numericDT, 19, 0);
		return verboseSmryResTable;
	}

	// To create Verbose Summary Data Target tables
	public Table createVerboseDtlResTarget() {
		// Carries only two of the four shared keys, with DP_ROW_NUMBER and RECORD_KEY; it has no
		// FUNCTION_KEY or ROW_IDENTIFIER.
		Table verboseDtlResTable = createTargetTable("IDP_VERBOSE_DTL_RES");
		addColumnToTable(verboseDtlResTable, "PROFILE_VERSION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(verboseDtlResTable, "PROFILE_RUN_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(verboseDtlResTable, "DP_ROW_NUMBER", ODBC.numericDT, 19, 0);
		addColumnToTable(verboseDtlResTable, "RECORD_KEY", ODBC.numericDT, 19, 0);
		return verboseDtlResTable;
	}

	// To create Verbose Summary Data Target tables
	public Table createVerboseFieldDtlResTarget() {
		// No profile keys at all: rows are described by a numeric SOURCE_ID, DP_ROW_NUMBER and
		// FIELD_KEY, plus a FIELD_VALUE widened on DB2.
		Table verboseFieldDtlResTable = createTargetTable("IDP_VERBOSE_FIELD_DTL_RES");
		addColumnToTable(verboseFieldDtlResTable, "SOURCE_ID", ODBC.numericDT, 19, 0);
		addColumnToTable(verboseFieldDtlResTable, "DP_ROW_NUMBER", ODBC.numericDT, 19, 0);
		addColumnToTable(verboseFieldDtlResTable, "FIELD_KEY", ODBC.numericDT, 19, 0);
		alterFieldPrecisionForDB2(addColumnToTable(verboseFieldDtlResTable, "FIELD_VALUE", ODBC.varcharDT, 255, 0));
		return verboseFieldDtlResTable;
	}

	// To create Verbose Summary Data Target tables
	public Table createFieldVerboseSmryDataTarget() {
		// Field-level summary with both FIELD_KEY and FIELD_NAME ahead of a DB2-widened
		// FIELD_VALUE and a 10-digit FREQUENCY_COUNT.
		Table fieldVerSmryDataTable = createTargetTable("IDP_FIELD_VERBOSE_SMRY_DATA");
		addColumnToTable(fieldVerSmryDataTable, "PROFILE_VERSION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(fieldVerSmryDataTable, "PROFILE_RUN_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(fieldVerSmryDataTable, "FUNCTION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(fieldVerSmryDataTable, "ROW_IDENTIFIER", ODBC.numericDT, 19, 0);
		addColumnToTable(fieldVerSmryDataTable, "VERBOSE_TYPE", ODBC.numericDT, 10, 0);
		addColumnToTable(fieldVerSmryDataTable, "RECORD_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(fieldVerSmryDataTable, "FIELD_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(fieldVerSmryDataTable, "FIELD_NAME", ODBC.varcharDT, 255, 0);
		alterFieldPrecisionForDB2(addColumnToTable(fieldVerSmryDataTable, "FIELD_VALUE", ODBC.varcharDT, 255, 0));
		addColumnToTable(fieldVerSmryDataTable, "FREQUENCY_COUNT", ODBC.numericDT, 10, 0);
		return fieldVerSmryDataTable;
	}

	// To create HIVE Verbose Summary Data Target tables
	public Table createHiveFieldVerboseSmryDataTarget() {
		// Same table name and columns as createFieldVerboseSmryDataTarget except that FIELD_NAME
		// is left out. Both definitions therefore describe IDP_FIELD_VERBOSE_SMRY_DATA, one with
		// nine columns and one with ten, and the method the caller picks decides the shape.
		Table fieldVerSmryDataTable = createTargetTable("IDP_FIELD_VERBOSE_SMRY_DATA");
		addColumnToTable(fieldVerSmryDataTable, "PROFILE_VERSION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(fieldVerSmryDataTable, "PROFILE_RUN_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(fieldVerSmryDataTable, "FUNCTION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(fieldVerSmryDataTable, "ROW_IDENTIFIER", ODBC.numericDT, 19, 0);
		addColumnToTable(fieldVerSmryDataTable, "VERBOSE_TYPE", ODBC.numericDT, 10, 0);
		addColumnToTable(fieldVerSmryDataTable, "RECORD_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(fieldVerSmryDataTable, "FIELD_KEY", ODBC.numericDT, 19, 0);
		alterFieldPrecisionForDB2(addColumnToTable(fieldVerSmryDataTable, "FIELD_VALUE", ODBC.varcharDT, 255, 0));
		addColumnToTable(fieldVerSmryDataTable, "FREQUENCY_COUNT", ODBC.numericDT, 10, 0);
		return fieldVerSmryDataTable;
	}

	// To create Verbose Summary Data Target tables
	public Table createFieldVerboseSmryResultTarget() {
		// Only the four keys plus VERBOSE_TYPE and RECORD_KEY.
		Table fieldVerSmryResTable = createTargetTable("IDP_FIELD_VERBOSE_SMRY_RES");
		addColumnToTable(fieldVerSmryResTable, "PROFILE_VERSION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(fieldVerSmryResTable, "PROFILE_RUN_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(fieldVerSmryResTable, "FUNCTION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(fieldVerSmryResTable, "ROW_IDENTIFIER", ODBC.numericDT, 19, 0);
		addColumnToTable(fieldVerSmryResTable, "VERBOSE_TYPE", ODBC.numericDT, 10, 0);
		addColumnToTable(fieldVerSmryResTable, "RECORD_KEY", ODBC.numericDT, 19, 0);
		return fieldVerSmryResTable;
	}

	/**
	 * Every column here, including the keys and the four percent columns, is numeric(15,0). A
	 * percent therefore has no digits after the point in this definition, unlike the decimal(5,2)
	 * percents elsewhere.
	 */
	public Table createRIAResSmry() {
		Table riaResSmry = createTargetTable("IDP_RIA_RES_SMRY");

		addColumnToTable(riaResSmry, "PROFILE_VERSION_KEY", ODBC.numericDT, 15, 0);
		addColumnToTable(riaResSmry, "PROFILE_RUN_KEY", ODBC.numericDT, 15, 0);
		addColumnToTable(riaResSmry, "FUNCTION_KEY", ODBC.numericDT, 15, 0);
		addColumnToTable(riaResSmry, "ROW_IDENTIFIER", ODBC.numericDT, 15, 0);
		addColumnToTable(riaResSmry, "UNMATCHED_ROWS_IN_PARENT", ODBC.numericDT, 15, 0);
		addColumnToTable(riaResSmry, "NULL_COUNT_IN_PARENT", ODBC.numericDT, 15, 0);
		addColumnToTable(riaResSmry, "TOTAL_ROWS_IN_PARENT", ODBC.numericDT, 15, 0);
		addColumnToTable(riaResSmry, "UNMATCHED_ROWS_IN_CHILD", ODBC.numericDT, 15, 0);
		addColumnToTable(riaResSmry, "NULL_COUNT_IN_CHILD", ODBC.numericDT, 15, 0);
		addColumnToTable(riaResSmry, "TOTAL_ROWS_IN_CHILD", ODBC.numericDT, 15, 0);
		addColumnToTable(riaResSmry, "PARENT_UNMATCHEDROWS_PERCENT", ODBC.numericDT, 15, 0);
		addColumnToTable(riaResSmry, "PARENT_NULL_PERCENT", ODBC.numericDT, 15, 0);
		addColumnToTable(riaResSmry, "CHILD_UNMATCHEDROWS_PERCENT", ODBC.numericDT, 15, 0);
		addColumnToTable(riaResSmry, "CHILD_NULL_PERCENT", ODBC.numericDT, 15, 0);
		addColumnToTable(riaResSmry, "JOINED_ROWS", ODBC.numericDT, 15, 0);

		return riaResSmry;
	}

	/**
	 * Keys and counts use 15 digits here, but VALID_ROWS_PERCENT keeps decimal(5,2).
	 */
	public Table createCKEResSmry() {
		Table ckeResSmry = createTargetTable("IDP_CKE_RES_SMRY");

		addColumnToTable(ckeResSmry, "PROFILE_VERSION_KEY", ODBC.numericDT, 15, 0);
		addColumnToTable(ckeResSmry, "PROFILE_RUN_KEY", ODBC.numericDT, 15, 0);
		addColumnToTable(ckeResSmry, "FUNCTION_KEY", ODBC.numericDT, 15, 0);
		addColumnToTable(ckeResSmry, "ROW_IDENTIFIER", ODBC.numericDT, 15, 0);
		addColumnToTable(ckeResSmry, "UNIQUE_COUNT", ODBC.numericDT, 15, 0);
		addColumnToTable(ckeResSmry, "VALID_ROWS_PERCENT", ODBC.decimalDT, 5, 2);
		addColumnToTable(ckeResSmry, "NULL_COUNT", ODBC.numericDT, 15, 0);
		addColumnToTable(ckeResSmry, "TOTAL_ROWS", ODBC.numericDT, 15, 0);

		return ckeResSmry;
	}

	/**
	 * Same layout as createCKEResSmry, but with SATISFIED_COUNT in place of UNIQUE_COUNT, plus a
	 * DEPENDENT_FIELD text column and a 10-digit DETERMINANT_SIZE at the end.
	 */
	public Table createFdaResSmry() {
		Table fdaResSmry = createTargetTable("IDP_FDA_RES_SMRY");

		addColumnToTable(fdaResSmry, "PROFILE_VERSION_KEY", ODBC.numericDT, 15, 0);
		addColumnToTable(fdaResSmry, "PROFILE_RUN_KEY", ODBC.numericDT, 15, 0);
		addColumnToTable(fdaResSmry, "FUNCTION_KEY", ODBC.numericDT, 15, 0);
		addColumnToTable(fdaResSmry, "ROW_IDENTIFIER", ODBC.numericDT, 15, 0);
		addColumnToTable(fdaResSmry, "SATISFIED_COUNT", ODBC.numericDT, 15, 0);
		addColumnToTable(fdaResSmry, "VALID_ROWS_PERCENT", ODBC.decimalDT, 5, 2);
		addColumnToTable(fdaResSmry, "NULL_COUNT", ODBC.numericDT, 15, 0);
		addColumnToTable(fdaResSmry, "TOTAL_ROWS", ODBC.numericDT, 15, 0);
		addColumnToTable(fdaResSmry, "DEPENDENT_FIELD", ODBC.varcharDT, 255, 0);
		addColumnToTable(fdaResSmry, "DETERMINANT_SIZE", ODBC.numericDT, 10, 0);

		return fdaResSmry;
	}

	/**
	 * Pairs the four keys, here 15 digits, with a single FIELD_NAME text column.
	 */
	public Table createFuncResFields() {
		Table funcResFields = createTargetTable("IDP_FUNCTION_RES_FIELDS");

		addColumnToTable(funcResFields, "PROFILE_VERSION_KEY", ODBC.numericDT, 15, 0);
		addColumnToTable(funcResFields, "PROFILE_RUN_KEY", ODBC.numericDT, 15, 0);
		addColumnToTable(funcResFields, "FUNCTION_KEY", ODBC.numericDT, 15, 0);
		addColumnToTable(funcResFields, "ROW_IDENTIFIER", ODBC.numericDT, 15, 0);
		addColumnToTable(funcResFields, "FIELD_NAME", ODBC.varcharDT, 255, 0);

		return funcResFields;
	}

	/**
	 * Per-field source statistics with no profile keys. SOURCE_ID is text here, though numeric in
	 * createVerboseFieldDtlResTarget. BASIC_TYPE allows only 2 characters, CASE_SENSITIVE and
	 * TRIM_RULE are one-digit numbers, and AVG_MULTIPLICITY is the only double column, with
	 * precision 19 and scale 2.
	 */
	public Table createSourceInfoTable() {

		Table idpSrcInfo = createTargetTable("IDP_SOURCE_INFO");

		addColumnToTable(idpSrcInfo, "SOURCE_ID", ODBC.varcharDT, 255, 0);
		addColumnToTable(idpSrcInfo, "FIELD_NAME", ODBC.varcharDT, 255, 0);
		addColumnToTable(idpSrcInfo, "BASIC_TYPE", ODBC.varcharDT, 2, 0);
		addColumnToTable(idpSrcInfo, "CASE_SENSITIVE", ODBC.numericDT, 1, 0);
		addColumnToTable(idpSrcInfo, "TRIM_RULE", ODBC.numericDT, 1, 0);
		addColumnToTable(idpSrcInfo, "FIELD_TYPE", ODBC.varcharDT, 255, 0);
		addColumnToTable(idpSrcInfo, "SIG_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(idpSrcInfo, "BASIC_TYPE_COUNT", ODBC.numericDT, 19, 0);
		addColumnToTable(idpSrcInfo, "TOTAL_ROWS", ODBC.numericDT, 19, 0);
		addColumnToTable(idpSrcInfo, "NULL_COUNT", ODBC.numericDT, 19, 0);
		addColumnToTable(idpSrcInfo, "EMPTY_STRING_COUNT", ODBC.numericDT, 19, 0);
		addColumnToTable(idpSrcInfo, "ZERO_COUNT", ODBC.numericDT, 19, 0);
		addColumnToTable(idpSrcInfo, "AVG_MULTIPLICITY", ODBC.doubleDT, 19, 2);
		return idpSrcInfo;
	}

	/**
	 * Shares the SIG_KEY column name with createSourceInfoTable. HASH_VALUE is the only bigint
	 * column any builder here produces.
	 */
	public Table createSignatureTable() {

		Table signatureTable = createTargetTable("IDP_SIGNATURE");

		addColumnToTable(signatureTable, "SIG_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(signatureTable, "HASH_NUM", ODBC.numericDT, 19, 0);
		addColumnToTable(signatureTable, "HASH_VALUE", ODBC.bigintDT, 19, 0);
		return signatureTable;
	}

	/**
	 * Estimated containment, unmatched, null and overlap percents, all decimal(5,2), with a text
	 * RELATION_TYPE and 19-digit parent and child row totals.
	 */
	public Table createISSAResultTable() {

		Table table = createTargetTable("IDP_ISSA_RES_SMRY");

		addColumnToTable(table, "PROFILE_VERSION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(table, "PROFILE_RUN_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(table, "FUNCTION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(table, "ROW_IDENTIFIER", ODBC.numericDT, 19, 0);
		addColumnToTable(table, "RELATION_TYPE", ODBC.varcharDT, 255, 0);
		addColumnToTable(table, "EST_PARENT_CONTAINMENT_PERCENT", ODBC.decimalDT, 5, 2);
		addColumnToTable(table, "EST_CHILD_CONTAINMENT_PERCENT", ODBC.decimalDT, 5, 2);
		addColumnToTable(table, "EST_PARENT_UNMATCHED_PERCENT", ODBC.decimalDT, 5, 2);
		addColumnToTable(table, "EST_CHILD_UNMATCHED_PERCENT", ODBC.decimalDT, 5, 2);
		addColumnToTable(table, "EST_PARENT_NULL_PERCENT", ODBC.decimalDT, 5, 2);
		addColumnToTable(table, "EST_CHILD_NULL_PERCENT", ODBC.decimalDT, 5, 2);
		addColumnToTable(table, "EST_OVERLAP_PERCENT", ODBC.decimalDT, 5, 2);
		addColumnToTable(table, "TOTAL_ROWS_IN_PARENT", ODBC.numericDT, 19, 0);
		addColumnToTable(table, "TOTAL_ROWS_IN_CHILD", ODBC.numericDT, 19, 0);

		return table;

	}

	/**
	 * Describes a parent and a child column by source and column name text, each with its row
	 * total, plus one overlap percent.
	 */
	public Table createRedunResultTable() {
		Table table = createTargetTable("IDP_REDUN_RES_SMRY");

		addColumnToTable(table, "PROFILE_VERSION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(table, "PROFILE_RUN_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(table, "FUNCTION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(table, "ROW_IDENTIFIER", ODBC.numericDT, 19, 0);
		addColumnToTable(table, "PARENT_SOURCE_NAME", ODBC.varcharDT, 255, 0);
		addColumnToTable(table, "PARENT_COLUMN_NAME", ODBC.varcharDT, 255, 0);
		addColumnToTable(table, "TOTAL_ROWS_IN_PARENT", ODBC.numericDT, 19, 0);
		addColumnToTable(table, "CHILD_SOURCE_NAME", ODBC.varcharDT, 255, 0);
		addColumnToTable(table, "CHILD_COLUMN_NAME", ODBC.varcharDT, 255, 0);
		addColumnToTable(table, "TOTAL_ROWS_IN_CHILD", ODBC.numericDT, 19, 0);
		addColumnToTable(table, "OVERLAP_PERCENT", ODBC.decimalDT, 5, 2);

		return table;
	}

	/**
	 * SOURCE_ID is text. FIELD_POSITION and SEQ_NUMBER are 19-digit numbers, and IS_SOURCE_PK is a
	 * one-digit number, so it holds a single digit such as 0 or 1.
	 */
	public Table createPKFKResultTable() {
		Table table = createTargetTable("IDP_PK_FK_RES_SMRY");

		addColumnToTable(table, "PROFILE_VERSION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(table, "PROFILE_RUN_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(table, "FUNCTION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(table, "ROW_IDENTIFIER", ODBC.numericDT, 19, 0);
		addColumnToTable(table, "SOURCE_ID", ODBC.varcharDT, 255, 0);
		addColumnToTable(table, "FIELD_POSITION", ODBC.numericDT, 19, 0);
		addColumnToTable(table, "SEQ_NUMBER", ODBC.numericDT, 19, 0);
		addColumnToTable(table, "FIELD_NAME", ODBC.varcharDT, 255, 0);
		addColumnToTable(table, "IS_SOURCE_PK", ODBC.numericDT, 1, 0);

		return table;
	}

	/**
	 * Source group table with no profile keys. SOURCE_GROUP_NAME is limited to 128 characters,
	 * shorter than the 255 used for other names.
	 */
	public Table createClusterTable() {
		Table table = createTargetTable("IDP_SOURCE_GROUP");

		addColumnToTable(table, "PARENT_ID", ODBC.varcharDT, 255, 0);
		addColumnToTable(table, "SOURCE_GROUP_ID", ODBC.numericDT, 19, 0);
		addColumnToTable(table, "SOURCE_GROUP_NAME", ODBC.varcharDT, 128, 0);
		addColumnToTable(table, "SOURCE_GROUP_TYPE", ODBC.varcharDT, 50, 0);
		addColumnToTable(table, "TYPE", ODBC.numericDT, 19, 0);

		return table;
	}

	/**
	 * Ties a SOURCE_GROUP_ID to source, connection and type text columns, with only the version
	 * and run keys.
	 */
	public Table createClusterSmryTable() {
		Table table = createTargetTable("IDP_SOURCE_GROUP_SMRY");

		addColumnToTable(table, "PROFILE_VERSION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(table, "PROFILE_RUN_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(table, "SOURCE_GROUP_ID", ODBC.numericDT, 19, 0);
		addColumnToTable(table, "PT_ID", ODBC.varcharDT, 255, 0);
		addColumnToTable(table, "PR_ID", ODBC.varcharDT, 255, 0);
		addColumnToTable(table, "PR_NAME", ODBC.varcharDT, 255, 0);
		addColumnToTable(table, "SOURCE_ID", ODBC.varcharDT, 255, 0);
		addColumnToTable(table, "SOURCE_NAME", ODBC.varcharDT, 255, 0);
		addColumnToTable(table, "CONNECTION_NAME", ODBC.varcharDT, 255, 0);
		addColumnToTable(table, "SOURCE_TYPE", ODBC.varcharDT, 255, 0);

		return table;
	}

	/**
	 * The only builder whose table name comes from the caller, so one column layout can be
	 * produced under several names. The name is used unchanged for both the logical and the
	 * physical name, and nothing here checks it.
	 */
	public Table createClusterDetailsTable(String clusterDetailTableName) {
		Table table = createTargetTable(clusterDetailTableName);

		addColumnToTable(table, "PROFILE_VERSION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(table, "PROFILE_RUN_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(table, "FUNCTION_KEY", ODBC.numericDT, 19, 0);
		addColumnToTable(table, "ROW_IDENTIFIER", ODBC.numericDT, 19, 0);
		addColumnToTable(table, "SOURCE_GROUP_ID", ODBC.numericDT, 19, 0);
		addColumnToTable(table, "PR_ID", ODBC.varcharDT, 255, 0);
		addColumnToTable(table, "IS_VERIFIED", ODBC.numericDT, 1, 0);

		return table;
	}

	/**
	 * Creates an empty table through the shared factory and sets the logical and physical name to
	 * the same string.
	 */
	private Table createTargetTable(String tableName) {

		Table record = DatarecordIFactory.I_INSTANCE.createTable();
		record.setName(tableName);
		record.setPhysicalName(tableName);
		// A null, empty or whitespace-only schema leaves the owner unset. trim is used only for
		// this test, so an owner that is set keeps any surrounding spaces.
		if (schemaName != null && schemaName.trim().length() != 0) {
			record.setOwnerName(schemaName);
		}
		return record;
	}

	/**
	 * Builds one column, appends it to the given table and returns it, so a call can be wrapped by
	 * alterFieldPrecisionForDB2. For text columns the precision is the length, and scale is passed
	 * as 0.
	 */
	private Column addColumnToTable(Table table, String columnName, Type columnType, int precision, int scale) {

		Column col = DatarecordIFactory.I_INSTANCE.createColumn();
		col.setName(columnName);
		// On SQL Server every varchar request becomes nvarchar, so BASIC_TYPE in IDP_SOURCE_INFO
		// becomes nvarchar(2) there. The test compares type objects by reference, so only the
		// ODBC.varcharDT constant itself is switched; numeric, decimal, double and bigint pass
		// through unchanged.
		if (columnType == ODBC.varcharDT && "MSSqlServer".equals(targetDBType)) {
			col.setType(ODBC.nvarcharDT);
		} else {
			col.setType(columnType);
		}
		// Precision and scale are stored as given before the column is added to the table's own
		// list, which is what sets column order. A repeated name adds a second column, since
		// nothing here checks for duplicates.
		col.setPrecision(precision);
		col.setScale(scale);
		/* add column to table */
		table.getColumns().add(col);
		return col;
	}

	/**
	 * Acts only when the target type is exactly "DB2" and otherwise returns the column untouched.
	 * It changes the column in place, after it is already in its table, so the return value only
	 * serves chaining.
	 */
	private Column alterFieldPrecisionForDB2(Column column) {
		if ("DB2".equals(targetDBType)) {
			// Overwrites whatever precision was passed, so the 255 given for FIELD_VALUE or
			// RANK_FIELD_VALUE becomes 765 on DB2.
			column.setPrecision(255L * 3);// 255 * 3 => 255 length value with 3 byte overhead for 1 character in db2
		}
		return column;
	}
}
