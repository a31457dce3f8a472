/*
 * Builds a profiling drilldown mapping from a results drilldown filter and returns it in the
 * common metadata model. Staged filters are passed to StagedDrilldownMappingGenerator. Every other
 * filter gets a chain added to one internal mapping: a source, an optional variable expression, a
 * filter with a generated condition, an expression that turns verbose fields into strings, and
 * either an output transformation or a file target. For data domain inference, a rule mapplet
 * chain that produces an IS_DOMAIN port sits between the source and the filter. createSource must
 * run first, because it fills the field-to-element map the later steps read, and several steps can
 * clear a shared optimization flag that is checked once at the end.
 */
package com.valmeto.profiling.mapping.drilldown;

import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.mapping.mapplet.MappletInputField;
import com.valmeto.metadata.common.mapping.mapplet.MappletInputInterface;
import com.valmeto.metadata.common.mapping.mapplet.MappletInputTx;
import com.valmeto.metadata.common.mapping.mapplet.MappletOutputField;
import com.valmeto.metadata.common.mapping.mapplet.MappletOutputInterface;
import com.valmeto.metadata.common.mapping.mapplet.MappletOutputTx;
import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.profile.FunctionType;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.profiling.common.VerboseInternalFilter;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.designsdk.MappingConverter;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Mapping;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;
import com.valmeto.profiling.mapping.metadata.impl.GroupImpl;
import com.valmeto.profiling.mapping.metadata.impl.MappingImpl;
import com.valmeto.profiling.mapping.metadata.impl.PortImpl;
import com.valmeto.profiling.mapping.metadata.impl.TransformationImpl;
import com.valmeto.profiling.mapping.source.SourceCreatorSingleton;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;
import com.valmeto.profiling.mapping.utils.PropertiesReader;
import com.valmeto.profiling.services.model.AbstractResultsDrilldownFilter;
import com.valmeto.profiling.services.model.DomainDiscoveryResultsFilterInfo;
import com.valmeto.profiling.services.model.FilterColumnValue;
import com.valmeto.profiling.services.model.FilterRowDetails;
import com.valmeto.profiling.services.model.JoinResultsDrilldownFilter;
import com.valmeto.profiling.services.model.LiveResultsDrilldownFilter;
import com.valmeto.profiling.services.model.StagedResultsDrilldownFilter;
import com.valmeto.profiling.services.model.persist.result.model.SamplingType;
import com.valmeto.profiling.services.model.persist.result.verbose.VerboseSummaryData;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps its working state in instance fields: the mapping built in the constructor, the field map
 * and the optimization flag. Every generateMapping call on one instance adds transformations to
 * the same mapping and reads and clears the same flag.
 */
public class DrilldownMappingGenerator {
	private static ProfilingLogger log = ProfilingLogger
			.getLogger(DrilldownMappingGenerator.class);

	/**
	 * Set to true in the constructor and only ever cleared, never set back. SQL Server sources
	 * with bit columns, binary, text or any-typed fields, and drilldown values of exactly 255
	 * characters clear it. generateMapping reads it once, after all transformations exist, to
	 * decide whether to enable DTM optimization.
	 */
	private boolean isOptimizable;

	/**
	 * The mapping to be filled in.
	 */
	private final Mapping mapping;

	/**
	 * Map used to hold fields and their corresponding elements
	 */
	private Map<ProfileableField, StructuralFeature> fieldToElementMap;

	/**
	 * Port name that carries the data domain rule result from the mapplet chain into the filter;
	 * getSemanticFilter uses the same name in the filter condition.
	 */
	private static final String IS_DOMAIN = "IS_DOMAIN";

	Map<String, com.valmeto.metadata.common.mapping.Mapping> ruleMapplets = new HashMap<String, com.valmeto.metadata.common.mapping.Mapping>();

	public DrilldownMappingGenerator() {
		// The System.nanoTime suffix gives each generator's mapping its own name, such as
		// Profile_DrilldownMapping_ followed by the current nanosecond counter.
		mapping = new MappingImpl("Profile_DrilldownMapping_"
				+ System.nanoTime());
		isOptimizable = true;
	}

	/**
	 * Generate a mapping based on the input drilldown filters
	 * 
	 * @param srcDrilldownFilter
	 * @param internalFilter
	 */
	public com.valmeto.metadata.common.mapping.Mapping generateMapping(
			AbstractResultsDrilldownFilter srcDrilldownFilter,
			VerboseInternalFilter internalFilter) {
		// The cast picks the three-argument overload. A null target makes that method add a bare
		// output transformation instead of a file target, and it sets isExport to false for join
		// filters.
		return generateMapping(srcDrilldownFilter, (DataSourceOperation) null,
				internalFilter);
	}

