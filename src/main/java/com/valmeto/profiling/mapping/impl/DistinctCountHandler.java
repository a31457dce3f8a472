/*
 * Builds the part of a profiling mapping that turns an upstream value-frequency transformation
 * into distinct and duplicate statistics, and writes them and optional per-value detail rows to
 * target tables. handleFunctions picks a Hive or non-Hive path and decides whether to build its
 * own aggregator or reuse one passed in. Each create method takes the upstream transformation,
 * casts its parent to MappingImpl, builds a new transformation with groups, and links ports by
 * name through createAndLink. It then registers the result with addTransformation and returns it
 * so the next step can chain from it. Expression text is built from the metadata's value-frequency
 * list, with each profile field looked up in the field-to-element map.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.profile.DistinctValueCountFunction;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.VerbosePolicy;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;
import com.valmeto.profiling.mapping.metadata.impl.GroupImpl;
import com.valmeto.profiling.mapping.metadata.impl.MappingImpl;
import com.valmeto.profiling.mapping.metadata.impl.PortImpl;
import com.valmeto.profiling.mapping.metadata.impl.TransformationImpl;
import com.valmeto.profiling.mapping.utils.HivePortConstants;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;
import com.valmeto.profiling.mapping.utils.PropertiesReader;
import com.valmeto.profiling.mapping.utils.TargetUtil;

import java.util.List;
import java.util.Map;

/**
 * The Class DistinctCountHandler.
 */
public class DistinctCountHandler {
	
	/** The mapping metadata. */
	private final FunctionMappingMetadata mappingMetadata;
	
	/** The value freq transformation. */
	private final Transformation valueFreqTx;
	
	/** The field to element map. */
	private final Map<ProfileableField, StructuralFeature> fieldToElementMap;
	
	/**
	 * Optional aggregator supplied by the caller; null from the three-argument factory. When set,
	 * its group at index 3 feeds the summary targets and no aggregator is built here.
	 */
	private final Transformation aggregateCTTx;
	
	/**
	 * Worked out once from the target connect info; the value "Oracle" makes createExpression add
	 * an extra port and createVerboseSummaryDataTable read FIELD_VALUE from that port.
	 */
	private  String dbType ;
	
	/**
	 * Chooses the Hive path, which uses port names without the "@@@" suffix and a custom top-N
	 * transformation for verbose rows.
	 */
	private boolean isHiveContext;

	/**
	 * Instantiates a new distinct count handler.
	 * 
	 * @param tx the transformation
	 * @param mappingMetadata the mapping metadata
	 * @param fieldToElementMap the field to element map
	 */
	private DistinctCountHandler(Transformation tx, FunctionMappingMetadata mappingMetadata,
			Map<ProfileableField, StructuralFeature> fieldToElementMap,Transformation aggCTtx, boolean isHiveContext) {
		this.mappingMetadata = mappingMetadata;
		this.valueFreqTx = tx;
		this.fieldToElementMap = fieldToElementMap;
		this.aggregateCTTx = aggCTtx;
		// Both Oracle checks read this one value, so the port added in createExpression and the
		// link made to it in createVerboseSummaryDataTable always agree.
		this.dbType =ProfileCommonUtility.getDbType(mappingMetadata.getTargetConnectInfo());
		this.isHiveContext = isHiveContext;
	}

	/**
	 * Creates the new instance of Distinct count handler.
	 * 
	 * @param tx the transformation
	 * @param mappingMetadata the mapping metadata
	 * @param fieldToElementMap the field to element map
	 * @return the distinct count handler
	 */
	public static DistinctCountHandler newInstance(Transformation tx, FunctionMappingMetadata mappingMetadata,
			Map<ProfileableField, StructuralFeature> fieldToElementMap) {
		// Non-Hive with no supplied aggregator, so handleFunctions builds its own aggregator from
		// tx.
		return new DistinctCountHandler(tx, mappingMetadata, fieldToElementMap, null, false);
	}
	
	public static DistinctCountHandler newInstance(Transformation tx, FunctionMappingMetadata mappingMetadata,
			Map<ProfileableField, StructuralFeature> fieldToElementMap, Transformation aggCTtx) {
		// Non-Hive; passing a null aggCTtx behaves the same as the three-argument form.
		return new DistinctCountHandler(tx, mappingMetadata, fieldToElementMap, aggCTtx, false);
	}
	
	public static DistinctCountHandler newInstance(Transformation tx, FunctionMappingMetadata mappingMetadata,
			Map<ProfileableField, StructuralFeature> fieldToElementMap, Transformation aggCTtx, boolean isHive) {
		// Full form; isHive true switches handleFunctions to the Hive port names and target
		// builders.
		return new DistinctCountHandler(tx, mappingMetadata, fieldToElementMap, aggCTtx, isHive);
	}

