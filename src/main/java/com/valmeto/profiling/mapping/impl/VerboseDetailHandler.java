/*
 * Adds to a profiling mapping the chain that writes verbose field values, one row each, into the
 * verbose field detail result table. When no expression transformation is supplied, it first
 * builds source → dimension update → expression itself. In every case it then appends a row-number
 * counter to the expression, pivots the verbose columns into rows keyed by source id, row number
 * and column key, and links the pivoter output to the target. createDimupdate replaces the group's
 * rule set builder, so later index lookups in createExpression and createPivoter use the rebuilt
 * builder. The database type is read once and decides Oracle empty-string handling.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.platform.edit.core.PlatformDataType;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.grouping.ColumnFunctionGroup;
import com.valmeto.profiling.mapping.grouping.FunctionGroup;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;
import com.valmeto.profiling.mapping.metadata.impl.GroupImpl;
import com.valmeto.profiling.mapping.metadata.impl.MappingImpl;
import com.valmeto.profiling.mapping.metadata.impl.PortImpl;
import com.valmeto.profiling.mapping.metadata.impl.TransformationImpl;
import com.valmeto.profiling.mapping.source.SourceCreatorSingleton;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;
import com.valmeto.profiling.mapping.utils.ProfileDOMRuleSetBuilder;
import com.valmeto.profiling.mapping.utils.SequenceGenerator;
import com.valmeto.profiling.mapping.utils.TargetUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the verbose detail part of a profiling mapping: source, dimension
 * update, expression, pivoter and the verbose field detail result target.
 */
public final class VerboseDetailHandler {
	private final MappingImpl mapping;

	private final FunctionGroup functionGroup;
	/**
	 * Derived from the target connection at construction, and compared with "Oracle" in
	 * createExpression and createPivoter.
	 */
	private String dbType;

	private VerboseDetailHandler(MappingImpl mapping, final FunctionGroup functionGroup) {
		this.mapping = mapping;
		this.functionGroup = functionGroup;
		this.dbType = ProfileCommonUtility.getDbType(functionGroup.getTargetConnectInfo());
	}

	public static VerboseDetailHandler newInstance(MappingImpl mapping, final FunctionGroup funcGrp) {
		return new VerboseDetailHandler(mapping, funcGrp);
	}

	/**
	 * Runs the single-expression variant for each entry in order. Each call adds its own pivoter
	 * and target, so n expressions give n verbose chains, and an empty list adds nothing.
	 */
	public void generateColumnFunctionVerboseMapping(List<Transformation> exprTxList, Map<ProfileableField, StructuralFeature> fieldToElementMap) {
		for (Transformation exprTx : exprTxList) {
			generateColumnFunctionVerboseMapping(exprTx, fieldToElementMap);
		}
	}