	/**
	 * Generate a mapping using the drilldown parameter info provided and a
	 * target data source operation
	 * 
	 * @param srcDrilldownFilter
	 * @param targetDSO
	 * @param internalFilter
	 */
	public com.valmeto.metadata.common.mapping.Mapping generateMapping(
			AbstractResultsDrilldownFilter srcDrilldownFilter,
			DataSourceOperation targetDSO, VerboseInternalFilter internalFilter) {
		com.valmeto.metadata.common.mapping.Mapping commonModelMapping = null;
		SamplingPolicy samplingPolicy = null;
		boolean isFirstN = false;
		// Only live filters carry a sampling policy. A null policy leaves isFirstN false, and the
		// sampling type is compared with the enum constant's string form.
		if (srcDrilldownFilter instanceof LiveResultsDrilldownFilter) {
			samplingPolicy = ((LiveResultsDrilldownFilter) srcDrilldownFilter)
					.getSamplingPolicy();
			isFirstN = (null != samplingPolicy && samplingPolicy
					.getSamplingType().equals(SamplingType.FIRST_N.toString()));
		}
		// Staged results skip every transformation built below, including the SQL Server
		// bit-column check. The DQ license, the processed-column count and the optimization flag
		// after the branch still apply to the mapping they return.
		if (srcDrilldownFilter instanceof StagedResultsDrilldownFilter) {
			StagedDrilldownMappingGenerator stagedMappingGenerator = new StagedDrilldownMappingGenerator();
			commonModelMapping = stagedMappingGenerator
					.generateIterativeDrilldownMapping(
							(StagedResultsDrilldownFilter) srcDrilldownFilter,
							internalFilter.getFieldNames());
		} else {
			// Besides creating the source, this call fills fieldToElementMap and marks the
			// drilldown fields verbose; the filter, expression and target steps depend on both.
			Transformation sourceTx = createSource(srcDrilldownFilter);
			// When the sampling is first N, the variable expression is put after the source and
			// takes its place in sourceTx, so the filter links from the expression's group rather
			// than the source's.
			if (isFirstN
					&& srcDrilldownFilter instanceof LiveResultsDrilldownFilter) { // first N
				// has to add expression 'cos of @@@ variable
				Transformation exprTx = createExpressionWithVar((GroupImpl) sourceTx
						.getGroups().get(0));
				sourceTx = exprTx;
			} else if (srcDrilldownFilter instanceof LiveResultsDrilldownFilter
					&& srcDrilldownFilter.getFunctionType() == FunctionType.DOMAIN_INF
					&& null != samplingPolicy
					&& samplingPolicy.getSamplingType().equals(
							SamplingType.NO_SAMPLING.toString())) {
				// the same variable expression is added for unsampled domain
				// inference
				Transformation exprTx = createExpressionWithVar((GroupImpl) sourceTx
						.getGroups().get(0));
				sourceTx = exprTx;
			}

			// we reuse the source fields for filtering
			GroupImpl srcGroup = (GroupImpl) sourceTx.getGroups().get(0);

			// The third argument is true only when a target data source operation was passed; for
			// join drilldowns it lets the condition cover more than one page of rows.
			Transformation filterTx = createFilter(srcDrilldownFilter,
					internalFilter, targetDSO != null, srcGroup);

			// The expression reads from the filter's group, so it can pass on only fields that
			// createFilter linked in, which are the verbose and drilldown fields.
			Transformation exprTx = createExpression(srcDrilldownFilter,
					(GroupImpl) filterTx.getGroups().get(0));

			// With no target, an output transformation named t_DP_OUT is added with no groups or
			// links. With a target, a file target receives the expression's ports as strings.
			if (targetDSO == null) {
				createOutputTx();
			} else {
				createFFTarget(srcDrilldownFilter.getProfileableRecord(),
						targetDSO, (GroupImpl) exprTx.getGroups().get(0));
			}
			// optimization is turned off for SQL Server sources having bit
			// columns
			DataSourceOperation srcDSO = ProfileCommonUtility
					.getDSO(srcDrilldownFilter.getProfileableRecord());
			// getDSO may return null for a record. The SQL Server check is then skipped and the
			// flag stays as the earlier steps left it.
			if (null != srcDSO) {
				String dbType = ProfileCommonUtility.getSourceDBType(srcDSO);
				// The flag is cleared only when the database type is exactly "MSSqlServer" and the
				// record has at least one bit column; other database types keep optimization.
				if (dbType != null && dbType.equals("MSSqlServer")
						&& MappingGenUtil.isBitColumnAvailable(srcDrilldownFilter
								.getProfileableRecord())) {
					isOptimizable = false;
				}
			}

			// Turns the internal mapping, now complete, into the common-model mapping; every step
			// below works on the converted object.
			commonModelMapping = MappingConverter.convert(mapping);
		}
		// Applies to both the staged and the generated path whenever the function type is data
		// domain inference.
		if (srcDrilldownFilter.getFunctionType() == FunctionType.DATA_DOM_INF) // DI
		{
			ProfileCommonUtility.enableDQOverrideLicense(commonModelMapping);
		}
		ProfileCommonUtility.setProcessedColumns(commonModelMapping,
				getProcessedColumns(srcDrilldownFilter));

		if (isOptimizable) {
		    ProfileCommonUtility.enableDTMOptimization(commonModelMapping);
		}
		return commonModelMapping;

	}

