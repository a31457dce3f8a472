/*
 * Builds a synchronous profiling mapping that compares two records, or one record with itself, on
 * paired join fields, for each enabled virtual function of type IFN_OUTERJOIN.
 * populateFunctionMappingMetadata first pairs the fields of the two records by position into join
 * conditions. generateMapping then builds, for each function, a source, dimupdate and expression
 * chain per record, which is shared across functions. A value-frequency transformation is added
 * per side, then a joiner, then an aggregator that computes unmatched, null and joined row counts
 * and percentages, and then the summary outputs. Per-function state in the master and detail field
 * lists, conversionList and the inherited condition lists is cleared at the start of each function
 * and read by the later steps, so the steps must run in the order generateMapping calls them.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.profile.InterSourceStructuralInferenceTuning;
import com.valmeto.metadata.profile.InterSourceTuningTrimValue;
import com.valmeto.metadata.profile.ProfileTuning;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.VirtualFunctionDefinition;
import com.valmeto.metadata.profile.VirtualProfileableRecord;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.platform.edit.core.PlatformDataType;
import com.valmeto.profiling.mapping.MappingColumnHint;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.VirtualRecordSummary;
import com.valmeto.profiling.mapping.grouping.VirtualFunctionGroup;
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
import com.valmeto.profiling.mapping.utils.SequenceGenerator;
import com.valmeto.profiling.mapping.utils.VirtualProfileRuleSetBuilder;
import com.valmeto.profiling.mapping.utils.VirtualProfileUtil;
import com.valmeto.profiling.services.util.ProfilingLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Join analysis over virtual records. It relies on inherited state (mapping, mappingHints,
 * InterSrctuning, isCaseExpressNeeded, masterCondition, detailCondition, compatibilityMap) and
 * fills it in during generateMapping, so one instance holds the state of the mapping it is
 * currently building.
 */
public class VirtualJoinAnalysisFunctionHandler extends AbstractJoinAnalysisFunctionHandler {

	/**
	 * Set by each generateMapping call. It supplies the rule-set builder, the target connection,
	 * the profile task and the virtual functions.
	 */
	private VirtualFunctionGroup functionGroup;

	/**
	 * Rebuilt on every call by populateFunctionMappingMetadata. It holds one join context per
	 * IFN_OUTERJOIN function, plus the tunings and the target connection.
	 */
	private VirtualFunctionMappingMetadata functionMappingMetadata;

	/**
	 * Distinct master-side join fields of the function being built, in order of first appearance.
	 * addPivoterInputPorts and addExprOutputPorts read this list.
	 */
	private final List<VirtualRecordSummary.FieldSummary> masterFields = new ArrayList<VirtualRecordSummary.FieldSummary>();

	/**
	 * Distinct detail-side join fields of the function being built, kept in the same way as
	 * masterFields.
	 */
	private final List<VirtualRecordSummary.FieldSummary> detailFields = new ArrayList<VirtualRecordSummary.FieldSummary>();

	/**
	 * Maps both fields of a join pair to "string" or "number" when getConversion finds that the
	 * pair needs one. addPort treats a missing entry as the cue to use date formatting for
	 * date-inferred fields.
	 */
	private HashMap<VirtualRecordSummary.FieldSummary, String> conversionList = new HashMap<VirtualRecordSummary.FieldSummary, String>();

	/**
	 * Debug output names each join condition field as generateMapping sorts it to a side.
	 */
	private static ProfilingLogger log = ProfilingLogger.getLogger(JoinAnalysisFunctionHandler.class);

	public Mapping generateMapping(VirtualFunctionGroup fg,
			String mappingName,
			List<MappingTableHint> mappingHints){

		// The mapping must exist before populateFunctionMappingMetadata runs, because that method
		// sets this mapping's weight.
		mapping = new MappingImpl(mappingName);
		mapping.setSynchronous(true);
		functionGroup = fg;
		this.mappingHints = mappingHints;
		// Fills the join analysis list with one context per enabled IFN_OUTERJOIN function, each
		// holding positional [master, detail] field pairs.
		populateFunctionMappingMetadata();

		// Shared by every function in this call, so a record used by several join functions gets
		// one source/dimupdate/expression chain. The linked map keeps creation order.
		Map<Transformation,VirtualRecordSummary> exprToRecordMap = new LinkedHashMap<Transformation, VirtualRecordSummary>();

		// Only the first InterSourceStructuralInferenceTuning found is kept; any later ones are
		// ignored.
		for(ProfileTuning profileTuning:functionMappingMetadata.getProfileTunings()) {
			if(profileTuning instanceof InterSourceStructuralInferenceTuning) {
				InterSrctuning = (InterSourceStructuralInferenceTuning)profileTuning;
				break;
			}
		}
		// Case expressions are switched on when comparison ignores case or values are trimmed. For
		// example, a case-sensitive tuning with trim NONE leaves the flag alone, while either
		// change sets it. This method never resets the flag.
		if(InterSrctuning!=null && 
				(!InterSrctuning.isComparisonCaseSensitive() ||
						InterSrctuning.getTrimValue()!=InterSourceTuningTrimValue.NONE)){
			isCaseExpressNeeded = true;
		}
		VirtualProfileRuleSetBuilder virtualRuleSetBuilder = 
			functionGroup.getVirtualProfileRuleSetBuilder();

		for(VirtualMultiRecordFunctionContext fnCtxt : 
			functionMappingMetadata.getJoinAnalysisList()) {

			if(fnCtxt.getVirtualFunctionDefinition().getFunctionType().equals("IFN_OUTERJOIN")){
				VirtualFunctionDefinition refIntegFunc = fnCtxt.getVirtualFunctionDefinition();

				List<VirtualRecordSummary> records = 
					virtualRuleSetBuilder.getVirtualRecordSummaries(refIntegFunc.getVirtualProfileableRecords());
				List<VirtualRecordSummary> recordList = new ArrayList<VirtualRecordSummary>(records);
				// A function over a single record is a self-join, so the same summary is placed on
				// both sides: index 0 is the master side and index 1 the detail side.
				if(records.size() == 1){
					recordList.add(records.get(0));
				}

				assert recordList.size() == 2;

				// These lists are per-function state for createValueFrequencyTx, createAggregate,
				// addPivoterInputPorts and addExprOutputPorts. Clearing them here stops the
				// previous function's fields and conditions from leaking into this one.
				masterFields.clear();
				detailFields.clear();
				masterCondition.clear();
				detailCondition.clear();
				conversionList.clear();

				for (VirtualMultiRecordFunctionContext.VirtualCondition cond : 
					fnCtxt.getJoinConditions()){

					// Each condition list is built as a [master, detail] pair, so even positions
					// go to the master side and odd positions to the detail side. The contains
					// checks drop a field that several conditions reuse, so each side lists each
					// field once.
					for(int i = 0; i < cond.getConditionFieldSummaries().size(); i++) {
						log.debug("Join Condition = "+cond.getConditionFieldSummaries().get(i).getName());
						if(i%2 == 0 && !masterFields.contains(cond.getConditionFieldSummaries().get(i))){
							masterFields.add(cond.getConditionFieldSummaries().get(i));
						}
						else if(i%2 != 0 && !detailFields.contains(cond.getConditionFieldSummaries().get(i))){
							detailFields.add(cond.getConditionFieldSummaries().get(i));
						}
					}

					// Conversions are worked out only when an inter-source tuning is present. The
					// result is stored under both fields of the pair so addPort can find it from
					// either side.
					if(InterSrctuning!=null){
						String conversion = getConversion(cond.getConditionFieldSummaries());
						if(conversion!=null){
							conversionList.put(cond.getConditionFieldSummaries().get(0), conversion);
							conversionList.put(cond.getConditionFieldSummaries().get(1), conversion);
						}
					}
				}

				// The joiner is created first because createValueFrequencyTx writes its LEFT_JOINS
				// or RIGHT_JOINS list into the joiner's property map.
				Transformation joinerTx = createJoiner();
				List<Transformation> exprTransformations =
					createInitialPipeLine(exprToRecordMap, recordList);

				// Expression transformations come back in recordList order, so even positions are
				// the master side and odd positions the detail side. Each one gets its own
				// value-frequency transformation, whose ports are then added to the joiner.
				int index = 0;
				for (Transformation exprTx : exprTransformations){
					if(index % 2 == 0) {
						Transformation valueFreqTx = createValueFrequencyTx(exprTx, joinerTx, fnCtxt,true);
						addJoinerPorts(valueFreqTx, joinerTx, fnCtxt,true);
					}
					else {
						Transformation valueFreqTx = createValueFrequencyTx(exprTx, joinerTx, fnCtxt,false);
						addJoinerPorts(valueFreqTx, joinerTx, fnCtxt,false);
					}
					index++;
				}

				// The aggregator reads the joiner's output. Its single result row then feeds both
				// summary writers, which use the target connection.
				Transformation aggTx =	createAggregate(joinerTx,fnCtxt);

				createFuncResSummary(aggTx, functionMappingMetadata.getTargetConnectInfo());
				createRIAResSummary(aggTx, functionMappingMetadata.getTargetConnectInfo());

				handleVerboseSmryPipeline(joinerTx,fnCtxt,functionMappingMetadata.getTargetConnectInfo());
			}
		}
		return mapping;
	}