	/**
	 * Handle functions.
	 */
	public void handleFunctions() {
		// The two branches expect different upstream port names, such as FREQ and FUNCTION_KEY_VF
		// on Hive versus VALUE_FREQ_@@@ and FUNCTION_KEY_VF_@@@ otherwise, so tx must match the
		// chosen context.
		if (isHiveContext) {
			// A freshly built aggregator is read at group index 0. A supplied one is read at index
			// 3, so it must have at least four groups, and that group must carry the port names
			// the target builders link.
			if(aggregateCTTx == null)
			{
				Transformation aggTx = createHiveAggregate(valueFreqTx);
				createHiveValueFreqSmryTable(aggTx, mappingMetadata.getTargetConnectInfo(), 0);
				createHiveFuncResSmryTable(aggTx, mappingMetadata.getTargetConnectInfo(), 0);
			}
			else
			{
				createHiveValueFreqSmryTable(aggregateCTTx, mappingMetadata.getTargetConnectInfo(), 3);
				createHiveFuncResSmryTable(aggregateCTTx, mappingMetadata.getTargetConnectInfo(), 3);
				
			}

			//Writing top N records to hadoop table
			if ("true".equalsIgnoreCase(PropertiesReader.getInstance().getProperty("WriteVfToWH", "true"))) {
				// WriteVfToWH defaults to "true" and is compared ignoring case, so verbose rows
				// are written unless the property holds some other value.
				Transformation topNTx = createTopNVFTx(valueFreqTx);
				createVerboseHiveSummaryDataTable(topNTx, mappingMetadata.getTargetConnectInfo());
			}
		} else {
			if(aggregateCTTx == null)
			{
				// Builds the aggregator first; both summary targets then link from the same
				// aggregator group.
				Transformation aggTx = createAggregate(valueFreqTx);
				createValueFreqSmryTable(aggTx, mappingMetadata.getTargetConnectInfo(), 0);
				createFuncResSmryTable(aggTx, mappingMetadata.getTargetConnectInfo(), 0);
			}
			else
			{
				createValueFreqSmryTable(aggregateCTTx, mappingMetadata.getTargetConnectInfo(), 3);
				createFuncResSmryTable(aggregateCTTx, mappingMetadata.getTargetConnectInfo(), 3);
				
			}
			if ("true".equalsIgnoreCase(PropertiesReader.getInstance().getProperty("WriteVfToWH", "true"))) {
				// The order is fixed: the filter condition refers to IS_VALID_@@@, which only
				// createExpression adds, and the target reads the filter's group 0.
				Transformation exprTx = createExpression(valueFreqTx);
				Transformation filterTx = createFilter(exprTx);
				createVerboseSummaryDataTable(filterTx, mappingMetadata.getTargetConnectInfo());
			}
		}
	}

	/**
	 * Creates the aggregate transformation.
	 * 
	 * @param tx the transformation
	 * @return the transformation
	 */
	private Transformation createAggregate(Transformation tx) {
		// tx's parent must be a MappingImpl, or this cast throws ClassCastException.
		MappingImpl mapping = (MappingImpl) tx.getParent();
		Transformation aggregateTx = new TransformationImpl(mapping, Transformation.Type.eAggregator,
				"t_DP_AGG");

		Group aggregateGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, aggregateTx);

		GroupImpl prevOuputGrp = (GroupImpl) tx.getGroups().get(0);
		mapping.createAndLink(prevOuputGrp, aggregateGroup, "PROFILE_VERSION_KEY_@@@",
				"PROFILE_VERSION_KEY_@@@");
		mapping.createAndLink(prevOuputGrp, aggregateGroup, "PROFILE_RUN_KEY_@@@",
				"PROFILE_RUN_KEY_@@@");
		// Groups by function key, column key and row identifier, so each aggregate row covers all
		// upstream rows for one column. The version and run keys pass through without grouping.
		mapping.createAndLink(prevOuputGrp, aggregateGroup, "FUNCTION_KEY_VF_@@@",
				"FUNCTION_KEY_VF_@@@").setIsGroupBy(true);
		mapping.createAndLink(prevOuputGrp, aggregateGroup, "ColumnKey@@@",
				"ColumnKey@@@").setIsGroupBy(true);
		mapping.createAndLink(prevOuputGrp, aggregateGroup, "ROW_IDENTIFIER_@@@",
				"ROW_IDENTIFIER_@@@").setIsGroupBy(true);
		// The upstream per-value frequency becomes NumRows, which the expressions below sum. For
		// frequencies 3, 1 and 1: sum(NumRows)=5 and count(*)=3, so DuplicateCount=2,
		// DistinctPerc=(3/5)*100=60 and DuplicatePerc=(2/5)*100=40.
		mapping.createAndLink(prevOuputGrp, aggregateGroup, "VALUE_FREQ_@@@", "NumRows");

		aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "TOTAL_ROWS").setIsInput(false)
				.setIsOutput(true).setType(Platform.integerDT).setPrecision(10)
				.setScale(0).setPortExpression("TO_INTEGER(sum(NumRows))").build());

		aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "DistinctCount_@@@").setIsInput(false)
				.setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0)
				.setPortExpression("count(*)").build());

		aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "DuplicateCount_@@@").setIsInput(false)
				.setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0)
				.setPortExpression("TO_INTEGER(sum(NumRows)-count(*))").build());

		// Precision 5 with scale 2 holds values up to 999.99, which covers any percentage up to
		// 100.00.
		aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "DistinctPerc_@@@")
				.setIsInput(false).setIsOutput(true).setType(Platform.decimalDT)
				.setPrecision(5).setScale(2)
				.setPortExpression("(count(*)/sum(NumRows))*100").build());

		aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "DuplicatePerc_@@@")
				.setIsInput(false).setIsOutput(true).setType(Platform.decimalDT)
				.setPrecision(5).setScale(2)
				.setPortExpression("((sum(NumRows)-count(*))/sum(NumRows))*100").build());
		// Registers the aggregator only after all its ports exist, so later steps can link from
		// it.
		mapping.addTransformation(aggregateTx);
		return aggregateTx;
	}

	/**
	 * Creates the FuncResSmry table.
	 * 
	 * @param aggregateTx the aggregate transformation
	 * @param tgtConnectInfo the target connect info
	 * @param grpidx the group index
	 */
	private void createFuncResSmryTable(Transformation aggregateTx, ConnectInfo tgtConnectInfo, int grpidx) {
		MappingImpl mapping = (MappingImpl) aggregateTx.getParent();
		// Only the four key columns are linked to this target; the metric ports go to the DVC
		// summary target instead.
		Table funcResSmry = TargetUtil.getInstance().createFunctionResSmryTarget();
		Transformation targetTx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation,
				"t_DP_IDP_FUNCTION_RES_SMRY");
		Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, targetTx);

		targetTx.setProperty("TARGET_TABLE", funcResSmry);
		targetTx.setProperty("TARGET_CONNECT_INFO", tgtConnectInfo);

		// grpidx is 0 for an aggregator built here and 3 for a supplied one, as chosen in
		// handleFunctions.
		GroupImpl aggGroup = (GroupImpl) aggregateTx.getGroups().get(grpidx);
		mapping.createAndLink(aggGroup, targetGroup, "PROFILE_VERSION_KEY_@@@",
				"PROFILE_VERSION_KEY");
		mapping.createAndLink(aggGroup, targetGroup, "PROFILE_RUN_KEY_@@@",
				"PROFILE_RUN_KEY");
		mapping.createAndLink(aggGroup, targetGroup, "FUNCTION_KEY_VF_@@@",
				"FUNCTION_KEY");
		mapping.createAndLink(aggGroup, targetGroup, "ROW_IDENTIFIER_@@@",
				"ROW_IDENTIFIER");

		mapping.addTransformation(targetTx);
	}

	/**
	 * Creates the Value Frequency Smry Table.
	 * 
	 * @param aggregateTx the aggregate transformation
	 * @param tgtConnectInfo the target connect info
	 * @param grpidx the group index
	 */
	private void createValueFreqSmryTable(Transformation aggregateTx, ConnectInfo tgtConnectInfo, int grpidx) {
		MappingImpl mapping = (MappingImpl) aggregateTx.getParent();
		Table dvcResSmry = TargetUtil.getInstance().createValueFrequencySmryTable();
		Transformation targetTx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation,
				"t_DP_IDP_DVC_RES_SMRY");
		Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, targetTx);

		targetTx.setProperty("TARGET_TABLE", dvcResSmry);
		targetTx.setProperty("TARGET_CONNECT_INFO", tgtConnectInfo);

		GroupImpl aggGroup = (GroupImpl) aggregateTx.getGroups().get(grpidx);
		mapping.createAndLink(aggGroup, targetGroup, "PROFILE_VERSION_KEY_@@@",
				"PROFILE_VERSION_KEY");
		mapping.createAndLink(aggGroup, targetGroup, "PROFILE_RUN_KEY_@@@",
				"PROFILE_RUN_KEY");
		mapping.createAndLink(aggGroup, targetGroup, "FUNCTION_KEY_VF_@@@",
				"FUNCTION_KEY");
		mapping.createAndLink(aggGroup, targetGroup, "ROW_IDENTIFIER_@@@",
				"ROW_IDENTIFIER");
		// Renames the aggregator's metric ports to the target column names; each source name must
		// exist on the chosen group.
		mapping.createAndLink(aggGroup, targetGroup, "DistinctCount_@@@",
				"DISTINCT_VALUE");
		mapping.createAndLink(aggGroup, targetGroup, "DuplicateCount_@@@",
				"DUPLICATE_VALUE");
		mapping.createAndLink(aggGroup, targetGroup, "DistinctPerc_@@@",
				"DISTINCT_PERCENT");
		mapping.createAndLink(aggGroup, targetGroup, "DuplicatePerc_@@@",
				"DUPLICATE_PERCENT");
		mapping.createAndLink(aggGroup, targetGroup, "TOTAL_ROWS", "TOTAL_ROWS");

		mapping.addTransformation(targetTx);
	}

	/**
	 * Creates the expression transformation.
	 * 
	 * @param tx the transformation
	 * @return the transformation
	 */
	private Transformation createExpression(Transformation tx) {
		MappingImpl mapping = (MappingImpl) tx.getParent();
		Transformation exprTx = new TransformationImpl(mapping, Transformation.Type.eExpression,
				"t_DP_EXPR");
		Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, exprTx);
		// Use the last output-capable group of the upstream transformation
		GroupImpl aggOuputGrp = null;
		// Walks the groups from last to first, so the last input-output or output group wins when
		// there are several.
		for (int i = tx.getGroups().size() - 1; i >= 0; i--) {
			if (tx.getGroups().get(i).getGroupType() == Group.GroupType.eInputOutputGroup
					|| tx.getGroups().get(i).getGroupType() == Group.GroupType.eOutputGroup) {
				aggOuputGrp = (GroupImpl) tx.getGroups().get(i);
				break;
			}
		}
		// The assert only runs when assertions are enabled. Otherwise a transformation with no
		// such group leaves this null for the link and getPort calls below.
		assert aggOuputGrp != null;
		mapping.link(aggOuputGrp, exprGroup);

		StringBuilder isValidExpr = new StringBuilder();
		// Integer.parseInt throws NumberFormatException for a non-numeric property. The default -1
		// leaves out the top-N clause.
		int loadTopNFrequencies = Integer
				.parseInt(PropertiesReader.getInstance().getProperty("MaxValueFrequencyPairs", "-1"));
		// The top-N clause is added only when the upstream group has RowNumber@@@ and
		// MaxValueFrequencyPairs is not negative. Example:
		// MaxValueFrequencyPairs=100 gives "RowNumber@@@ <= 100 AND (...)".
		if (aggOuputGrp.getPort("RowNumber@@@") != null && loadTopNFrequencies >= 0) {
			isValidExpr.append("RowNumber@@@").append(" <= ").append(loadTopNFrequencies).append(" AND ");
		}

		// The per-field clauses are always wrapped in parentheses, so their ORs bind before the
		// AND of the top-N clause. For example, MaxValueFrequencyPairs=100 gives "RowNumber@@@ <=
		// 100 AND ((ColumnName@@@_1 = 'A') OR (...))".
		isValidExpr.append("(").append(getIsValidPortExpr(mappingMetadata.getValueFreqList())).append(")");

		exprGroup.addPort(new PortImpl.Builder(exprGroup, "IS_VALID_@@@").setIsInput(false).setIsOutput(true)
				.setType(Platform.integerDT).setPrecision(10).setScale(0)
				.setPortExpression(isValidExpr.toString()).build());

		// Produces 1 or 2 per row, written to VERBOSE_TYPE in the verbose target.
		exprGroup.addPort(new PortImpl.Builder(exprGroup, "VERBOSE_MODE_@@@").setIsInput(false)
				.setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0)
				.setPortExpression(getVerboseTypePortExpr(mappingMetadata.getValueFreqList())).build());

		// The extra port is added only for Oracle; createVerboseSummaryDataTable links FIELD_VALUE
		// from it under the same check.
		if ("Oracle".equals(dbType)) {
			StringBuilder EmptyString = new StringBuilder();
			EmptyString.append(MappingGenUtil.getEmptyStringPortExpr("ColumnValue@@@_1"));
			exprGroup.addPort(new PortImpl.Builder(exprGroup, "ON_CONDITION_EMPTY_STRING_@@@").setIsInput(false)
					.setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0)
					.setPortExpression(EmptyString.toString()).build());
		}
		mapping.addTransformation(exprTx);
		return exprTx;
	}

	/**
	 * Creates the filter transformation.
	 * 
	 * @param tx the transformation
	 * @return the transformation
	 */
	private Transformation createFilter(Transformation tx) {
		MappingImpl mapping = (MappingImpl) tx.getParent();
		// The condition names the IS_VALID_@@@ port, so tx must be the transformation built by
		// createExpression.
		String filterCondition = "IS_VALID_@@@ = TRUE";
		Transformation filterTx = new TransformationImpl(mapping, Transformation.Type.eFilter,
				"t_DP_FILTER");

		Group filterGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, filterTx);
		// Links tx's group 0 into the filter, so that group must carry IS_VALID_@@@ and every port
		// the verbose target later links by name.
		mapping.link(tx.getGroups().get(0), filterGroup);
		filterTx.setProperty("FILTER_CONDITION@@@", filterCondition);
		mapping.addTransformation(filterTx);
		return filterTx;
	}

	/**
	 * Creates the Verbose Summary Data Table.
	 * 
	 * @param filterTx the filter transformation
	 * @param tgtConnectInfo the target connect info
	 * @return the transformation
	 */
	private Transformation createVerboseSummaryDataTable(Transformation filterTx, ConnectInfo tgtConnectInfo) {
		MappingImpl mapping = (MappingImpl) filterTx.getParent();
		Table table = TargetUtil.getInstance().createFieldVerboseSmryDataTarget();
		Transformation targetTx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation,
				"t_DP_IDP_FIELD_VERBOSE_SMRY_DATA");

		Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, targetTx);

		targetTx.setProperty("TARGET_TABLE", table);
		targetTx.setProperty("TARGET_CONNECT_INFO", tgtConnectInfo);

		// Every source name below must exist on the filter group, having come through from the
		// expression or the value-frequency transformation.
		GroupImpl filterGroup = (GroupImpl) filterTx.getGroups().get(0);
		mapping.createAndLink(filterGroup, targetGroup, "PROFILE_VERSION_KEY_@@@",
				"PROFILE_VERSION_KEY");
		mapping.createAndLink(filterGroup, targetGroup, "PROFILE_RUN_KEY_@@@",
				"PROFILE_RUN_KEY");
		mapping.createAndLink(filterGroup, targetGroup, "FUNCTION_KEY_VF_@@@",
				"FUNCTION_KEY");
		mapping.createAndLink(filterGroup, targetGroup, "ROW_IDENTIFIER_@@@",
				"ROW_IDENTIFIER");
		mapping.createAndLink(filterGroup, targetGroup, "VERBOSE_MODE_@@@", "VERBOSE_TYPE");
		mapping.createAndLink(filterGroup, targetGroup, "SourceKey@@@", "RECORD_KEY");
		mapping.createAndLink(filterGroup, targetGroup, "ColumnKey@@@", "FIELD_KEY");
		// On Oracle, FIELD_VALUE comes from ON_CONDITION_EMPTY_STRING_@@@, built in
		// createExpression from ColumnValue@@@_1; other databases link ColumnValue@@@_1 directly.
		if ("Oracle".equals(dbType)) {
			mapping.createAndLink(filterGroup, targetGroup, "ON_CONDITION_EMPTY_STRING_@@@",
					"FIELD_VALUE");
		} else {
			mapping.createAndLink(filterGroup, targetGroup, "ColumnValue@@@_1",
					"FIELD_VALUE");
		}
		mapping.createAndLink(filterGroup, targetGroup, "VALUE_FREQ_@@@", "FREQUENCY_COUNT");
		mapping.addTransformation(targetTx);
		return targetTx;
	}

	/**
	 * Gets the is valid port expression.
	 * 
	 * @param valueFreqTC the value frequency list
	 * @return the is valid port expression
	 */
	private String getIsValidPortExpr(List<FieldRecordFunctionContext> valueFreqTC) {
		// Builds an OR of one clause per field. For A with ALL_ROWS and B with DUPLICATE_ROWS it
		// gives "(ColumnName@@@_1 = 'A') OR (ColumnName@@@_1 = 'B' AND VALUE_FREQ_@@@ > 1)". Any
		// other policy adds no clause.
		StringBuilder isValidExpr = new StringBuilder();
		for (int i = 0; i < valueFreqTC.size(); i++) {
			// Every entry's function definition must be a DistinctValueCountFunction, or this cast
			// throws ClassCastException.
			DistinctValueCountFunction valFreqFunction = (DistinctValueCountFunction) valueFreqTC.get(i)
					.getFunctionDefinition();
			// The map must hold every profile field in the list; a missing key makes get return
			// null, and getName then throws NullPointerException.
			String fieldName = fieldToElementMap.get(valFreqFunction.getProfileField()).getName();
			VerbosePolicy verbosePolicy = valFreqFunction.getVerbosePolicy();
			// equals is called on the policy itself, so a null verbose policy throws
			// NullPointerException.
			if (verbosePolicy.equals(VerbosePolicy.ALL_ROWS)) {
				if (isValidExpr.length() > 0)
					isValidExpr.append(" OR ");
				isValidExpr.append("(").append("ColumnName@@@_1").append(" = '")
						.append(MappingGenUtil.escapeSingleQuote(fieldName)).append("')");
			} else if (verbosePolicy.equals(VerbosePolicy.DUPLICATE_ROWS)) {
				if (isValidExpr.length() > 0) {
					isValidExpr.append(" OR ");
				}
				isValidExpr.append("(").append("ColumnName@@@_1").append(" = '")
						.append(MappingGenUtil.escapeSingleQuote(fieldName)).append("' ").append("AND ")
						.append("VALUE_FREQ_@@@").append(" > 1)");
			}
		}

		// With no qualifying field the expression is "FALSE", so the filter passes no rows and the
		// port expression is still valid.
		if (isValidExpr.length() == 0) {
			isValidExpr.append("FALSE");
		}

		return isValidExpr.toString();
	}

	/**
	 * Gets the verbose type port expression.
	 * 
	 * @param valueFreqTC the value frequency list
	 * @return the verbose type port expression
	 */
	private String getVerboseTypePortExpr(List<FieldRecordFunctionContext> valueFreqTC) {
		// For A and C with ALL_ROWS it yields "IIF(ColumnName@@@_1 = 'A' OR ColumnName@@@_1 =
		// 'C',1,2)"; with none it yields just "2".
		StringBuilder verboseTypeExpr = new StringBuilder();
		for (int i = 0; i < valueFreqTC.size(); i++) {
			DistinctValueCountFunction valFreqFunction = (DistinctValueCountFunction) valueFreqTC.get(i)
					.getFunctionDefinition();
			// The name is escaped before it goes inside the single-quoted literal.
			String fieldName = MappingGenUtil
					.escapeSingleQuote(fieldToElementMap.get(valFreqFunction.getProfileField()).getName());
			VerbosePolicy verbosePolicy = valFreqFunction.getVerbosePolicy();
			if (verbosePolicy.equals(VerbosePolicy.ALL_ROWS)) {
				if (verboseTypeExpr.length() > 0) {
					verboseTypeExpr.append(" OR ");
				}
				verboseTypeExpr.append("ColumnName@@@_1").append(" = '").append(fieldName).append("'");
			}
		}

		// 1 marks all-rows verbose output, 2 marks duplicate-rows verbose output
		if (verboseTypeExpr.length() == 0) {
			verboseTypeExpr.append(2);
		} else {
			verboseTypeExpr.append(",").append(1).append(",")
					.append(2);
			verboseTypeExpr.insert(0, "IIF(").append(")");
		}

		return verboseTypeExpr.toString();
	}

	/**
	 * Hive counterpart of createAggregate. It groups by version key, run key and function key
	 * (FUNCTION_KEY_VF renamed to FUNCTION_KEY), so column key and row identifier play no part in
	 * grouping. For frequencies 2 and 2: DISTINCTCOUNT=2, DUPLICATECOUNT=2, both percentages 50
	 * and TOTAL_ROWS=4.
	 */
	private Transformation createHiveAggregate(Transformation tx) {
		MappingImpl mapping = (MappingImpl) tx.getParent();
		Transformation aggregateTx = new TransformationImpl(mapping, Transformation.Type.eAggregator,
				"t_Distinct_DP_AGG");
		Group aggregateGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, aggregateTx);

		GroupImpl prevOuputGrp = (GroupImpl) tx.getGroups().get(0);
		mapping.createAndLink(prevOuputGrp, aggregateGroup, HivePortConstants.PROFILE_VERSION_KEY,
				HivePortConstants.PROFILE_VERSION_KEY).setIsGroupBy(true);
		mapping.createAndLink(prevOuputGrp, aggregateGroup, "PROFILE_RUN_KEY",
				"PROFILE_RUN_KEY").setIsGroupBy(true);
		mapping.createAndLink(prevOuputGrp, aggregateGroup, "FUNCTION_KEY_VF",
				"FUNCTION_KEY").setIsGroupBy(true);

		// NumRows is an input-only port added first and then joined to the upstream FREQ port
		// through linkColumn, rather than created by createAndLink.
		Port freqPort = aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "NumRows")
				.setIsInput(true).setIsOutput(false).setType(Platform.decimalDT).setPrecision(10).setScale(0).build());
		mapping.linkColumn(prevOuputGrp.getPort("FREQ"), freqPort);

		// ROW_IDENTIFIER is the constant 1 and not a grouped input; both Hive summary targets
		// receive it.
		aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "ROW_IDENTIFIER").setIsInput(false)
				.setIsOutput(true).setType(Platform.decimalDT).setPrecision(10).setScale(0)
				.setPortExpression("1").build());

		aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "DISTINCTCOUNT").setIsInput(false)
				.setIsOutput(true).setType(Platform.decimalDT).setPrecision(10).setScale(0)
				.setPortExpression("count(*)").build());
		aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "DUPLICATECOUNT").setIsInput(false)
				.setIsOutput(true).setType(Platform.decimalDT).setPrecision(10)
				.setScale(0).setPortExpression("sum(NumRows)-count(*)").build());
		aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "DISTINCT_PERCENTAGE")
				.setIsInput(false).setIsOutput(true).setType(Platform.decimalDT)
				.setPrecision(5).setScale(2)
				.setPortExpression("(count(*)/sum(NumRows))*100").build());
		aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "DUPLICATE_PERCENTAGE")
				.setIsInput(false).setIsOutput(true).setType(Platform.decimalDT)
				.setPrecision(5).setScale(2)
				.setPortExpression("((sum(NumRows)-count(*))/sum(NumRows))*100").build());
		aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "TOTAL_ROWS").setIsInput(false)
				.setIsOutput(true).setType(Platform.integerDT).setPrecision(10)
				.setScale(0).setPortExpression("sum(NumRows)+0").build());

		mapping.addTransformation(aggregateTx);

		return aggregateTx;
	}

	/**
	 * Wraps a custom transformation configured by module and function name properties. The input
	 * group gets eight ports linked from upstream group 0, and the output group declares eight
	 * typed ports that are not linked here.
	 */
	private Transformation createTopNVFTx(Transformation tx) {
		MappingImpl mapping = (MappingImpl) tx.getParent();
		GroupImpl fromGroup = (GroupImpl) tx.getGroups().get(0);

		Transformation vfTx = new TransformationImpl(mapping, Transformation.Type.eCustomTransformation, "VFCT");
		vfTx.setProperty("MODULE_NAME@@@", "pmdpvalfreq");
		vfTx.setProperty("FUNCTION_NAME@@@", "dpvalfreq");
		// The input group is created before the output group; createVerboseHiveSummaryDataTable
		// reads the output group at index 1, so this order matters.
		Group vfInGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", vfTx);
		Group vfOutGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", vfTx);

		mapping.createAndLink(fromGroup, vfInGroup, HivePortConstants.PROFILE_VERSION_KEY,
				HivePortConstants.PROFILE_VERSION_KEY);
		mapping.createAndLink(fromGroup, vfInGroup, "PROFILE_RUN_KEY",
				"PROFILE_RUN_KEY");
		mapping.createAndLink(fromGroup, vfInGroup, "SOURCE_KEY", "SOURCE_KEY");
		mapping.createAndLink(fromGroup, vfInGroup, "FUNCTION_KEY_VF", "FUNCTION_KEY_VF");
		mapping.createAndLink(fromGroup, vfInGroup, "COLUMN_KEY", "COLUMN_KEY");
		mapping.createAndLink(fromGroup, vfInGroup, "TYPE", "TYPE");
		mapping.createAndLink(fromGroup, vfInGroup, "VALUE", "VALUE");
		mapping.createAndLink(fromGroup, vfInGroup, "FREQ", "FREQ");

		// These names are what the Hive verbose target links by, so any renaming here must also be
		// made there.
		vfOutGroup.addPort(new PortImpl.Builder(vfOutGroup, HivePortConstants.PROFILE_VERSION_KEY).setIsOutput(true)
				.setType(Platform.decimalDT).setPrecision(10).setScale(0).build());
		vfOutGroup.addPort(new PortImpl.Builder(vfOutGroup, "PROFILE_RUN_KEY").setIsOutput(true)
				.setType(Platform.decimalDT).setPrecision(10).setScale(0).build());
		vfOutGroup.addPort(new PortImpl.Builder(vfOutGroup, "FUNCTION_KEY").setIsOutput(true)
				.setType(Platform.decimalDT).setPrecision(10).setScale(0).build());
		vfOutGroup.addPort(new PortImpl.Builder(vfOutGroup, "SOURCE_KEY").setIsOutput(true)
				.setType(Platform.decimalDT).setPrecision(10).setScale(0).build());
		vfOutGroup.addPort(new PortImpl.Builder(vfOutGroup, "COLUMN_KEY").setIsOutput(true)
				.setType(Platform.decimalDT).setPrecision(10).setScale(0).build());
		vfOutGroup.addPort(new PortImpl.Builder(vfOutGroup, "ROW_IDENTIFIER").setIsOutput(true)
				.setType(Platform.decimalDT).setPrecision(10).setScale(0).build());
		vfOutGroup.addPort(new PortImpl.Builder(vfOutGroup, "VALUE").setIsOutput(true)
				.setType(Platform.stringDT).setPrecision(50).setScale(0).build());
		vfOutGroup.addPort(new PortImpl.Builder(vfOutGroup, "FREQ").setIsOutput(true)
				.setType(Platform.decimalDT).setPrecision(10).setScale(0).build());

		mapping.addTransformation(vfTx);
		return vfTx;
	}

	/**
	 * Creates the Verbose Summary Data Hive Table.
	 * 
	 * @param topNTx the top-N value frequency transformation
	 * @param tgtConnectInfo the target connect info
	 * @return the transformation
	 */
	private Transformation createVerboseHiveSummaryDataTable(Transformation topNTx, ConnectInfo tgtConnectInfo) {
		MappingImpl mapping = (MappingImpl) topNTx.getParent();
		Table table = TargetUtil.getInstance().createHiveFieldVerboseSmryDataTarget();
		table.setName(table.getName());
		Transformation targetTx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation,
				"t_DP_IDP_FIELD_VERBOSE_SMRY_DATA");

		Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, targetTx);

		targetTx.setProperty("TARGET_TABLE", table);
		targetTx.setProperty("TARGET_CONNECT_INFO", tgtConnectInfo);

		// Index 1 is the output group created second in createTopNVFTx.
		GroupImpl topNGroup = (GroupImpl) topNTx.getGroups().get(1);
		mapping.createAndLink(topNGroup, targetGroup, HivePortConstants.PROFILE_VERSION_KEY,
				"PROFILE_VERSION_KEY");
		mapping.createAndLink(topNGroup, targetGroup, "PROFILE_RUN_KEY",
				"PROFILE_RUN_KEY");
		mapping.createAndLink(topNGroup, targetGroup, "FUNCTION_KEY",
				"FUNCTION_KEY");
		mapping.createAndLink(topNGroup, targetGroup, "ROW_IDENTIFIER",
				"ROW_IDENTIFIER");

		// ROW_IDENTIFIER is linked a second time, so VERBOSE_TYPE receives the same value as the
		// ROW_IDENTIFIER column.
		mapping.createAndLink(topNGroup, targetGroup, "ROW_IDENTIFIER", "VERBOSE_TYPE");
		mapping.createAndLink(topNGroup, targetGroup, "SOURCE_KEY", "RECORD_KEY");
		mapping.createAndLink(topNGroup, targetGroup, "COLUMN_KEY", "FIELD_KEY");
		mapping.createAndLink(topNGroup, targetGroup, "VALUE", "FIELD_VALUE");
		mapping.createAndLink(topNGroup, targetGroup, "FREQ", "FREQUENCY_COUNT");
		mapping.addTransformation(targetTx);
		return targetTx;
	}

	/**
	 * Creates the FunctionResSmry table for hadoop system.
	 * 
	 * @param aggregateTx the aggregate transformation
	 * @param tgtConnectInfo the target connect info
	 * @param grpidx the group index
	 */
	private void createHiveFuncResSmryTable(Transformation aggregateTx, ConnectInfo tgtConnectInfo, int grpidx) {
		// Same target as createFuncResSmryTable, but the source ports use the Hive names made by
		// createHiveAggregate, where the function key is already FUNCTION_KEY.
		MappingImpl mapping = (MappingImpl) aggregateTx.getParent();
		Table funcResSmry = TargetUtil.getInstance().createFunctionResSmryTarget();
		funcResSmry.setName(funcResSmry.getName());
		Transformation targetTx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation,
				"t_DP_IDP_FUNCTION_RES_SMRY");

		Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, targetTx);

		targetTx.setProperty("TARGET_TABLE", funcResSmry);
		targetTx.setProperty("TARGET_CONNECT_INFO", tgtConnectInfo);

		// grpidx is 0 for the aggregator from createHiveAggregate and 3 for a supplied one.
		GroupImpl aggGroup = (GroupImpl) aggregateTx.getGroups().get(grpidx);
		mapping.createAndLink(aggGroup, targetGroup, HivePortConstants.PROFILE_VERSION_KEY,
				"PROFILE_VERSION_KEY");
		mapping.createAndLink(aggGroup, targetGroup, "PROFILE_RUN_KEY",
				"PROFILE_RUN_KEY");
		mapping.createAndLink(aggGroup, targetGroup, "FUNCTION_KEY",
				"FUNCTION_KEY");
		mapping.createAndLink(aggGroup, targetGroup, "ROW_IDENTIFIER",
				"ROW_IDENTIFIER");

		mapping.addTransformation(targetTx);
	}

	/**
	 * Creates the ValueFreqSmry table for hadoop system.
	 * 
	 * @param aggregateTx the aggregate transformation
	 * @param tgtConnectInfo the target connect info
	 * @param grpidx the group index
	 */
	private void createHiveValueFreqSmryTable(Transformation aggregateTx, ConnectInfo tgtConnectInfo, int grpidx) {
		// Same target as createValueFreqSmryTable, but the source names are the metric ports of
		// createHiveAggregate.
		MappingImpl mapping = (MappingImpl) aggregateTx.getParent();
		Table dvcResSmry = TargetUtil.getInstance().createValueFrequencySmryTable();
		dvcResSmry.setName(dvcResSmry.getName());
		Transformation targetTx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation,
				"t_DP_IDP_DVC_RES_SMRY");

		Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, targetTx);

		targetTx.setProperty("TARGET_TABLE", dvcResSmry);
		targetTx.setProperty("TARGET_CONNECT_INFO", tgtConnectInfo);

		GroupImpl aggGroup = (GroupImpl) aggregateTx.getGroups().get(grpidx);
		mapping.createAndLink(aggGroup, targetGroup, HivePortConstants.PROFILE_VERSION_KEY,
				"PROFILE_VERSION_KEY");
		mapping.createAndLink(aggGroup, targetGroup, "PROFILE_RUN_KEY",
				"PROFILE_RUN_KEY");
		mapping.createAndLink(aggGroup, targetGroup, "FUNCTION_KEY",
				"FUNCTION_KEY");
		mapping.createAndLink(aggGroup, targetGroup, "ROW_IDENTIFIER",
				"ROW_IDENTIFIER");
		// DISTINCTCOUNT through TOTAL_ROWS must exist on the chosen group; a supplied aggregator
		// read at index 3 must use these exact names.
		mapping.createAndLink(aggGroup, targetGroup, "DISTINCTCOUNT",
				"DISTINCT_VALUE");
		mapping.createAndLink(aggGroup, targetGroup, "DUPLICATECOUNT",
				"DUPLICATE_VALUE");
		mapping.createAndLink(aggGroup, targetGroup, "DISTINCT_PERCENTAGE",
				"DISTINCT_PERCENT");
		mapping.createAndLink(aggGroup, targetGroup, "DUPLICATE_PERCENTAGE",
				"DUPLICATE_PERCENT");
		mapping.createAndLink(aggGroup, targetGroup, "TOTAL_ROWS", "TOTAL_ROWS");

		mapping.addTransformation(targetTx);
	}

}