	/**
	 * Reads drilldown column names the same way createFilter does, marks the matching fields
	 * verbose, and asks the shared source creator for the source transformation. The mapping, the
	 * sampling policy and a flag that says whether the record's source filters apply are passed to
	 * it.
	 */
	private Transformation createSource(
			AbstractResultsDrilldownFilter resultsDrilldownFilter) {

		SamplingPolicy samplingPolicy = null;
		boolean useSourceFilters = false;
		// Source filters are applied only for DVC and domain inference; every other function type
		// reads the source without them.
		if (resultsDrilldownFilter.getFunctionType() == FunctionType.DVC
				|| resultsDrilldownFilter.getFunctionType() == FunctionType.DOMAIN_INF) {
			useSourceFilters = true;
		}

		if (resultsDrilldownFilter instanceof LiveResultsDrilldownFilter) {
			samplingPolicy = ((LiveResultsDrilldownFilter) resultsDrilldownFilter)
					.getSamplingPolicy();
		}
		ProfileableRecord profileableRecord = resultsDrilldownFilter
				.getProfileableRecord();
		fieldToElementMap = MappingGenUtil
				.buildProfileableFieldToDataAccessElementMap(profileableRecord);

		// Scorecard info, when it holds a column value, gives exactly one column name. Otherwise
		// names come from the first filter row only, and any later rows are ignored. With neither,
		// the list stays empty and no field is newly marked.
		List<String> drilldownColumnNames = new ArrayList<String>(1);
		if (null != resultsDrilldownFilter.getScorecardResultsFilterInfo()
				&& null != resultsDrilldownFilter
						.getScorecardResultsFilterInfo().getColValue()) {
			drilldownColumnNames.add(resultsDrilldownFilter
					.getScorecardResultsFilterInfo().getColValue().getName());
		} else if (null != resultsDrilldownFilter.getFilterValue()
				.getFilterRows()
				&& !resultsDrilldownFilter.getFilterValue().getFilterRows()
						.isEmpty()) {
			for (FilterColumnValue colValue : ((FilterRowDetails) resultsDrilldownFilter
					.getFilterValue().getFilterRows().get(0)).getColValues()) {
				drilldownColumnNames.add(colValue.getName());
			}
		}

		// each field is marked verbose if its a drilldown field
		for (ProfileableField field : profileableRecord.getProfileableFields()) {
			// setVerbose is called on the record's own field objects, so the record the caller
			// passed in keeps the marks. Fields that were already verbose stay verbose.
			if (drilldownColumnNames.contains(field.getName())) {
				field.setVerbose(true);
			}
		}

		Transformation sourceTx = (SourceCreatorSingleton.getInstance()
				.getSourceCreator()).createSource(
				profileableRecord,
				MappingGenUtil
						.buildProfileableFieldToDataAccessElementMap(profileableRecord),
				mapping, samplingPolicy, useSourceFilters);

		return sourceTx;
	}

	private Transformation createExpressionWithVar(GroupImpl srcGroup) {

		Transformation exprTx = new TransformationImpl(mapping,
				Transformation.Type.eExpression, "t_DP_ExprVar");

		Group exprGrp = new GroupImpl(Group.GroupType.eInputOutputGroup, null,
				exprTx);
		// The filter later looks up field ports by name in this group, so the group-level link has
		// to carry the source fields across.
		mapping.link(srcGroup, exprGrp);

		// variable port based on the first source port
		Port fisrtPort = srcGroup.getAllPorts().get(0);
		// The variable port is not an output. The second port is what exposes the variable's value
		// downstream.
		exprGrp.addPort(new PortImpl.Builder(exprGrp,
				fisrtPort.getName() + "_@@@Var@@@")
				.setType(fisrtPort.getDatatype()).setIsOutput(false)
				.setIsVariable(true).setPrecision(fisrtPort.getPrecision())
				.setScale(fisrtPort.getScale())
				.setPortExpression((fisrtPort.getName() + "_@@@Var@@@"))
				.build());

		// we create a dummy output port carrying the variable value
		exprGrp.addPort(new PortImpl.Builder(exprGrp,
				fisrtPort.getName() + "_@@@Out@@@")
				.setType(fisrtPort.getDatatype()).setIsOutput(true)
				.setIsVariable(false).setPrecision(fisrtPort.getPrecision())
				.setScale(fisrtPort.getScale())
				.setPortExpression((fisrtPort.getName() + "_@@@Var@@@"))
				.build());

		mapping.addTransformation(exprTx);
		return exprTx;
	}