	/**
	 * Returns "string" or "number" when one side of a join pair is inferred as a date and the
	 * other is inferred as text or a number; otherwise returns null. mappingHints must hold a
	 * table hint for each source and a column hint for each field, or a NullPointerException
	 * follows. A blank documented type is filled in on the hint as a side effect.
	 */
	private String getConversion(List<VirtualRecordSummary.FieldSummary> fields) {
		String conversion = null;
		MappingTableHint masterTableHint = null;
		String masterSourceName = fields.get(0).getRecordSummary().getSourceName();

		// Table hints are matched by exact record name against the field's source name, and the
		// first match wins.
		for(MappingTableHint hint: mappingHints){
			if(hint.getRecordName().equals(masterSourceName)){
				masterTableHint = hint;
				break;
			}
		}

		MappingTableHint detailTableHint = null;
		String detailSourceName = fields.get(1).getRecordSummary().getSourceName();

		for(MappingTableHint hint: mappingHints){
			if(hint.getRecordName().equals(detailSourceName)){
				detailTableHint = hint;
				break;
			}
		}

		MappingColumnHint masterFieldHint = 
			masterTableHint.getFieldHint(fields.get(0).getName());
		MappingColumnHint detailFieldHint =
			detailTableHint.getFieldHint(fields.get(1).getName());

		String inferredType1 = masterFieldHint.getInferredDataType();
		String inferredType2 = detailFieldHint.getInferredDataType();

		// The inferred type is normalized by substring: anything containing "String" becomes
		// string, "Decimal" or "Integer" becomes number, and "Date" becomes date. Any other text
		// stays raw and matches none of the tests below. The check order means a value containing
		// both "String" and "Date" counts as string.
		if(masterFieldHint.getInferredDataType().contains("String") 
				|| masterFieldHint.getInferredDataType().contains("Fixed Length String"))
			inferredType1 = "string";
		else if(masterFieldHint.getInferredDataType().contains("Decimal") 
				|| masterFieldHint.getInferredDataType().contains("Integer"))
			inferredType1 = "number";
		else if(masterFieldHint.getInferredDataType().contains("Date"))
			inferredType1 = "date";

		if(detailFieldHint.getInferredDataType().contains("String") 
				|| detailFieldHint.getInferredDataType().contains("Fixed Length String"))
			inferredType2 = "string";
		else if(detailFieldHint.getInferredDataType().contains("Decimal") 
				|| detailFieldHint.getInferredDataType().contains("Integer"))
			inferredType2 = "number";
		else if(detailFieldHint.getInferredDataType().contains("Date"))
			inferredType2 = "date";

		String type1 = masterFieldHint.getDocumentedType();
		String type2 = detailFieldHint.getDocumentedType();

		// A blank documented type is derived case-insensitively from the platform type name:
		// bigint, decimal, double and integer become number; string and text become string; date
		// becomes date. The derived value is written back to the hint, so later lookups see it.
		if(type1==null || type1.equalsIgnoreCase("")){
			type1 = fields.get(0).getType().getName();

			if(type1.equalsIgnoreCase(PlatformDataType.bigintDT.getName()) ||
					type1.equalsIgnoreCase(PlatformDataType.decimalDT.getName()) ||
					type1.equalsIgnoreCase(PlatformDataType.doubleDT.getName()) ||
					type1.equalsIgnoreCase(PlatformDataType.integerDT.getName()))
				type1 = "number";
			else if(type1.equalsIgnoreCase(PlatformDataType.stringDT.getName()) ||
					type1.equalsIgnoreCase(PlatformDataType.textDT.getName()))
				type1 = "string";
			else if(type1.equalsIgnoreCase(PlatformDataType.dateDT.getName()))
				type1 = "date";

			masterFieldHint.setDocumentedType(type1);
		}
		if(type2==null || type2.equalsIgnoreCase("")){
			type2 = fields.get(1).getType().getName();

			if(type2.equalsIgnoreCase(PlatformDataType.bigintDT.getName()) ||
					type2.equalsIgnoreCase(PlatformDataType.decimalDT.getName()) ||
					type2.equalsIgnoreCase(PlatformDataType.doubleDT.getName()) ||
					type2.equalsIgnoreCase(PlatformDataType.integerDT.getName()))
				type2 = "number";
			else if(type2.equalsIgnoreCase(PlatformDataType.stringDT.getName()) ||
					type2.equalsIgnoreCase(PlatformDataType.textDT.getName()))
				type2 = "string";
			else if(type2.equalsIgnoreCase(PlatformDataType.dateDT.getName()))
				type2 = "date";

			detailFieldHint.setDocumentedType(type2);
		}

		// Worked example: the master is inferred "Date" (normalized to date) with documented type
		// string, and the detail is inferred "Integer" (normalized to number). The first test
		// fails and the second sets "number". When both sides, or neither side, are inferred
		// dates, the result stays null.
		if(inferredType1.equalsIgnoreCase("date")) {
			if(inferredType2.equalsIgnoreCase("string") && 
					(type1.equalsIgnoreCase("string")||
							type1.equalsIgnoreCase("number")))
				conversion = "string";
			if(inferredType2.equalsIgnoreCase("number") && 
					(type1.equalsIgnoreCase("number") ||
							type1.equalsIgnoreCase("string")))
				conversion = "number";
		}
		if(inferredType2.equalsIgnoreCase("date")) {
			if(inferredType1.equalsIgnoreCase("string") && 
					(type2.equalsIgnoreCase("string")||
							type2.equalsIgnoreCase("number")))
				conversion = "string";
			if(inferredType1.equalsIgnoreCase("number") && 
					(type2.equalsIgnoreCase("number") ||
							type2.equalsIgnoreCase("string")))
				conversion = "number";
		}
		return conversion;
	}