	public void generateColumnFunctionVerboseMapping(Transformation exprTx, Map<ProfileableField, StructuralFeature> fieldToElementMap) {
		// A null expression means no upstream chain exists yet. The record is taken from the first
		// column, so the group must be a ColumnFunctionGroup holding at least one column.
		if (exprTx == null) {
			ProfileableRecord record = ((ColumnFunctionGroup) functionGroup).getColumns().get(0).getProfileableRecord();
			// When the caller passes no map, it is built from the record, and the same map is then
			// shared by every step below.
			if (fieldToElementMap == null) {
				fieldToElementMap = MappingGenUtil.buildProfileableFieldToDataAccessElementMap(record);
			}

			Transformation srcTx = createSource(record, fieldToElementMap);
			Transformation dimensionTx = createDimupdate(srcTx, fieldToElementMap);
			exprTx = createExpression(dimensionTx, fieldToElementMap);
			// Only the self-built chain makes the mapping asynchronous and weights it by column
			// count; a group of 5 columns gives weight 5. A supplied expression leaves both
			// settings unchanged.
			mapping.setSynchronous(false);
			mapping.setWeight(((ColumnFunctionGroup) functionGroup).getColumns().size());
		}
		GroupImpl exprGroup = (GroupImpl) exprTx.getGroups().get(0);

		// This variable port adds one per row, and RowNumber@@@ exposes its value. createPivoter
		// links RowNumber@@@ by name, so these ports must exist before it runs.
		exprGroup.addPort(new PortImpl.Builder(exprGroup, "RowNumber@@@_Var").setIsInput(false).setIsVariable(true).setIsOutput(false)
				.setType(Platform.integerDT).setPrecision(10).setScale(0).setPortExpression("RowNumber@@@_Var + 1").build());

		exprGroup.addPort(new PortImpl.Builder(exprGroup, "RowNumber@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT)
				.setPrecision(10).setScale(0).setPortExpression("RowNumber@@@_Var").build());

		Transformation pivoterTx = createPivoter(exprTx, fieldToElementMap);
		createVerboseFieldDtlResTarget(pivoterTx, functionGroup.getTargetConnectInfo());
	}

	/**
	 * Follows the same steps as the column variant, but takes the record from the profile task's
	 * first profileable record and leaves the mapping weight unchanged.
	 */
	public void generateFunctionVerboseMapping(Transformation exprTx, Map<ProfileableField, StructuralFeature> fieldToElementMap) {

		if (exprTx == null) {
			ProfileableRecord record = (ProfileableRecord) functionGroup.getProfileTask().getProfileableRecords().get(0);
			if (fieldToElementMap == null) {
				fieldToElementMap = MappingGenUtil.buildProfileableFieldToDataAccessElementMap(record);
			}

			Transformation srcTx = createSource(record, fieldToElementMap);
			Transformation dimensionTx = createDimupdate(srcTx, fieldToElementMap);
			exprTx = createExpression(dimensionTx, fieldToElementMap);
			mapping.setSynchronous(false);
		}
		GroupImpl exprGroup = (GroupImpl) exprTx.getGroups().get(0);

		exprGroup.addPort(new PortImpl.Builder(exprGroup, "RowNumber@@@_Var").setIsInput(false).setIsVariable(true).setIsOutput(false)
				.setType(Platform.integerDT).setPrecision(10).setScale(0).setPortExpression("RowNumber@@@_Var + 1").build());

		exprGroup.addPort(new PortImpl.Builder(exprGroup, "RowNumber@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT)
				.setPrecision(10).setScale(0).setPortExpression("RowNumber@@@_Var").build());

		Transformation pivoterTx = createPivoter(exprTx, fieldToElementMap);
		createVerboseFieldDtlResTarget(pivoterTx, functionGroup.getTargetConnectInfo());
	}

	private Transformation createSource(final ProfileableRecord record, Map<ProfileableField, StructuralFeature> fieldToElementMap) {
		// The source is asked to apply filters only when the record has at least one source
		// filter.
		boolean isSrcFilterApplicable = record.getSourceFilters().size() > 0;
		return SourceCreatorSingleton.getInstance().getSourceCreator().createSource(record, fieldToElementMap, mapping, isSrcFilterApplicable);
	}

	private Transformation createDimupdate(Transformation srcTx, Map<ProfileableField, StructuralFeature> fieldToElementMap) {
		// create the transformation
		Transformation dimupdateTx = new TransformationImpl(mapping, Transformation.Type.eCustomTransformation, "t_DP_DIMUPDATE");
		dimupdateTx.setProperty("MODULE_NAME@@@", "idpdimupdate");
		dimupdateTx.setProperty("FUNCTION_NAME@@@", "dimupdate");

		// create the input and output groups
		Group dimupdateInputGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", dimupdateTx);
		Group dimupdateOutputGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", dimupdateTx);

		// link the source to dimension update
		GroupImpl srcGroup = (GroupImpl) srcTx.getGroups().get(0);
		// The source's first group feeds the dimension update's input group.
		mapping.link(srcGroup, dimupdateInputGroup);

		// create a new rule set builder in this function group so that records
		// and columns will
		// be mapped correctly
		ProfileDOMRuleSetBuilder ruleSet = new ProfileDOMRuleSetBuilder(functionGroup.getRuleSetBuilder().getRepositoryName(), functionGroup.getRuleSetBuilder()
				.getParentIdentifier());
		ruleSet.setOriginatorName(functionGroup.getRuleSetBuilder().getOriginatorName());
		ruleSet.createRuleSet(functionGroup.getProfileTask());
		functionGroup.setRuleSetBuilder(ruleSet);

		// add the output ports
		int recordIndex = -1;
		for (ProfileableField field : ((ColumnFunctionGroup) functionGroup).getColumns()) {

			if (!field.isVerbose()) {
				continue;
			}

			// The integer source id port is added once, before the first verbose field, using that
			// field's record index. Non-verbose fields add no ports, so if no field is verbose the
			// output group stays empty.
			if (recordIndex == -1) {
				recordIndex = functionGroup.getRuleSetBuilder().getRecordIndex(field.getProfileableRecord());
				dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, SequenceGenerator.createSourceIdPort(recordIndex)).setIsInput(false)
						.setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
			}
			assert (recordIndex >= 0);
			// The map must hold an element for every verbose column, or the calls below fail.
			StructuralFeature element = fieldToElementMap.get(field);
			// Each verbose field yields two output ports: its value, named and typed after its
			// element, and an integer column key port built from createColKeyPort(recordIndex,
			// columnIndex).
			dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, element.getName()).setIsInput(false).setIsOutput(true)
					.setType((DataType) element.getType()).setPrecision(element.getPrecision()).setScale(element.getScale()).build());

			int columnIndex = functionGroup.getRuleSetBuilder().getColumnIndex(field);
			dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, SequenceGenerator.createColKeyPort(recordIndex, columnIndex)).setIsInput(false)
					.setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
		}

		// add various properties on the dimension update
		MappingGenUtil.addDimensionUpdateProperties(dimupdateTx, functionGroup.getTargetConnectInfo(), functionGroup, 2);
		// The transformation is added only after all its ports and properties are set.
		mapping.addTransformation(dimupdateTx);

		return dimupdateTx;
	}

	private Transformation createExpression(Transformation dimensionTx, Map<ProfileableField, StructuralFeature> fieldToElementMap) {

		Transformation exprTx = new TransformationImpl(mapping, Transformation.Type.eExpression, "t_DP_EXPRESSION");
		// The expression has a single input/output group, which is why later code reads it at
		// index 0.
		Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, exprTx);

		// link the output group of dimension update to input group of expression
		GroupImpl ouputGrp = (GroupImpl) dimensionTx.getGroups().get(1);
		mapping.link(ouputGrp, exprGroup);

		for (ProfileableField field : ((ColumnFunctionGroup) functionGroup).getColumns()) {
			if (!field.isVerbose()) {
				continue;
			}
			int columnIndex = functionGroup.getRuleSetBuilder().getColumnIndex(field);
			String fieldName = fieldToElementMap.get(field).getName();

			// Both branches emit a 255-character string port named ColumnValue@@@_<columnIndex>;
			// column index 4, for example, gives ColumnValue@@@_4 holding TO_CHAR of the field.
			if (MappingGenUtil.needsConversion(fieldToElementMap.get(field))) {
				exprGroup.addPort(new PortImpl.Builder(exprGroup, "ColumnValue@@@_" + columnIndex).setIsInput(false).setIsOutput(true)
						.setType(Platform.stringDT).setPrecision(255).setScale(0).setPortExpression("TO_CHAR( " + fieldName + ")").build());
			} else {
				exprGroup.addPort(new PortImpl.Builder(exprGroup, "ColumnValue@@@_" + columnIndex).setIsInput(false).setIsOutput(true)
						.setType(Platform.stringDT).setPrecision(255).setScale(0).setPortExpression("TO_CHAR(" + fieldName + ")").build());
				// For string columns on Oracle, an extra
				// ON_CONDITION_EMPTY_STRING_@@@<columnIndex> port carries the expression from
				// getEmptyStringPortExpr. createPivoter reads that port ahead of the plain
				// ColumnValue port.
				PlatformDataType platformDataType = PlatformDataType.getByName(fieldToElementMap.get(field).getType().getName());
				if (("Oracle".equals(dbType)) && platformDataType.equals(PlatformDataType.stringDT)) {
					StringBuilder EmptyString = new StringBuilder();
					EmptyString.append(MappingGenUtil.getEmptyStringPortExpr(fieldName));
					exprGroup.addPort(new PortImpl.Builder(exprGroup, "ON_CONDITION_EMPTY_STRING_@@@" + columnIndex).setIsInput(false).setIsOutput(true)
							.setType(Platform.stringDT).setPrecision(255).setScale(0).setPortExpression(EmptyString.toString()).build());

				}
			}
		}

		mapping.addTransformation(exprTx);
		return exprTx;
	}

	private Transformation createPivoter(Transformation exprTx, Map<ProfileableField, StructuralFeature> fieldToElementMap) {
		// This is the mapping that owns the expression, which shadows the field of the same name.
		MappingImpl mapping = (MappingImpl) exprTx.getParent();
		Transformation pivoterTx = new TransformationImpl(mapping, Transformation.Type.eCustomTransformation, "t_DP_PVT_VERBOSE");
		pivoterTx.setProperty("MODULE_NAME@@@", "pmdppivoter");
		pivoterTx.setProperty("FUNCTION_NAME@@@", "dppivoter");

		GroupImpl pivoterInGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", pivoterTx);
		GroupImpl pivoterOutGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", pivoterTx);

		List<ProfileableField> fields = null;
		// Column groups keep their own column order. Other groups take their fields from the map's
		// key set, so the order follows the map.
		if (functionGroup instanceof ColumnFunctionGroup) {
			fields = ((ColumnFunctionGroup) functionGroup).getColumns();
		} else {
			fields = new ArrayList<ProfileableField>(fieldToElementMap.size());
			fields.addAll(fieldToElementMap.keySet());
		}

		GroupImpl exprGroup = (GroupImpl) exprTx.getGroups().get(0);
		// A snapshot of the expression's port names, taken after the RowNumber ports were added,
		// used to skip fields whose element has no port there.
		List<String> exprPortNames = new ArrayList<String>(exprGroup.getAllPorts().size());

		for (Port port : exprGroup.getAllPorts()) {
			exprPortNames.add(port.getName());
		}

		int sourceIndex = -1;
		// The row number is linked once, before any field, as RowNumber@@@_in1.
		mapping.createAndLink(exprGroup, pivoterInGroup, "RowNumber@@@", "RowNumber@@@_in1");

		int index = 1;
		for (ProfileableField field : fields) {

			// Only verbose fields whose element name is among the expression ports get inputs.
			// index counts only those, so suffixes run _in1, _in2, … without gaps.
			if (!exprPortNames.contains(fieldToElementMap.get(field).getName()) || !field.isVerbose()) {
				continue;
			}

			// The source id is linked once, from the first included field's record, so it always
			// gets the suffix _in1.
			if (sourceIndex == -1) {
				sourceIndex = functionGroup.getRuleSetBuilder().getRecordIndex(field.getProfileableRecord());
				assert (sourceIndex >= 0);
				String sourceId = SequenceGenerator.createSourceIdPort(sourceIndex);
				mapping.createAndLink(exprGroup, pivoterInGroup, sourceId, "SourceId@@@_in" + index);
			}

			assert (sourceIndex >= 0);
			int columnIndex = functionGroup.getRuleSetBuilder().getColumnIndex(field);
			assert (columnIndex >= 0);
			String columnKey = SequenceGenerator.createColKeyPort(sourceIndex, columnIndex);

			mapping.createAndLink(exprGroup, pivoterInGroup, columnKey, "ColumnKey@@@_in" + index);
			String columnName = fieldToElementMap.get(field).getName();

			Port colVal = pivoterInGroup.addPort(new PortImpl.Builder(pivoterInGroup, "ColumnValue@@@_1_in" + index).setIsInput(true)
					.setType(Platform.stringDT).setPrecision(255).setScale(0).build());

			// The value input is linked from the first port found in this order: name plus "@"
			// when conversion is needed, then the Oracle empty-string port, then
			// ColumnValue@@@_<columnIndex>, then the raw field port.
			if (MappingGenUtil.needsConversion(fieldToElementMap.get(field)) && exprGroup.getPortMap().get(columnName + "@") != null) {
				mapping.linkColumn(exprGroup.getPortMap().get(columnName + "@"), colVal);
			} else if (("Oracle".equals(dbType)) && exprGroup.getPortMap().get("ON_CONDITION_EMPTY_STRING_@@@" + columnIndex) != null) {
				mapping.linkColumn(exprGroup.getPortMap().get("ON_CONDITION_EMPTY_STRING_@@@" + columnIndex), colVal);
			} else if (exprGroup.getPortMap().get("ColumnValue@@@_" + columnIndex) != null) {
				mapping.linkColumn(exprGroup.getPortMap().get("ColumnValue@@@_" + columnIndex), colVal);
			} else {
				mapping.linkColumn(exprGroup.getPortMap().get(columnName), colVal);
			}
			index++;

		}

		// These four output names are the ones createVerboseFieldDtlResTarget links by name, so
		// they must match.
		pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "SourceId@@@").setIsInput(false).setIsOutput(true)
				.setType(Platform.integerDT).setPrecision(10).setScale(0).build());
		pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "RowNumber@@@").setIsInput(false).setIsOutput(true)
				.setType(Platform.integerDT).setPrecision(10).setScale(0).build());
		pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "ColumnKey@@@").setIsInput(false).setIsOutput(true)
				.setType(Platform.integerDT).setPrecision(10).setScale(0).build());
		pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "ColumnValue@@@_1").setIsInput(false).setIsOutput(true)
				.setType(Platform.stringDT).setPrecision(255).setScale(0).build());
		pivoterTx.getPropertyMap().put("PARTITION_POINT_ENABLED@@@", "true");

		mapping.addTransformation(pivoterTx);
		return pivoterTx;
	}

	private void createVerboseFieldDtlResTarget(Transformation pivoterTx, ConnectInfo tgtConnectInfo) {
		MappingImpl mapping = (MappingImpl) pivoterTx.getParent();
		// The target table definition comes from TargetUtil, and the transformation gets it
		// together with the target connect info as properties.
		Table table = TargetUtil.getInstance().createVerboseFieldDtlResTarget();

		Transformation targetTx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation, "t_DP_IDP_VERBOSE_FIELD_DTL_RES");
		Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, targetTx);

		targetTx.setProperty("TARGET_TABLE", table);
		targetTx.setProperty("TARGET_CONNECT_INFO", tgtConnectInfo);

		// Index 1 is the pivoter's output group, because its input group is created first.
		GroupImpl pivoterGrp = (GroupImpl) pivoterTx.getGroups().get(1);
		// Each pivoter output maps to one column of the result table: source id, row number, field
		// key and field value.
		mapping.createAndLink(pivoterGrp, targetGroup, "SourceId@@@", "SOURCE_ID");
		mapping.createAndLink(pivoterGrp, targetGroup, "RowNumber@@@", "DP_ROW_NUMBER");
		mapping.createAndLink(pivoterGrp, targetGroup, "ColumnKey@@@", "FIELD_KEY");
		mapping.createAndLink(pivoterGrp, targetGroup, "ColumnValue@@@_1", "FIELD_VALUE");

		mapping.addTransformation(targetTx);
	}
}