	/**
	 * Creates the filter.
	 * 
	 * @param resultsDrilldownFilter
	 * @param internalFilter
	 * @param isExport 
	 * @param srcGrp
	 */
	private Transformation createFilter(
			AbstractResultsDrilldownFilter resultsDrilldownFilter,
			VerboseInternalFilter internalFilter, boolean isExport, GroupImpl srcGrp) {
		// Builds the filter transformation. It links the verbose and drilldown fields into one
		// input-output group, adds IS_DOMAIN for data domain inference, and stores a condition
		// chosen by function type as the FILTER_CONDITION@@@ property.
		Transformation filterTx = new TransformationImpl(mapping,
				Transformation.Type.eFilter, "t_DP_Filter");
		Group filterGrp = new GroupImpl(Group.GroupType.eInputOutputGroup,
				null, filterTx);

		// Names and values are filled in pairs, so index k of one list belongs to index k of the
		// other.
		List<String> drilldownColumnNames = new ArrayList<String>(1);
		List<String> drilldownValues = new ArrayList<String>(1);
		int drillDownColumnsCount = 0;
		Map<String, StructuralFeature> nameToFeatureMap = new HashMap<String, StructuralFeature>();

		if (null != resultsDrilldownFilter.getScorecardResultsFilterInfo()
				&& null != resultsDrilldownFilter
						.getScorecardResultsFilterInfo().getColValue()) {
			drilldownColumnNames.add(resultsDrilldownFilter
					.getScorecardResultsFilterInfo().getColValue().getName());
			drilldownValues.add(resultsDrilldownFilter
					.getScorecardResultsFilterInfo().getColValue().getValue());
		} else if (null != resultsDrilldownFilter.getFilterValue()
				&& null != resultsDrilldownFilter.getFilterValue().getFilterRows()
				&& !resultsDrilldownFilter.getFilterValue().getFilterRows()
						.isEmpty()) {
			for (FilterColumnValue colValue : ((FilterRowDetails) resultsDrilldownFilter
					.getFilterValue().getFilterRows().get(0)).getColValues()) {
				drilldownColumnNames.add(colValue.getName());
				drilldownValues.add(colValue.getValue());
			}
		}
		
		// values of 255 characters disable optimization
		checkStringLengthForOptimization(drilldownValues);
		
		// get the mapplet as Transformation and update the srcGrp
		if (resultsDrilldownFilter.getFunctionType() == FunctionType.DATA_DOM_INF) {
			// For data domain inference, the rule mapplet chain is placed between the source and
			// this filter. srcGrp is swapped so that the field ports and IS_DOMAIN are read from
			// the chain's last transformation. A null result keeps the original source group.
			Transformation semanticDrillTx = createSemanticMapplet(resultsDrilldownFilter, srcGrp, drilldownColumnNames);
			if (semanticDrillTx != null) {
				// A custom transformation is read from its second group and any other type from
				// its first; createSemanticMapplet returns an expression, which uses group 0.
				if (semanticDrillTx.getType() == Transformation.Type.eCustomTransformation) {
					srcGrp = (GroupImpl) semanticDrillTx.getGroups().get(1);
				} else {
					srcGrp = (GroupImpl) semanticDrillTx.getGroups().get(0);
				}
				String portName = IS_DOMAIN;
				// IS_DOMAIN is linked only when the chain produced it. It has no rule when the
				// selected domain has no membership rule.
				if (srcGrp.getPort(portName) != null) {
					Port filterPort = filterGrp.addPort(new PortImpl.Builder(filterGrp, portName).setType(Platform.integerDT).setPrecision(10).setScale(0)
						.build());
					((MappingImpl) mapping).linkColumn(srcGrp.getPort(portName), filterPort);
				}
			}
		}
		
		
		// A field gets a filter port if it is verbose, which createSource may have set, or if it
		// is named in the drilldown; all other fields are left out of the filter and everything
		// after it.
		for (ProfileableField field : resultsDrilldownFilter
				.getProfileableRecord().getProfileableFields()) {
			if (!field.isVerbose()
					&& !drilldownColumnNames.contains(field.getName())) {
				continue;
			}
			drillDownColumnsCount++;
			StructuralFeature element = fieldToElementMap.get(field);
			// Only drilldown column names go into nameToFeatureMap; the live condition builder
			// uses it to resolve names to elements.
			for (String name : drilldownColumnNames) {
				if (field.getName().equals(name)) {
					nameToFeatureMap.put(name, element);
				}
			}

			if (!isMappingOptimizable(element)) {
				isOptimizable = false;
			}

			// String ports in the filter are capped at precision 255, so a 4000-character column
			// gets a 255 port and a 100-character column keeps 100.
			int precision = element.getPrecision();
			if (element.getType() == Platform.stringDT
					&& element.getPrecision() > 255) {
				precision = 255;
			}

			// The port takes the element's name and is linked from the port with the same name in
			// srcGrp, so the source or chain group must expose that name.
			Port filterPort = filterGrp
					.addPort(new PortImpl.Builder(filterGrp, element.getName())
							.setType(
									(com.valmeto.metadata.common.typesystem.DataType) element
											.getType()).setIsOutput(true)
							.setIsInput(true).setPrecision(precision)
							.setScale(element.getScale()).build());
			((MappingImpl) mapping).linkColumn(
					srcGrp.getPort(element.getName()), filterPort);
		}

		String filterCondition = "";
		// The live cases cast to LiveResultsDrilldownFilter and REF_INT_ANAL casts to
		// JoinResultsDrilldownFilter. A filter of another class with those function types throws
		// ClassCastException.
		switch (resultsDrilldownFilter.getFunctionType()) {
		case DOMAIN_INF:
		case DVC:
		case CAN_KEY:
		case FUNC_DEP:
			filterCondition = MappingGenUtil
					.getLiveDrillDownFilteringCondition(
							(LiveResultsDrilldownFilter) resultsDrilldownFilter,
							nameToFeatureMap, internalFilter);
			// The iterative drilldown condition is appended only when the record holds exactly one
			// drilldown filter.
			if (resultsDrilldownFilter.getProfileableRecord()
					.getDrilldownFilters().size() == 1) {
				filterCondition = MappingGenUtil
						.appendIterativeDrilldownFilterCondition(
								filterCondition,
								resultsDrilldownFilter.getProfileableRecord());
			}
			break;

		case DATA_DOM_INF:
			filterCondition = getSemanticFilter(resultsDrilldownFilter);
			break;

		case REF_INT_ANAL:
			filterCondition = createJoinFilterCondition(
					(JoinResultsDrilldownFilter) resultsDrilldownFilter,
					internalFilter.getVerboseSummaryData(), isExport);
			break;
		default:
			break;
		}
		// in case of no drillDown records coming from live data.
		if (filterCondition.isEmpty()) {
			// This condition is always false, so the filter passes no rows rather than having an
			// empty condition. Function types the switch does not handle also end up here.
			filterCondition = "1 != 1";
		}
		log.info(IdpMsg.FILTER_LIVE_DRILLDOWN.getInfaMessage()
				.getMessageWithCode() + filterCondition);
		filterTx.setProperty("FILTER_CONDITION@@@", filterCondition);

		mapping.addTransformation(filterTx);

		return filterTx;
	}