	/**
	 * Returns one expression transformation per recordList entry, in the same order. It reuses an
	 * existing transformation mapped to the same record instance that this call has not already
	 * taken; otherwise it builds and registers a new source, dimupdate and expression chain.
	 * Because of the contains check, a self-join gets two separate chains: the first is already in
	 * the result list when the second entry is looked up.
	 */
	private final List<Transformation> createInitialPipeLine(
			Map<Transformation, VirtualRecordSummary> txToRecordMap, 
			List<VirtualRecordSummary> recordList) {
		List<Transformation> exprTransformations = new ArrayList<Transformation>();
		Transformation exprTx;
		boolean txFound =false;

		for(int i = 0; i < recordList.size(); i++) {

			Iterator<Transformation> txItr = txToRecordMap.keySet().iterator();
			txFound = false;
			while(txItr.hasNext()){
				Transformation tx = txItr.next();
				if(!exprTransformations.contains(tx) && txToRecordMap.get(tx) == recordList.get(i)){
					exprTransformations.add(tx);
					txFound = true;
					break;
				}
			}

			if(!txFound ){
				// createSource fills this set with the record's join-condition fields.
				// createDimupdate then uses it to choose which ports to build.
				Set<VirtualRecordSummary.FieldSummary> fields = new LinkedHashSet<VirtualRecordSummary.FieldSummary>();
				Transformation srcTx =	createSource(recordList.get(i),fields);
				Transformation dimupdateTx = createDimupdate(srcTx, recordList.get(i),fields );
				exprTx = createExpression(dimupdateTx, recordList.get(i),fields);
				exprTransformations.add(exprTx);
				txToRecordMap.put(exprTx, recordList.get(i));
			}
		}
		return exprTransformations;
	}
	/**
	 * Chooses the type, precision and scale of one side's join value so that both sides compare in
	 * a compatible form. For example, master decimal(10,2) against detail decimal(12,4) gives a
	 * master feature decimal(12,4) named after the master field. When the types differ, this side
	 * takes the other side's type if compatibilityMap lists it for this side's type, using the
	 * larger precision and scale.
	 */
	private StructuralFeature getRequiredFieldType(VirtualRecordSummary.FieldSummary masterField,
			VirtualRecordSummary.FieldSummary detailField, boolean isMaster) {

		assert masterField != null && detailField != null;

		int masterPrecision = masterField.getPrecision();
		int detailPrecision = detailField.getPrecision();
		int masterScale = masterField.getScale();
		int detailScale = detailField.getScale();

		StructuralFeature compatibleSf = null;
		if(masterField.getType() == detailField.getType()){
			if(masterPrecision != detailPrecision || masterScale != detailScale){
				compatibleSf = MappingGenUtil.createStructuralFeature(isMaster ? masterField.getMangledName() : detailField.getMangledName(), 
						masterField.getType(), 
						(masterPrecision > detailPrecision ? masterPrecision : detailPrecision), 
						(masterScale > detailScale ? masterScale : detailScale));
			}
		}
		else {
			if(isMaster){
				if(compatibilityMap.get(masterField.getType()).contains(detailField.getType())){
					compatibleSf = MappingGenUtil.createStructuralFeature(masterField.getMangledName(), detailField.getType(), 
							(masterPrecision > detailPrecision ? masterPrecision : detailPrecision), 
							(masterScale > detailScale ? masterScale : detailScale));
				}
			}
			else {
				if(compatibilityMap.get(detailField.getType()).contains(masterField.getType())){
					compatibleSf = MappingGenUtil.createStructuralFeature(detailField.getMangledName(), masterField.getType(), 
							(masterPrecision > detailPrecision ? masterPrecision : detailPrecision), 
							(masterScale > detailScale ? masterScale : detailScale));					
				}
			}
		}

		// Identical type, precision and scale, or types with no listed compatibility, leave this
		// side's own field definition unchanged.
		if(null == compatibleSf){
			VirtualRecordSummary.FieldSummary field = isMaster ? masterField : detailField;
			compatibleSf = MappingGenUtil.createStructuralFeature(field.getMangledName(), field.getType(), 
					field.getPrecision(), field.getScale());
		}
		// String and integral types carry no scale. For example, a string that took scale 2 from a
		// decimal partner is reset to 0.
		if(compatibleSf.getType()==Platform.stringDT || 
				compatibleSf.getType()==Platform.bigIntegerDT ||
				compatibleSf.getType()==Platform.integerDT){
			compatibleSf.setScale(0);
		}

		return compatibleSf;
	}

	/**
	 * For each distinct join field on the side, adds two numbered pivoter inputs starting from 1:
	 * the column key and the value, with the value as a 255-character string. The verbose
	 * expression group must already hold ports named prefix plus the column key and prefix plus
	 * the mangled field name.
	 */
	@Override
	protected void addPivoterInputPorts(GroupImpl verboseExprGroup,GroupImpl pivoterInGroup, 
			String prefix, boolean isMaster) {
		List<VirtualRecordSummary.FieldSummary> fields = 
			isMaster ? masterFields : detailFields;

		int index = 1;
		for (VirtualRecordSummary.FieldSummary field : fields) {
			String fieldKey = SequenceGenerator.createColKeyPort(functionGroup.getVirtualProfileRuleSetBuilder().getRecordIndex(field.getRecordSummary()),
					functionGroup.getVirtualProfileRuleSetBuilder().getColumnIndex(field));
			mapping.createAndLink(verboseExprGroup, pivoterInGroup, prefix+fieldKey, "ColumnKey@@@_in"+index);

			String inputFieldName = prefix+field.getMangledName();
			// A name ending in "@" is the text copy that addExprOutputPorts adds for types needing
			// conversion. It is preferred so the string value port receives text.
			if(verboseExprGroup.getPort(inputFieldName + "@") != null)
				inputFieldName += "@";

			Port valuePort =
				pivoterInGroup.addPort(new PortImpl.Builder(pivoterInGroup, "ColumnValue@@@_in"+index).setPrecision(255).setScale(0).setType(Platform.stringDT).setIsInput(true).build());
			mapping.linkColumn(verboseExprGroup.getPort(inputFieldName), valuePort);

			index++;
		}

	}

	/**
	 * Maps a target type to its conversion call. For example, decimalDT with scale 2 on
	 * "Master_amt" gives "TO_DECIMAL(Master_amt,2)". Types not listed, such as dates, return the
	 * column name unchanged.
	 */
	private String convertExpression(DataType dataType, int scale, String columnName){
		if(dataType == Platform.bigIntegerDT)
			return "TO_BIGINT("+columnName+")";
		else if(dataType == Platform.integerDT)
			return "TO_INTEGER("+columnName+")";
		else if(dataType == Platform.decimalDT || dataType == Platform.doubleDT)
			return "TO_DECIMAL("+columnName+","+scale+")";
		else if(dataType == Platform.stringDT)
			return "TO_CHAR("+columnName+")";
		return columnName;

	}
	/**
	 * For each joiner output port named Master_ or Detail_ plus a join field's mangled name, where
	 * the port's type needs conversion, adds a string output port with "@" appended. Its
	 * expression converts with the field's own type and scale and then applies TO_CHAR, and its
	 * precision is one more than the port's; for example, Master_amt at precision 10 gives
	 * Master_amt@ string(11). The break stops at the first matching field on that side.
	 */
	@Override
	protected void addExprOutputPorts(GroupImpl joinerOutputGroup, Group exprGroup) {
		for(Port port:joinerOutputGroup.getAllPorts()){
			for(VirtualRecordSummary.FieldSummary field: masterFields){
				if(port.getName().equals("Master_"+field.getMangledName())){
					if(MappingGenUtil.needsConversion(port.getDatatype())){
						exprGroup.addPort(new PortImpl.Builder(exprGroup, port.getName()+"@").
								setPrecision(port.getPrecision()+1).setScale(0).
								setType(Platform.stringDT).setPortExpression("TO_CHAR("+convertExpression(field.getType(),field.getScale(),port.getName())+")").
								setIsOutput(true).build());
						break;					
					}
				}
			}

			for(VirtualRecordSummary.FieldSummary field: detailFields){
				if(port.getName().equals("Detail_"+field.getMangledName())){
					if(MappingGenUtil.needsConversion(port.getDatatype())){
						exprGroup.addPort(new PortImpl.Builder(exprGroup, port.getName()+"@").
								setPrecision(port.getPrecision()+1).setScale(0).
								setType(Platform.stringDT).setPortExpression("TO_CHAR("+convertExpression(field.getType(),field.getScale(),port.getName())+")").
								setIsOutput(true).build());
						break;					
					}
				}
			}
		}
	}