	/**
	 * Disables optimization if any drilldown value is 255 characters long.
	 * @param drilldownValues
	 */
	private void checkStringLengthForOptimization(List<String> drilldownValues) {
		// Only an exact length of 255 clears the flag; values of 254 or 256 characters leave it
		// unchanged.
		for (String value: drilldownValues) {
			if (value.length() == 255) {
				isOptimizable = false;
				break;
			}
		}
	}

	/**
	 * Builds one parenthesised AND group per row number and joins the groups with OR; entries of
	 * one row must be next to each other in the list. Entries (1, T.ID, 5), (1, T.NAME, x) for an
	 * integer and a string, then (2, T.ID, empty), give " ( ID = 5 AND NAME = 'x' ) OR (
	 * ISNULL(ID)  ) ". An empty list gives "", which createFilter turns into "1 != 1".
	 */
	private String createJoinFilterCondition(
			JoinResultsDrilldownFilter joinDrilldownFilter,
			List<VerboseSummaryData> verboseSmryDataList, boolean isExport) {

		// This local map shadows the field and is rebuilt from the join filter's record, so the
		// field set by createSource is not used here.
		Map<ProfileableField, StructuralFeature> fieldToElementMap = MappingGenUtil
				.buildProfileableFieldToDataAccessElementMap(joinDrilldownFilter
						.getProfileableRecord());

		Map<String, StructuralFeature> nameToElementMap = new HashMap<String, StructuralFeature>();

		for (ProfileableField field : joinDrilldownFilter
				.getProfileableRecord().getProfileableFields()) {
			nameToElementMap
					.put(field.getName(), fieldToElementMap.get(field));
		}

		int i = 0;

		StringBuilder filterExpr = new StringBuilder();
		long curRowNumber = -1;
		long prevRowNumber = -1;

		// The page size comes from the page_size property and defaults to 200; a non-numeric value
		// makes Integer.valueOf throw NumberFormatException.
		int pageSize = Integer.valueOf(PropertiesReader.getInstance()
				.getProperty("page_size", "200"));

		// Occurrence counts are added when each row group opens, so this is the number of source
		// rows matched so far.
		int frequency = 0;
		while (i < verboseSmryDataList.size()) {
			curRowNumber = verboseSmryDataList.get(i).getRowNumber();
			if (prevRowNumber != curRowNumber) {
				if (prevRowNumber != -1) {
					// The limit is checked before the next row's count is added, so the last row
					// included can go past it. With a page size of 200 and counts 150, 60, 10, the
					// third row starts at 210 and is cut. Without export, two rows totalling 210
					// are kept.
					if (frequency >= pageSize) {
						// exports are not limited to one page
						if (isExport) {
							filterExpr.append(" ) OR");
						} else {
							break;
						}
					} else {
						filterExpr.append(" ) OR");
					}
				}

				// occurenceCount is a long, narrowed to int here
				frequency += verboseSmryDataList.get(i).getOccurenceCount();

				filterExpr.append(" ( ");
			} else {
				filterExpr.append(" AND ");
			}

			if (verboseSmryDataList.get(i).getFieldValue() != null
					&& verboseSmryDataList.get(i).getFieldValue().length() != 0) {
				// The part after the first dot of the summary field name is looked up, so T.ID
				// becomes ID. A name with no dot throws ArrayIndexOutOfBoundsException.
				String fieldName = verboseSmryDataList.get(i).getFieldName()
						.split("\\.")[1];
				StructuralFeature element = nameToElementMap.get(fieldName);
				if (!isMappingOptimizable(element)) {
					isOptimizable = false;
				}

				// Doubles match within a relative tolerance. For value 2.5 the test is ABS(col -
				// 2.5) <= ABS(EPSILON*2.5); for value 0 only an exact 0 passes.
				if (element.getType() == Platform.doubleDT) {
					filterExpr.append("ABS(" + element.getName() + " - "
							+ verboseSmryDataList.get(i).getFieldValue() + ")");
					filterExpr.append(" <= ");
					// MappingGenUtil.EPSILON is the error offset
					filterExpr.append("ABS(" + MappingGenUtil.EPSILON + "*"
							+ verboseSmryDataList.get(i).getFieldValue() + ")");

				} else if (element.getType() == Platform.decimalDT
						|| element.getType() == Platform.integerDT
						|| element.getType() == Platform.bigIntegerDT) {
					filterExpr.append(element.getName());
					filterExpr.append(" = ");
					filterExpr.append(verboseSmryDataList.get(i).getFieldValue());
				} else {
					// Strings are compared as quoted literals after single quotes are escaped. Any
					// other type is first turned into text with TO_CHAR and compared the same way.
					if (element.getType() == Platform.stringDT) {
						filterExpr.append(element.getName());
						filterExpr.append(" = ");
						filterExpr.append("'");
						filterExpr
								.append(MappingGenUtil.escapeSingleQuote(verboseSmryDataList
										.get(i).getFieldValue()));
						filterExpr.append("'");
					} else {
						filterExpr.append("TO_CHAR(" + element.getName() + ")");
						filterExpr.append(" = ");
						filterExpr.append("'");
						filterExpr
								.append(MappingGenUtil.escapeSingleQuote(verboseSmryDataList
										.get(i).getFieldValue()));
						filterExpr.append("'");
					}
				}
			} else { // unspecified null values grp
				// An empty or null field value stands for the null group and becomes an ISNULL
				// test on that column.
				String fieldName = verboseSmryDataList.get(i).getFieldName()
						.split("\\.")[1];
				StructuralFeature element = nameToElementMap.get(fieldName);
				filterExpr.append(" ISNULL(" + element.getName() + ") ");
			}
			i++;
			prevRowNumber = curRowNumber;
		}

		if (filterExpr.length() > 0) {
			// The last open group is closed here, including after the page-limit break, so the
			// parentheses stay balanced.
			filterExpr.append(" ) ");
		}

		return filterExpr.toString();
	}

	/**
	 * Create expression transformation passing on the verbose fields,
	 * converting them to strings where needed
	 * 
	 * @param resultsDrilldownFilter
	 * @param inputGrp
	 */
	private Transformation createExpression(
			AbstractResultsDrilldownFilter resultsDrilldownFilter,
			GroupImpl inputGrp) {
		// Passes each verbose field on. A field that needs conversion gets a non-output input port
		// named with a trailing @ and a string output port under the original name. For AMOUNT
		// that is input AMOUNT@ and output AMOUNT = TO_CHAR(AMOUNT@), so later steps find every
		// field by its original name.
		ProfileableRecord record = resultsDrilldownFilter.getProfileableRecord();

		Transformation exprTx = new TransformationImpl(mapping,
				Transformation.Type.eExpression, "t_DP_Expr");
		Group exprGrp = new GroupImpl(Group.GroupType.eInputOutputGroup, null,
				exprTx);
		List<ProfileableField> fields = record.getProfileableFields();
		for (ProfileableField field : fields) {
			StructuralFeature element = fieldToElementMap.get(field);
			if (field.isVerbose()) {
				if (MappingGenUtil.needsConversion(element)) {
					((MappingImpl) mapping).createAndLink(inputGrp, exprGrp,
							element.getName(), element.getName() + "@")
							.setIsOutput(false);

					exprGrp.addPort(new PortImpl.Builder(exprGrp, element
							.getName()).setType(Platform.stringDT)
							.setIsOutput(true)
							.setPrecision(MappingGenUtil.getStringLengthForData(element))
							.setScale(0)
							.setPortExpression(
									"TO_CHAR(" + element.getName() + "@" + ")")
							.build());
				} else {
					((MappingImpl) mapping).createAndLink(inputGrp, exprGrp,
							element.getName(), element.getName());
				}
			}
		}

		mapping.addTransformation(exprTx);

		return exprTx;
	}

	/**
	 * Adds a bare output transformation named t_DP_OUT with no groups or links of its own.
	 */
	private void createOutputTx() {
		Transformation outputTx = new TransformationImpl(mapping,
				Transformation.Type.eOutputTransformation, "t_DP_OUT");
		mapping.addTransformation(outputTx);
	}

	/**
	 * Create a target transformation writing the verbose fields as strings
	 * to the given data source operation.
	 * 
	 * @param record
	 * @param dso
	 * @param inputGroup
	 */
	private void createFFTarget(ProfileableRecord record, DataSourceOperation dso,
			GroupImpl inputGroup) {
		// Adds a file target whose input ports are all strings, sized by getStringLengthForData
		// and named after the verbose fields. Each port links from the expression port of the same
		// name, which createExpression produced as a string.
		Transformation ffTx = new TransformationImpl(mapping,
				Transformation.Type.eTargetTransformation, "t_DP_OUT");
		Group ffGroup = new GroupImpl(Group.GroupType.eInputGroup, null, ffTx);

		// The target data source operation is handed over as a transformation property; this
		// method reads nothing else from it.
		ffTx.setProperty("DATA_SOURCE_OPERATION", dso);

		List<ProfileableField> fields = record.getProfileableFields();

		for (ProfileableField field : fields) {
			if (field.isVerbose()) {
				StructuralFeature element = fieldToElementMap.get(field);
				String exprFieldName = element.getName();
				Port ffPort = ffGroup.addPort(new PortImpl.Builder(ffGroup,
						exprFieldName)
						.setType(Platform.stringDT)
						.setIsOutput(false)
						.setIsInput(true)
						.setPrecision(
								MappingGenUtil
										.getStringLengthForData(element))
						.setScale(0).build());

				((MappingImpl) mapping).linkColumn(
						inputGroup.getPort(exprFieldName), ffPort);
			}
		}

		mapping.addTransformation(ffTx);
	}