	/**
	 * Builds the aggregator that summarizes the joined rows into key, count and percentage ports,
	 * each defined by an expression string over the side-prefixed joiner columns.
	 */
	private Transformation createAggregate(Transformation joinerTx, VirtualMultiRecordFunctionContext funcCntxt) {
		Transformation aggregateTx = new TransformationImpl(mapping, Transformation.Type.eAggregator, "t_DP_AGG");
		Group aggregateGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, aggregateTx);

		// Expects the joiner's third group to be its output group.
		GroupImpl joinerOutputGroup = (GroupImpl)joinerTx.getGroups().get(2);

		// With case expressions on, the joiner ports named in the master and detail condition
		// lists, which are the _CASE comparison columns, are not passed on; all other ports are
		// linked one by one. Otherwise the whole output group is linked.
		if(isCaseExpressNeeded){
			for(Port port:joinerOutputGroup.getAllPorts()){
				if(!masterCondition.contains(port.getName()) && !detailCondition.contains(port.getName())){
					mapping.createAndLink(joinerOutputGroup, aggregateGroup, 
							port.getName(),port.getName());
				}
			}
		}
		else {
			mapping.link(joinerOutputGroup, aggregateGroup);
		}

		String masterProfileVersionKey = "Master_PROFILE_VERSION_KEY_@@@";
		String masterProfileRunKey = "Master_PROFILE_RUN_KEY_@@@";
		String detailProfileVersionKey = "Detail_PROFILE_VERSION_KEY_@@@";
		String detailProfileRunKey = "Detail_PROFILE_RUN_KEY_@@@";
		String masterFunctionKey = "Master_"+funcCntxt.getFunctionKey();
		String detailFunctionKey = "Detail_"+funcCntxt.getFunctionKey();
		List<VirtualMultiRecordFunctionContext.VirtualCondition> joinConditions = 
			funcCntxt.getJoinConditions();