	/**
	 * Check whether we can use this datatype for mapping optimization
	 * 
	 * @param element
	 */
	private static boolean isMappingOptimizable(StructuralFeature element) {
		com.valmeto.metadata.common.typesystem.DataType type = (DataType) element
				.getType();
		if (type == Platform.binaryDT || type == Platform.textDT
				|| type == Platform.anyDT) {
			return false;
		}

		return true;

	}

	/**
	 * Counts fields that are profileable, verbose or both. A record with three profileable fields
	 * and one verbose, non-profileable field gives 4.
	 */
	private int getProcessedColumns(
			AbstractResultsDrilldownFilter verboseFilter) {
		int processedColumns = 0;
		for (ProfileableField field : verboseFilter.getProfileableRecord()
				.getProfileableFields()) {
			if (!field.isProfileable() && !field.isVerbose()) {
				continue;
			}
			processedColumns++;
		}

		return processedColumns;
	}

	/**
	 * Uses the first record field named in the drilldown as the mapplet's input. With domain info,
	 * the chain ends in one combine expression that returns the source ports plus IS_DOMAIN from
	 * the membership rule's chain. Without domain info it returns null, and createFilter keeps the
	 * source group.
	 */
	private Transformation createSemanticMapplet(
			AbstractResultsDrilldownFilter resultsDrilldownFilter, Group srcGrp,
			List<String> drilldownColumnNames) {

		Transformation returnTx = null;
		StructuralFeature element = null;

		for (ProfileableField field : resultsDrilldownFilter
				.getProfileableRecord().getProfileableFields()) {
			if (drilldownColumnNames.contains(field.getName())) {
				element = fieldToElementMap.get(field);
				break;
			}
		}

		DomainDiscoveryResultsFilterInfo ddResultsInfo = resultsDrilldownFilter
				.getDomaindResultsFilterInfo();
		com.valmeto.metadata.common.mapping.Mapping domainMapping = null;
		if (ddResultsInfo != null) {
			domainMapping = ddResultsInfo.getSelectedDataDomain()
					.getDataDomainMembershipDefn().getDataMembershipRule();

			List<Transformation> mapplets = new ArrayList<Transformation>();
			int index = 1;
			if (domainMapping != null) {
				Transformation mappletTx = createMapplet(domainMapping, srcGrp,
						element, index);
				mapplets.add(mappletTx);
				index++;
			}

			// When the domain has no membership rule, the list is empty and the combine expression
			// carries only the source ports, with no IS_DOMAIN.
			returnTx = createCombineExpr(mapplets, (GroupImpl) srcGrp);
		}

		return returnTx;
	}

	/**
	 * Chains three transformations. The first is an expression that makes the field a string port
	 * named with a _CHAR suffix. The second is the rule mapplet, whose output and input groups are
	 * copied from its single interfaces, with the _CHAR port feeding its first input port. The
	 * last is an expression that takes the mapplet's first output port under the name IS_DOMAIN.
	 * The mapplet needs at least one input field, one output field and one output group name, or
	 * get(0) throws.
	 */
	private Transformation createMapplet(
			com.valmeto.metadata.common.mapping.Mapping mapplet,
			Group srcGroup, StructuralFeature element, int index) {
		// create expr for char
		Transformation exprCharTx = new TransformationImpl(mapping,
				Transformation.Type.eExpression, "t_DP_EXPRESSION_TOCHAR");
		Group exprGroupChar = new GroupImpl(Group.GroupType.eInputOutputGroup,
				null, exprCharTx);
		Port inpPort = exprGroupChar.addPort(new PortImpl.Builder(
				exprGroupChar, element.getName()).setIsOutput(false)
				.setIsInput(true)
				.setType((com.valmeto.metadata.common.typesystem.DataType) element.getType())
				.setPrecision(element.getPrecision())
				.setScale(element.getScale()).build());
		((MappingImpl) mapping).linkColumn(
				((GroupImpl) srcGroup).getPort(element.getName()), inpPort);

		String fieldExpr = element.getName();
		// Fields that need conversion get a TO_CHAR expression and a string length from
		// getStringLengthForData. The others pass through as is, keeping the field's own
		// precision.
		if (MappingGenUtil.needsConversion(element)) {
			fieldExpr = "TO_CHAR(" + element.getName() + ")";
			exprGroupChar.addPort(new PortImpl.Builder(exprGroupChar, element
					.getName() + "_CHAR").setIsInput(false).setIsOutput(true)
					.setType(Platform.stringDT)
					.setPrecision(MappingGenUtil.getStringLengthForData(element))
					.setScale(0).setPortExpression(fieldExpr).build());
		} else {
			exprGroupChar.addPort(new PortImpl.Builder(exprGroupChar, element
					.getName() + "_CHAR").setIsInput(false).setIsOutput(true)
					.setType(Platform.stringDT)
					.setPrecision(element.getPrecision()).setScale(0)
					.setPortExpression(fieldExpr).build());
		}

		mapping.addTransformation(exprCharTx);

		// insert the mapplet itself
		Transformation mappletTx = new TransformationImpl(mapping,
				Transformation.Type.eMapplet, "t_DP_RULE_MAPPLET_");
		mappletTx.setProperty("MAPPLET", mapplet);

		List<String> outputGroupNames = MappingGenUtil
				.getMappletOutTxGroups(mapplet);
		Group mappletOutGrp = new GroupImpl(Group.GroupType.eOutputGroup,
				outputGroupNames.get(0), mappletTx);

		for (MappletOutputField field : getMappletOutputs(mapplet)) {
			mappletOutGrp.addPort(new PortImpl.Builder(mappletOutGrp, field
					.getName())
					.setIsOutput(true)
					.setIsInput(false)
					.setType(
							(com.valmeto.metadata.common.typesystem.DataType) field
									.getType()).setPrecision(field.getPrecision())
					.setScale(field.getScale()).build());
		}

		// force the creation of one input group for all input columns
		String inputGroupName = MappingGenUtil
				.getMappletInputTxGroupName(mapplet);
		Group mappletInGrp = new GroupImpl(Group.GroupType.eInputGroup,
				inputGroupName, mappletTx);

		// add each mapplet input field as a port of the input group
		for (MappletInputField field : getMappletInputs(mapplet)) {
			mappletInGrp
					.addPort(new PortImpl.Builder(mappletInGrp, field.getName())
							.setIsOutput(false)
							.setIsInput(true)
							.setType(
									(com.valmeto.metadata.common.typesystem.DataType) field
											.getType())
							.setPrecision(field.getPrecision())
							.setScale(field.getScale()).build());
		}
		
		((MappingImpl) mapping).createAndLink(exprGroupChar,mappletInGrp,element.getName() + "_CHAR",mappletInGrp.getAllPorts().get(0).getName());

		mapping.addTransformation(mappletTx);

		// create final expression and add to input
		Transformation exprTx = new TransformationImpl(mapping,
				Transformation.Type.eExpression, "t_DP_EXPRESSION");
		Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup,
				null, exprTx);