		// After an outer join, one side's keys are null on unmatched rows, so each key is taken
		// from the master side when present and from the detail side otherwise.
		String profileVersionKeyExpression = "IIF(NOT(ISNULL("+masterProfileVersionKey+")), "+masterProfileVersionKey+","+detailProfileVersionKey+")";
		aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "PROFILE_VERSION_KEY_@@@").setIsOutput(true).
				setType(Platform.integerDT).setPrecision(15).setScale(0).
				setPortExpression(profileVersionKeyExpression).build());

		String profileRunKeyExpression = "IIF(NOT(ISNULL("+masterProfileRunKey+")), "+masterProfileRunKey+","+detailProfileRunKey+")";
		aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "PROFILE_RUN_KEY_@@@").setIsOutput(true).
				setType(Platform.integerDT).setPrecision(15).setScale(0).
				setPortExpression(profileRunKeyExpression).build());

		String functionKeyExpression = "IIF(NOT(ISNULL("+masterFunctionKey+")), "+masterFunctionKey+","+detailFunctionKey+")";
		aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "FUNCTION_KEY_@@@").setIsOutput(true).
				setType(Platform.integerDT).setPrecision(15).setScale(0).
				setPortExpression(functionKeyExpression).build());

		// Row identifier is always 1 for aggregate rows
		aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "ROW_IDENTIFIER_@@@").setIsOutput(true).
				setType(Platform.integerDT).setPrecision(15).setScale(0).
				setPortExpression("1").build());

		//			Unmatched rows in master. 
		String unMatchedRowsMasterExpression = "SUM(Master_VALUE_FREQ_@@@, ISNULL("+detailProfileVersionKey+"))";
		// A null detail version key marks a master row with no detail partner. The conditional SUM
		// adds only those rows' frequencies, and the IIF turns the null sum from having no such
		// rows into 0.
		aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "UnmatRowsMaster_@@@").setIsOutput(true).
				setType(Platform.integerDT).setPrecision(15).setScale(0).
				setPortExpression("IIF(ISNULL("+unMatchedRowsMasterExpression+"),0,"+unMatchedRowsMasterExpression +")").build());

		//		Unmatched rows in detail. 
		String unMatchedRowsDetailExpression = "SUM(Detail_VALUE_FREQ_@@@, ISNULL("+masterProfileVersionKey+"))";
		aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "UnmatRowsDetail_@@@").setIsOutput(true).
				setType(Platform.integerDT).setPrecision(15).setScale(0).
				setPortExpression("IIF(ISNULL("+unMatchedRowsDetailExpression+"),0,"+unMatchedRowsDetailExpression +")").build());

		//		Total Master rows count
		String masterTotalRowsExpression = "SUM(Master_VALUE_FREQ_@@@)";
		aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "MasterTotalRows@@@").setIsOutput(true).
				setType(Platform.integerDT).setPrecision(15).setScale(0).
				setPortExpression(masterTotalRowsExpression).build());

		//		Total Detail rows count
		String detailTotalRowsExpression = "SUM(Detail_VALUE_FREQ_@@@)";
		aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "DetailTotalRows@@@").setIsOutput(true).
				setType(Platform.integerDT).setPrecision(15).setScale(0).
				setPortExpression(detailTotalRowsExpression).build());

		//		Total master rows that contain null value
		StringBuilder masterNullRowsExpression = new StringBuilder();
		// Example with two conditions on master fields a and b: SUM(Master_VALUE_FREQ_@@@, (
		// ISNULL(Master_a)  OR  ISNULL(Master_b) ) AND NOT
		// ISNULL(Master_PROFILE_VERSION_KEY_@@@)). Only even positions, the master fields, are
		// used. The version-key test excludes rows that exist only on the detail side.
		masterNullRowsExpression.append("SUM(").append("Master_").append("VALUE_FREQ_@@@");
		masterNullRowsExpression.append(", (");
		for(VirtualMultiRecordFunctionContext.VirtualCondition joinCondition : joinConditions) {
			for(int i = 0; i < joinCondition.getConditionFieldSummaries().size(); i++){
				if(i%2 == 0) {
					masterNullRowsExpression.append(" ISNULL(").append("Master_").append(joinCondition.getConditionFieldSummaries().get(i).getMangledName()).append(") ");
				}
			}
			// OR goes after every condition except the last one, which is found by identity.
			if(joinCondition != joinConditions.get(joinConditions.size()-1))
				masterNullRowsExpression.append(" OR ");
		}
		masterNullRowsExpression.append(") AND NOT ISNULL(").append(masterProfileVersionKey).append("))");
		aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "MasterNullRows@@@").setIsOutput(true).
				setType(Platform.integerDT).setPrecision(15).setScale(0).
				setPortExpression("IIF(ISNULL("+masterNullRowsExpression.toString() +"),0,"+masterNullRowsExpression.toString()+")").build());

		//		Total detail rows that contain null value
		StringBuilder detailNullRowsExpression = new StringBuilder();
		// Mirrors the master null count, using the odd-position detail fields and the detail
		// version key.
		detailNullRowsExpression.append("SUM(").append("Detail_").append("VALUE_FREQ_@@@");
		detailNullRowsExpression.append(", (");
		for(VirtualMultiRecordFunctionContext.VirtualCondition joinCondition : joinConditions) {
			for(int i = 0; i < joinCondition.getConditionFieldSummaries().size(); i++){
				if(i%2 != 0) {
					detailNullRowsExpression.append(" ISNULL(").append("Detail_").append(joinCondition.getConditionFieldSummaries().get(i).getMangledName()).append(") ");
				}
			}
			if(joinCondition != joinConditions.get(joinConditions.size()-1))
				detailNullRowsExpression.append(" OR ");
		}
		detailNullRowsExpression.append(") AND NOT ISNULL(").append(detailProfileVersionKey).append("))");
		aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "DetailNullRows@@@").setIsOutput(true).
				setType(Platform.integerDT).setPrecision(15).setScale(0).
				setPortExpression("IIF(ISNULL("+detailNullRowsExpression.toString()+"),0,"+detailNullRowsExpression.toString()+")").build());

		//		Percentage of null rows for master
		String parentNullPercent = 
			"(IIF(ISNULL("+masterNullRowsExpression.toString()+"),0,"+
			masterNullRowsExpression.toString()+")"+
			"/"+masterTotalRowsExpression+") "+"*100";
		aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "MasterNullPercent_@@@").setIsOutput(true).
				setType(Platform.integerDT).setPrecision(15).setScale(0).
				setPortExpression(parentNullPercent).build());

		//		Percentage of null rows for detail
		String detailNullPercent = 
			"(IIF(ISNULL("+detailNullRowsExpression.toString()+"),0,"+
			detailNullRowsExpression.toString()+")"+
			"/"+detailTotalRowsExpression+") "+"*100";
		aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "DetailNullPercent_@@@").setIsOutput(true).
				setType(Platform.integerDT).setPrecision(15).setScale(0).
				setPortExpression(detailNullPercent).build());

		//		Percentage of unmatched rows in master
		String masterUnmatchedPercent = 
			"(IIF(ISNULL("+unMatchedRowsMasterExpression+"),0,"+
			unMatchedRowsMasterExpression+")"+
			"/"+masterTotalRowsExpression+")"+
			"*100";
		aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "MasterUnmatchedPercent_@@@").setIsOutput(true).
				setType(Platform.integerDT).setPrecision(15).setScale(0).
				setPortExpression(masterUnmatchedPercent).build());

		//		Percentage of unmatched rows in detail
		String detailUnmatchedPercent = 
			"(IIF(ISNULL("+unMatchedRowsDetailExpression+"),0,"+
			unMatchedRowsDetailExpression+")"+
			"/"+detailTotalRowsExpression+")"+
			"*100";
		aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "DetailUnmatchedPercent_@@@").setIsOutput(true).
				setType(Platform.integerDT).setPrecision(15).setScale(0).
				setPortExpression(detailUnmatchedPercent).build());

		// Each joined row carries a frequency per side, so their product counts the row pairs it
		// stands for: frequency 3 on master and 2 on detail gives 6. The IIF returns 0 when the
		// sum is null.
		String joinedRows="SUM(Master_VALUE_FREQ_@@@*Detail_VALUE_FREQ_@@@)";
		aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "JoinedRows_@@@").setIsOutput(true).
				setType(Platform.bigIntegerDT).setPrecision(15).setScale(0).
				setPortExpression("IIF(ISNULL("+joinedRows+"),0, "+joinedRows+")").build());

		mapping.addTransformation(aggregateTx);
		return aggregateTx;
	}

	/**
	 * Builds the value-frequency transformation for one side. Version, run, function, record and
	 * field keys pass through, with inputs suffixed "_in0" and outputs carrying the side prefix.
	 * Each join condition gets an input suffixed "_in1_value", fed by a port this method adds to
	 * the expression group when needed, and a VALUE_FREQ output closes the group. Each condition's
	 * column name is appended to the side's condition list, which ends up on the joiner.
	 */
	private Transformation createValueFrequencyTx(Transformation exprTx, Transformation joinerTx, VirtualMultiRecordFunctionContext funCtxt, boolean isMaster) {
		Transformation valFreqTx = new TransformationImpl(mapping,
				Transformation.Type.eCustomTransformation, "t_DP_VALFREQ_"+(isMaster ? "Master_" :"Detail_"));
		valFreqTx.setProperty("MODULE_NAME@@@", "pmdpvalfreq");
		valFreqTx.setProperty("FUNCTION_NAME@@@", "dpvalfreq");
		// The sort memory comes from configuration and defaults to "32".
		valFreqTx.setProperty("NSORT_MEM_SIZE", PropertiesReader.getInstance().getProperty("ValueFrequencyMemSize", "32"));
		valFreqTx.setProperty("TEMP_DISKS", "$PMTempDir");
		valFreqTx.setProperty("SORT_HASHED_VALUES", "1");

		Group inputGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", valFreqTx);
		Group outputGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", valFreqTx);
		List<String> conditionFields = isMaster ? masterCondition : detailCondition;
		String prefix = isMaster ? "Master_" : "Detail_"; 

		// The expression transformation has the single input/output group that createExpression
		// made.
		Group exprGroup = exprTx.getGroups().get(0);

		mapping.createAndLink(exprGroup, inputGroup, 
				"PROFILE_VERSION_KEY_@@@", 
				prefix + "PROFILE_VERSION_KEY_@@@" + "_in0");

		outputGroup.addPort(new PortImpl.Builder(outputGroup,
				prefix + "PROFILE_VERSION_KEY_@@@")
				.setIsOutput(true).setPrecision(10)
				.setScale(0).setType(Platform.integerDT)
				.build());

		mapping.createAndLink(exprGroup, inputGroup, 
				"PROFILE_RUN_KEY_@@@", 
				prefix + "PROFILE_RUN_KEY_@@@" + "_in0");

		outputGroup.addPort(new PortImpl.Builder(outputGroup,
				prefix + "PROFILE_RUN_KEY_@@@")
				.setIsOutput(true).setPrecision(10)
				.setScale(0).setType(Platform.integerDT)
				.build());

		mapping.createAndLink(exprGroup, inputGroup, 
				funCtxt.getFunctionKey(), 
				prefix + funCtxt.getFunctionKey() + "_in0");

		outputGroup.addPort(new PortImpl.Builder(outputGroup,
				prefix + funCtxt.getFunctionKey())
				.setIsOutput(true).setPrecision(10)
				.setScale(0).setType(Platform.integerDT)
				.build());

		// The record key list holds the master source index at position 0 and the detail one at
		// position 1, and field keys are looked up under that key.
		String recordKey = funCtxt.getRecordKeyList().get(isMaster ? 0 : 1);
		mapping.createAndLink(exprGroup, inputGroup, 
				recordKey, 
				prefix + recordKey + "_in0");

		outputGroup.addPort(new PortImpl.Builder(outputGroup,
				prefix + recordKey)
				.setIsOutput(true).setPrecision(10)
				.setScale(0).setType(Platform.integerDT)
				.build());

		for(String fieldKey : funCtxt.getFieldKeys(recordKey)) {
			mapping.createAndLink(exprGroup, inputGroup, 
					fieldKey, 
					prefix + fieldKey + "_in0");

			outputGroup.addPort(new PortImpl.Builder(outputGroup,
					prefix + fieldKey)
					.setIsOutput(true).setPrecision(10)
					.setScale(0).setType(Platform.integerDT)
					.build());
		}

		// Shared by all conditions and only ever increased; it is used to find unused numbered
		// port names.
		int index = 1;

		for (VirtualMultiRecordFunctionContext.VirtualCondition cond : 
			funCtxt.getJoinConditions()){

			boolean isConditionAdded = false;

			List<VirtualRecordSummary.FieldSummary> fields = cond.getConditionFieldSummaries();
			VirtualRecordSummary.FieldSummary field = fields.get(isMaster ? 0 : 1);
			String fieldName = (isMaster ? "Master_" : "Detail_") + field.getMangledName();

			// The first use of this field on this side. A field repeated by a later condition
			// takes the numbered branch below.
			if(((GroupImpl)outputGroup).getPort(fieldName) == null){

				StructuralFeature sf = getRequiredFieldType(fields.get(0), fields.get(1), isMaster);

				Port joinColValPort = null;
				VirtualRecordSummary.FieldSummary actualField = isMaster ? fields.get(0) : fields.get(1);
				// With case expressions on, an extra _CASE value column is built, and it replaces
				// the plain field name in the condition list. The plain value column below is
				// still added as an output.
				if(isCaseExpressNeeded){
					boolean bStringType = (actualField.getType()==Platform.stringDT);
					Port casePort = null;
					String caseExprPortName = freePortName(exprGroup, actualField.getMangledName()+"_CASE");
					if(InterSrctuning!=null)
						casePort = addPort(exprGroup,actualField,sf, isMaster, fields,caseExprPortName,
								bStringType);
					else {
						String converExpr = getExpression(actualField.getMangledName());
						// Without a tuning, only string fields are wrapped by getExpression; other
						// types pass through by name.
						if(!bStringType){
							converExpr = actualField.getMangledName();
						}
						casePort = exprGroup.addPort(
								new PortImpl.Builder(exprGroup, caseExprPortName).
								setIsInput(false).setIsOutput(true).setPrecision(sf.getPrecision()).setScale(sf.getScale()).
								setType((DataType)sf.getType()).
								setPortExpression(converExpr).build());
					}
					joinColValPort = inputGroup.addPort(new PortImpl.Builder(inputGroup, prefix + sf.getName()+"_CASE"+"_in1_value").
							setIsInput(true).setPrecision(casePort.getPrecision()).setScale(casePort.getScale()).
							setType((DataType)sf.getType()).build());

					mapping.linkColumn(casePort, joinColValPort);
					String casePortName = prefix + fields.get(isMaster ? 0 : 1).getMangledName()+"_CASE";
					outputGroup.addPort(new PortImpl.Builder(outputGroup, casePortName)
							.setIsOutput(true).setPrecision(joinColValPort.getPrecision())
							.setScale(joinColValPort.getScale()).setType(joinColValPort.getDatatype())
							.build());

					conditionFields.add(casePortName);
					isConditionAdded = true;
				}
				// A converted column is needed when the chosen type differs from the field's own
				// and that type needs conversion. The loop finds the first unused "name@n"; for
				// example, with amt@1 taken it picks amt@2.
				if(actualField.getType() != sf.getType() && MappingGenUtil.needsConversion(actualField.getType())){
					while(((GroupImpl)exprGroup).getPort(actualField.getMangledName()+"@"+index)!=null){
						index++;
					}
					Port convPort = null;
					if(InterSrctuning!=null)
						convPort = addPort(exprGroup,actualField,sf, isMaster, fields,actualField.getMangledName()+"@"+index,false);
					else {
						convPort = exprGroup.addPort(
								new PortImpl.Builder(exprGroup, actualField.getMangledName()+"@"+index).
								setIsInput(false).setIsOutput(true).setPrecision(sf.getPrecision()).setScale(sf.getScale()).setType((DataType)sf.getType()).
								setPortExpression(convertExpression((DataType)sf.getType(), sf.getScale(), actualField.getMangledName())).build());
					}
					joinColValPort = inputGroup.addPort(new PortImpl.Builder(inputGroup, prefix + sf.getName()+"_in1_value").
							setIsInput(true).setPrecision(convPort.getPrecision()).setScale(convPort.getScale()).setType((DataType)sf.getType()).build());
					mapping.linkColumn(convPort, joinColValPort);
				}
				else {
					// When no conversion is needed, the field's own expression port feeds the join
					// value directly if no tuning is set. With a tuning, the value goes through
					// addPort's text normalization.
					if(InterSrctuning==null){	
						String exprPortName = fields.get(isMaster ? 0 : 1).getMangledName();
						joinColValPort = inputGroup.addPort(new PortImpl.Builder(inputGroup, prefix + sf.getName()+"_in1_value").
								setIsInput(true).setPrecision(sf.getPrecision()).setScale(sf.getScale()).
								setType((DataType)sf.getType()).build());
						mapping.linkColumn(((GroupImpl)exprGroup).getPort(exprPortName), joinColValPort);
					}
					else {
						Port casePort = addPort(exprGroup,actualField,sf, isMaster, fields,
								freePortName(exprGroup, actualField.getMangledName()+"_in"),false);
						joinColValPort = inputGroup.addPort(new PortImpl.Builder(inputGroup, prefix + sf.getName()+"_in1_value").
								setIsInput(true).setPrecision(casePort.getPrecision()).setScale(casePort.getScale()).
								setType((DataType)sf.getType()).build());

						mapping.linkColumn(casePort, joinColValPort);
					}
				}

				// The output takes the prefixed field name and the size and type of the join value
				// input. This name also goes into the condition list when no _CASE column was
				// made.
				outputGroup.addPort(new PortImpl.Builder(outputGroup, prefix + fields.get(isMaster ? 0 : 1).getMangledName())
						.setIsOutput(true).setPrecision(joinColValPort.getPrecision())
						.setScale(joinColValPort.getScale()).setType(joinColValPort.getDatatype())
						.build());
			}
			else {
				// A field repeated across conditions gets its own numbered name, such as
				// Master_a1, so each condition keeps a distinct join column. index moves past the
				// numbered names this side's output group already holds.
				while(((GroupImpl)outputGroup).getPort(fieldName + index)!=null){
					index++;
				}
				StructuralFeature sf = getRequiredFieldType(fields.get(0), fields.get(1), isMaster);
				fieldName = fieldName + index;

				Port joinColValPort = null;
				VirtualRecordSummary.FieldSummary actualField = isMaster ? fields.get(0) : fields.get(1);
				if(isCaseExpressNeeded){
					boolean bStringType = (actualField.getType()==Platform.stringDT);
					Port casePort = null;
					if(InterSrctuning!=null)
						casePort = addPort(exprGroup,actualField,sf, isMaster, fields,actualField.getMangledName()+index+"_CASE",bStringType);
					else {
						String converExpr = getExpression(actualField.getMangledName());
						if(!bStringType)
							converExpr = actualField.getMangledName();
						casePort = exprGroup.addPort(
								new PortImpl.Builder(exprGroup, actualField.getMangledName()+index+"_CASE").
								setIsInput(false).setIsOutput(true).setPrecision(sf.getPrecision()).setScale(sf.getScale()).
								setType((DataType)sf.getType()).
								setPortExpression(converExpr).build());
					}
					joinColValPort = inputGroup.addPort(new PortImpl.Builder(inputGroup, fieldName+"_CASE"+"_in1_value").
							setIsInput(true).setPrecision(casePort.getPrecision()).setScale(casePort.getScale()).
							setType((DataType)sf.getType()).build());

					mapping.linkColumn(casePort, joinColValPort);
					String casePortName = fieldName+"_CASE";
					outputGroup.addPort(new PortImpl.Builder(outputGroup, casePortName)
							.setIsOutput(true).setPrecision(joinColValPort.getPrecision())
							.setScale(joinColValPort.getScale()).setType(joinColValPort.getDatatype())
							.build());

					conditionFields.add(casePortName);
					isConditionAdded = true;
				}

				// The compared column is named after the feature name plus index, whether it is
				// converted or passed through. With a tuning, addPort builds its text form.
				Port casePort = null;
				if(actualField.getType() != sf.getType() && MappingGenUtil.needsConversion(actualField.getType())){
					if(InterSrctuning!=null)
						casePort = addPort(exprGroup,actualField,sf, isMaster, fields, sf.getName()+index, false);
					else {
						casePort = exprGroup.addPort(
								new PortImpl.Builder(exprGroup, sf.getName()+index).
								setIsInput(false).setIsOutput(true).setPrecision(sf.getPrecision()).setScale(sf.getScale()).
								setType((DataType)sf.getType()).
								setPortExpression(convertExpression((DataType)sf.getType(), sf.getScale(), actualField.getMangledName())).build());
					}
				}
				else {
					if(InterSrctuning!=null)
						casePort = addPort(exprGroup,actualField,sf, isMaster, fields, sf.getName()+index, false);
					else {
						casePort = 
							exprGroup.addPort(
									new PortImpl.Builder(exprGroup, sf.getName()+index).
									setIsInput(false).setIsOutput(true).setPrecision(sf.getPrecision()).setScale(sf.getScale()).
									setType((DataType)sf.getType()).
									setPortExpression(sf.getName()).build());
					}
				}
				joinColValPort = inputGroup.addPort(new PortImpl.Builder(inputGroup, fieldName+"_in1_value").
						setIsInput(true).setPrecision(casePort.getPrecision()).setScale(casePort.getScale()).
						setType((DataType)sf.getType()).build());
				// The source port is found by the name just added, feature name plus index.
				mapping.linkColumn(((GroupImpl)exprGroup).getPort(sf.getName()+index),joinColValPort);

				outputGroup.addPort(new PortImpl.Builder(outputGroup, fieldName)
						.setIsOutput(true).setPrecision(joinColValPort.getPrecision())
						.setScale(joinColValPort.getScale()).setType(joinColValPort.getDatatype())
						.build());
			}
			// Each condition adds exactly one name: the _CASE column when case expressions are on,
			// otherwise the side's output column, numbered if the field repeats.
			if(!isConditionAdded)
				conditionFields.add(fieldName);
		}

		outputGroup.addPort(new PortImpl.Builder(outputGroup, prefix + "VALUE_FREQ_@@@").
				setIsOutput(true).setPrecision(10).setScale(0).setType(Platform.integerDT).build());

		// Copied so the joiner keeps its list after the shared condition lists are cleared for the
		// next function.
		List<String> property = new ArrayList<String>();
		property.addAll(conditionFields);
		joinerTx.getPropertyMap().put(isMaster ? "LEFT_JOINS" 
				: "RIGHT_JOINS", property);
		mapping.addTransformation(valFreqTx);
		return valFreqTx;
	}

	/**
	 * Creates a pass-through expression whose one group is linked from the dimupdate output group,
	 * its second group. Later steps add case, conversion and normalized text ports to this group.
	 */
	private Transformation createExpression(Transformation dimUpdateTx, VirtualRecordSummary record, Set<VirtualRecordSummary.FieldSummary> fields) {
		Transformation exprTx = new TransformationImpl(mapping, Transformation.Type.eExpression, "t_DP_EXPRESSION_"+dimUpdateTx.getName());

		Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, exprTx);

		GroupImpl dimupdateGrp = (GroupImpl)dimUpdateTx.getGroups().get(1);

		assert dimupdateGrp.getGroupType() == Group.GroupType.eOutputGroup;

		mapping.link(dimupdateGrp, exprGroup);

		mapping.addTransformation(exprTx);
		return exprTx;
	}

	/**
	 * Adds a string output port to the expression group holding normalized text for one side's
	 * join field. The side's table hint and column hint must exist. Without a recorded conversion,
	 * a date-inferred field is formatted with its first inferred format; any other field gets
	 * numeric normalization, optionally wrapped by getExpression when caseExp is set.
	 */
	private Port addPort(Group exprGroup, VirtualRecordSummary.FieldSummary actualField,
			StructuralFeature sf, boolean isMaster,
			List<VirtualRecordSummary.FieldSummary> fields, String name, boolean caseExp) {
		Port newPort = null;
		VirtualRecordSummary.FieldSummary field = isMaster ? fields.get(0) : fields.get(1);
		MappingTableHint tableHint = null;
		String exp = "TO_CHAR("+actualField.getMangledName()+")";
		if(caseExp)
			exp = getExpression(exp);


		String sourceName = field.getRecordSummary().getSourceName();

		for(MappingTableHint hint:mappingHints){
			if(hint.getRecordName().equals(sourceName)){
				tableHint = hint;
				break;
			}
		}

		MappingColumnHint  hint = tableHint.getFieldHint(field.getName());
		String conversion = conversionList.get(field);

		// When no conversion is recorded and the column is inferred as a date, the text comes from
		// getDateExpression with the first format from getFormats, at a fixed 80 characters.
		if(conversion == null && hint.getInferredDataType().contains("Date")){
			String format = getFormats(hint.getInferredDataType()).get(0);

			newPort = exprGroup.addPort(
					new PortImpl.Builder(exprGroup, name).
					setIsInput(false).setIsOutput(true).setType(Platform.stringDT).
					setPrecision(80).setScale(0).
					setPortExpression(getDateExpression(field.getMangledName(), format)).build());
		}
		else {
			// The larger precision of the two fields is used so both sides' text fits; for
			// example, 10 and 15 give 15. Date fields use 80.
			int precision = (fields.get(0).getPrecision() < fields.get(1).getPrecision()) ? 
					fields.get(1).getPrecision() : fields.get(0).getPrecision();

			if(actualField.getType()==Platform.dateDT)
				precision = 80;

			// Commas are stripped and numeric text is round-tripped through a float, so "1,200"
			// and "1200" end up as the same string. Non-numeric text passes through as exp.
			newPort = exprGroup.addPort(
					new PortImpl.Builder(exprGroup, name).
					setIsInput(false).setIsOutput(true).setType(Platform.stringDT).
					setPrecision(precision).setScale(0).
					setPortExpression("IIF(IS_NUMBER(REPLACESTR(0,"+exp+",',','')),TO_CHAR(TO_FLOAT(REPLACESTR(0,"+exp+",',','')))," + exp +")").build());
		}

		return newPort;
	}

	/**
	 * Builds a dimupdate transformation between source and expression. For each of the record's
	 * join fields, it adds an input linked from the source port with the same mangled name, a
	 * matching output, and an integer column key port. It then adds version, run, source index and
	 * function key outputs.
	 */
	private Transformation createDimupdate(Transformation srcTx, VirtualRecordSummary record, Set<VirtualRecordSummary.FieldSummary> fields) {
		Transformation dimupdateTx = new TransformationImpl(mapping, 
				Transformation.Type.eCustomTransformation, "t_DP_DIMUPDATE_"+srcTx.getName());
		dimupdateTx.setProperty("MODULE_NAME@@@", "idpdimupdate");
		dimupdateTx.setProperty("FUNCTION_NAME@@@", "dimupdate");

		// The source group key increment is set only when an inter-source tuning is present.
		if(null!=InterSrctuning){
			dimupdateTx.setProperty("SOURCE_GROUP_KEY_INCR_VALUE", "1");
		}

		Group dimupdateInputGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", dimupdateTx);
		Group dimupdateOutputGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", dimupdateTx);
		int recordIndex = functionGroup.getVirtualProfileRuleSetBuilder().getRecordIndex(record);

		GroupImpl srcGroup = (GroupImpl)srcTx.getGroups().get(0);

		// Ports follow the record's field order; fields outside the join-field set are skipped.
		for (VirtualRecordSummary.FieldSummary field : record.getFieldSymmaries()) {
			if(!fields.contains(field))
				continue;

			Port col = new PortImpl.Builder(dimupdateInputGroup, field.getMangledName())
			.setIsInput(true).setIsOutput(false).setType(field.getType()).setPrecision(field.getPrecision()).setScale(field.getScale()).build();
			dimupdateInputGroup.addPort(col);

			dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, field.getMangledName())
			.setIsInput(false).setIsOutput(true).setType(field.getType()).setPrecision(field.getPrecision()).setScale(field.getScale()).build());

			// The source port is looked up by mangled name in the source transformation's first
			// group.
			mapping.linkColumn(srcGroup.getPortMap().get(field.getMangledName()), col);

			int columnIndex = functionGroup.getVirtualProfileRuleSetBuilder().getColumnIndex(field);

			dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, 
					SequenceGenerator.createColKeyPort(recordIndex, columnIndex))
					.setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
		}

		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "PROFILE_VERSION_KEY_@@@")
		.setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());

		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "PROFILE_RUN_KEY_@@@")
		.setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());

		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, SequenceGenerator.createSourceIndex(recordIndex))
		.setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());

		// Adds a key port for every join function, not just the current one, because the chain is
		// reused across functions and each createValueFrequencyTx links its own function key from
		// the expression group.
		for (VirtualMultiRecordFunctionContext fnCtxt : 
			functionMappingMetadata.getJoinAnalysisList()) {
			String functionKey = fnCtxt.getFunctionKey();

			dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, functionKey)
			.setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
		}

		mapping.addTransformation(dimupdateTx);

		// Dimension update properties are applied after the transformation is added to the
		// mapping, using the target connection.
		ConnectInfo tgtConnectInfo = functionMappingMetadata.getTargetConnectInfo();

		MappingGenUtil.addDimensionUpdateProperties(dimupdateTx, tgtConnectInfo, functionGroup);
		return dimupdateTx;
	}

	/**
	 * Fills fields with every join-condition field, from all join functions, that belongs to this
	 * record instance, so a shared chain carries each function's columns. The source itself is
	 * built over all of the record's fields, and createDimupdate narrows them down.
	 */
	private Transformation createSource(VirtualRecordSummary record, Set<VirtualRecordSummary.FieldSummary> fields) {
		for (VirtualMultiRecordFunctionContext funCtxt : 
			functionMappingMetadata.getJoinAnalysisList()) {

			for (VirtualMultiRecordFunctionContext.VirtualCondition cond : 
				funCtxt.getJoinConditions()){

				for (VirtualRecordSummary.FieldSummary field : cond.getConditionFieldSummaries()) {
					if(field.getRecordSummary() == record)
						fields.add(field);
				}
			}
		}

		String recordID = record.getProfileableRecordID();

		// Resolves the record by its ID against the virtual profile task and takes the first
		// result, so an empty result would throw.
		ProfileableRecord profileableRecord = 
			VirtualProfileUtil.getInstance().getRecordResolver().resolveProfileableRecords(functionGroup.getVirtualProfileTask(), Arrays.asList(recordID)).get(0);

		return SourceCreatorSingleton.getInstance().getSourceCreator().createSource(
				profileableRecord, 
				record.getFieldSymmaries(), 
				mapping, 
				false);
	}

	/**
	 * Builds one join context per enabled IFN_OUTERJOIN function, with its function key, a source
	 * key per side, field keys per source, and join conditions pairing the two records' fields by
	 * position.
	 */
	private void populateFunctionMappingMetadata() {
		functionMappingMetadata = 
			new VirtualFunctionMappingMetadata(functionGroup.getTargetConnectInfo(),
					functionGroup.getProfileTask().getProfileTunings(),
					functionGroup.getProfileTask().getSamplingPolicy());

		VirtualProfileRuleSetBuilder virtualRuleSetBuilder = functionGroup.getVirtualProfileRuleSetBuilder();

		for (VirtualFunctionDefinition funcDefinition : functionGroup.getVirtualFunctions()) {

			// Disabled functions get no key and no context.
			if(!funcDefinition.isEnabled())
				continue;

			// An index and key are computed for every enabled function but used only for
			// IFN_OUTERJOIN.
			int functionIndex = virtualRuleSetBuilder.getFunctionIndex(funcDefinition);

			String functionKey = SequenceGenerator.createJoinFunctionKey(functionIndex);

			if("IFN_OUTERJOIN".equals(funcDefinition.getFunctionType())) {

				List<VirtualRecordSummary> profRecords = 
					virtualRuleSetBuilder.getVirtualRecordSummaries(funcDefinition.getVirtualProfileableRecords());
				List<VirtualRecordSummary> recordList = new ArrayList<VirtualRecordSummary>();
				recordList.addAll(profRecords);
				if(profRecords.size() == 1){
					recordList.add(profRecords.get(0));
				}
				assert recordList.size() == 2;

				VirtualMultiRecordFunctionContext fnContext = new VirtualMultiRecordFunctionContext();
				functionMappingMetadata.getJoinAnalysisList().add(fnContext);
				fnContext.setVirtualFunctionDefinition(funcDefinition);
				fnContext.setFunctionKey(functionKey);
				// Pairing is positional, so each side is asserted to contribute the same number of
				// fields.
				int prevFieldSize = -1;
				for(int i = 0; i < recordList.size(); i++){
					VirtualRecordSummary profileableRecord = recordList.get(i);
					int srcIndex = virtualRuleSetBuilder.getRecordIndex(profileableRecord);

					fnContext.getRecordKeyList().add(SequenceGenerator.createSourceIndex(srcIndex));
					List<VirtualRecordSummary.FieldSummary> fields = 
						VirtualProfileUtil.getInstance().
						getFieldSummaries((VirtualProfileableRecord)funcDefinition.getVirtualProfileableRecords().get(i),
								profileableRecord);
					if(-1 == prevFieldSize){
						prevFieldSize = fields.size();
					}
					else {
						assert prevFieldSize == fields.size();
					}
					for (int j=0;j < fields.size(); j++) {
						VirtualRecordSummary.FieldSummary field = fields.get(j);
						int columnIndex = virtualRuleSetBuilder.getColumnIndex(field);
						fnContext.addFieldKeys(SequenceGenerator.createSourceIndex(srcIndex), SequenceGenerator.createColKeyPort(srcIndex, columnIndex));

						// The first record creates one condition per field position, and the
						// second appends to the condition at the same position. For example,
						// fields (id, code) and (aid, bcode) give conditions [id, aid] and [code,
						// bcode].
						if(0 == i){
							VirtualMultiRecordFunctionContext.VirtualCondition condition = new VirtualMultiRecordFunctionContext.VirtualCondition();
							condition.getConditionFieldSummaries().add(field);
							fnContext.getJoinConditions().add(condition);
						}
						else {
							VirtualMultiRecordFunctionContext.VirtualCondition condition = fnContext.getJoinConditions().get(j);
							condition.getConditionFieldSummaries().add(field);
						}
					}
				}
			}
		}
		// Needs mapping to be set already, which generateMapping does before calling this method.
		mapping.setWeight(0);
	}
}