		((MappingImpl) mapping).createAndLink(mappletOutGrp, exprGroup,
				mappletOutGrp.getAllPorts().get(0).getName(), IS_DOMAIN);

		mapping.addTransformation(exprTx);

		return exprTx;
	}

	/**
	 * Returns the output fields of the first mapplet output transformation that has exactly one
	 * interface, or an empty list when there is none, which leaves the mapplet's output group
	 * without ports.
	 */
	private static List<MappletOutputField> getMappletOutputs(
			com.valmeto.metadata.common.mapping.Mapping mapping) {
		for (AbstractTransformation nextTx : mapping
				.getTransformations()) {
			if (nextTx instanceof MappletOutputTx) {
				MappletOutputTx outputTx = (MappletOutputTx) nextTx;
				if (outputTx.getOutputInterfaces().size() == 1) {
					return ((MappletOutputInterface) outputTx.getOutputInterfaces().get(0))
							.getOutputFields();
				}
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Uses the same rule for input transformations. An empty result leaves the input group without
	 * ports, and the get(0) in createMapplet then throws.
	 */
	private static List<MappletInputField> getMappletInputs(
			com.valmeto.metadata.common.mapping.Mapping mapping) {
		for (AbstractTransformation nextTx : mapping
				.getTransformations()) {
			if (nextTx instanceof MappletInputTx) {
				MappletInputTx inputTx = (MappletInputTx) nextTx;
				if (inputTx.getInputInterfaces().size() == 1) {
					return ((MappletInputInterface) inputTx.getInputInterfaces().get(0)).getInputFields();
				}
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Links every source port into one input-output group, then adds IS_DOMAIN from group 0 of
	 * each rule expression. createFilter reads both the field ports and IS_DOMAIN from this single
	 * group.
	 */
	private Transformation createCombineExpr(List<Transformation> rules,
			GroupImpl srcGroup) {

		Transformation exprTx = new TransformationImpl(mapping,
				Transformation.Type.eExpression, "t_DP_EXPRESSION");
		Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup,
				null, exprTx);

		mapping.link(srcGroup, exprGroup);

		// link the IS_DOMAIN port of each rule expression
		int index = 1;
		for (Transformation mappletTx : rules) {
			GroupImpl mappletGroup = (GroupImpl) mappletTx.getGroups().get(0);
			((MappingImpl) mapping).createAndLink(mappletGroup, exprGroup,
					IS_DOMAIN, IS_DOMAIN);
			index++;
		}

		mapping.addTransformation(exprTx);

		return exprTx;
	}

	/**
	 * Returns "" when there is no domain info, and createFilter then uses the always-false
	 * condition. Besides VALID, INVALID gives "(IS_DOMAIN <> TRUE )" and NULL gives
	 * "(ISNULL(IS_DOMAIN))".
	 */
	private String getSemanticFilter(
			AbstractResultsDrilldownFilter resultsDrilldownFilter) {
		if (resultsDrilldownFilter.getDomaindResultsFilterInfo() == null) {
			return "";
		}
		StringBuffer rulebuf = new StringBuffer();
		rulebuf.append("(");
		String filterCond = " = TRUE";
		// A non-empty result is wrapped in parentheses, e.g. "(IS_DOMAIN = TRUE)" for VALID.
		switch (resultsDrilldownFilter.getDomaindResultsFilterInfo().getFilterType()) {
		case VALID:
			filterCond = IS_DOMAIN + " = TRUE";
			break;
		case INVALID:
			filterCond = IS_DOMAIN + " <> TRUE ";
			break;
		case NULL:
			filterCond = "ISNULL(" + IS_DOMAIN + ")";
			break;
		default:
			break;
		}

		rulebuf.append(filterCond);
		rulebuf.append(")");
		return rulebuf.toString();
	}

	
}
