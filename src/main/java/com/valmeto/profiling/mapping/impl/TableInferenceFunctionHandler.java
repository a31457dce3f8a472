package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.profile.CandidateKeyEvalFunction;
import com.valmeto.metadata.profile.FunctionalDependencyFunction;
import com.valmeto.metadata.profile.FunctionalDependencyTuning;
import com.valmeto.metadata.profile.PrimaryKeyInferenceTuning;
import com.valmeto.metadata.profile.ProfileTuning;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.RecordFunction;
import com.valmeto.metadata.profile.VerbosePolicy;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.profiling.mapping.grouping.FunctionGroup;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Group.GroupType;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;
import com.valmeto.profiling.mapping.metadata.impl.GroupImpl;
import com.valmeto.profiling.mapping.metadata.impl.MappingImpl;
import com.valmeto.profiling.mapping.metadata.impl.PortImpl;
import com.valmeto.profiling.mapping.metadata.impl.TransformationImpl;
import com.valmeto.profiling.mapping.source.SourceCreatorSingleton;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;
import com.valmeto.profiling.mapping.utils.PropertiesReader;
import com.valmeto.profiling.mapping.utils.TargetUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 
 * This is a facade class for generating mappings to generate PK/UK,FDA relationships
 * 
 * It contains two functionalities
 *   1. Generate profiling mapping with selected candidate keys/uk (PK/UK/FD analysis)
 *   2. Generate mapping for creating verbose data for the selected uk based on the primary key analysis result
 *   
 */
public class TableInferenceFunctionHandler {

	/**
	 * Graph that every builder creates transformations in, links ports through and registers its
	 * transformations with.
	 */
	private final MappingImpl mapping;
	/**
	 * Taken from the first entry of the candidate key analysis list whatever the function kind; it
	 * supplies the function definition and the names of the record-key and function-key ports.
	 */
	private final FieldRecordFunctionContext funcCtxt;
	private final FunctionMappingMetadata functionMappingMetadata;
	private final RecordFunction functionDef;
	private final FunctionGroup functionGroup;
	/**
	 * Not final and null until createSource runs; createSource overwrites it on each call, and
	 * createDimUpdate, createExpression and createPivoter read it, so each of them must come after
	 * a createSource.
	 */
	private Map<ProfileableField, StructuralFeature> fieldToElementMap;
	
	/**
	 * Chosen in generateMapping from two checks: whether functionDef is a CandidateKeyEvalFunction
	 * and whether it reports itself as a validate function.
	 */
	private enum TableFunctionType {
		eCandidateKey,
		eCandidateKey_Validation,
		eFunctionalDependency,
		eFunctionalDependency_Validation
	}
	
	private final Set<ProfileableField> selectedFields = new LinkedHashSet<ProfileableField>();
	

	/**
	 * Only way to create a handler; the constructor does the context lookup.
	 */
	public static TableInferenceFunctionHandler newInstance(
			MappingImpl mapping, FunctionMappingMetadata functionMappingMetadata, FunctionGroup functionGroup) {
		return new TableInferenceFunctionHandler(mapping,functionMappingMetadata,functionGroup);
	}
	
	private TableInferenceFunctionHandler(MappingImpl mapping,FunctionMappingMetadata functionMappingMetadata, FunctionGroup functionGroup) {
		this.mapping = mapping;
		this.functionMappingMetadata = functionMappingMetadata;
		// Assumes the candidate key analysis list has at least one entry; only the first one is
		// used.
		this.funcCtxt = functionMappingMetadata.getCandidateKeyAnalysisList().get(0);
		// Cast to RecordFunction; later code casts it further to FunctionalDependencyFunction
		// whenever it is not a CandidateKeyEvalFunction.
		this.functionDef = (RecordFunction)funcCtxt.getFunctionDefinition();
		this.functionGroup = functionGroup;		
	}

	
	/**
	 * Any function that is not a CandidateKeyEvalFunction is treated as a functional dependency
	 * function. Example: a non-validating CandidateKeyEvalFunction gives eCandidateKey, which
	 * scans the profile task's tunings for a PrimaryKeyInferenceTuning and builds the mapping
	 * here; a validating one builds nothing in this class.
	 */
	public void generateMapping() {
		TableFunctionType tableFunctionType = null;
		if (functionDef instanceof CandidateKeyEvalFunction ){
			if ( functionDef.isValidateFunction() ){
				tableFunctionType = TableFunctionType.eCandidateKey_Validation;
			}else{
				tableFunctionType = TableFunctionType.eCandidateKey;
			}
		}else {
			if ( functionDef.isValidateFunction() ){
				tableFunctionType = TableFunctionType.eFunctionalDependency_Validation;
			}else{
				tableFunctionType = TableFunctionType.eFunctionalDependency;
			}
		}
		switch( tableFunctionType ){
			case eCandidateKey_Validation:
				CandidateKeyValidationHandler.newInstance(mapping, functionMappingMetadata, functionGroup).generateMapping();
				break;
			case eFunctionalDependency_Validation:
				FDAnalysisValidationHandler.newInstance(mapping, functionMappingMetadata, functionGroup).generateMapping();
				break;
			case eCandidateKey:{
				PrimaryKeyInferenceTuning keyInferenceTuning = null;
				// The first PrimaryKeyInferenceTuning found wins; any later ones are ignored.
				for (ProfileTuning profileTuning: functionGroup.getProfileTask().getProfileTunings()) {
	    			if (profileTuning instanceof PrimaryKeyInferenceTuning ) {
	    				keyInferenceTuning  = (PrimaryKeyInferenceTuning)profileTuning;
	    				break;
	    			}
	    		}
				// Checked only when assertions are enabled; otherwise a missing tuning reaches the
				// private generateMapping as null.
				assert keyInferenceTuning != null;
				generateMapping(tableFunctionType, keyInferenceTuning);
				break;
			}
			case eFunctionalDependency:{
				FunctionalDependencyTuning fdTuning = null;
				for (ProfileTuning profileTuning: functionGroup.getProfileTask().getProfileTunings()) {
	    			if (profileTuning instanceof FunctionalDependencyTuning ) {
	    				fdTuning   = (FunctionalDependencyTuning )profileTuning;
	    				break;
	    			}
	    		}
				assert fdTuning != null;
				generateMapping(tableFunctionType, fdTuning);
				break;
			}
			// Not reached, since all four enum values are handled above.
			default:
				assert false;
		}
	}
	
	
	
	/**
	 *This method is the entry point for the creation of mapping to perform Analysis of candidate keys and
	 *functional dependancy analysis
	 */
	private void generateMapping(TableFunctionType type, ProfileTuning tuning) {
		// 1. Add selected field to set
		selectedFields.addAll(functionDef.getSelectedFields());
		// For functional dependency analysis the dependent fields follow the selected (left-hand)
		// fields in selectedFields; a dependent that is already selected is not added again.
		if ( type == TableFunctionType.eFunctionalDependency ){
			selectedFields.addAll(((FunctionalDependencyFunction)functionDef).getDependentFields());
		}
		//2. Create database source 
		Transformation srcTx = createSource();
		//3. Create a dimension update for pms 
		Transformation dimupdateTx = createDimUpdate((GroupImpl)srcTx.getGroups().get(0));
		//4. Create the expression transformation
		Transformation exprTx = createExpression((GroupImpl)dimupdateTx.getGroups().get(1));
		// Only eCandidateKey reads PrimaryKeyInferenceTuning; the other type that reaches here,
		// eFunctionalDependency, reads FunctionalDependencyTuning, and either row limit is
		// narrowed to int.
		mapping.setDtmTestRows(type == TableFunctionType.eCandidateKey?(int)((PrimaryKeyInferenceTuning)tuning).getMaximumRows():
			(int)((FunctionalDependencyTuning)tuning).getMaximumRows());
		//5. Create pivoter custom transformation
		Transformation pivoterTx = createPivoter((GroupImpl)exprTx.getGroups().get(0));
		//6. Create sorter transformation 
		Transformation sorterTx = createSorter((GroupImpl)pivoterTx.getGroups().get(1));
		//7. Create structure inference transformation for the candidate key analysis
		Transformation structureInfTx =  createStructureInfCT((GroupImpl)sorterTx.getGroups().get(0),tuning, type);
		// Group indexes follow creation order in each builder: index 1 of the structure-inference
		// transformation is OutputGroup1 (results) and index 2 is OutputGroup2 (violations). In
		// this branch the same OutputGroup1 feeds both the field-level target and the aggregator,
		// whose single group at index 0 then feeds both summary targets.
		if ( type == TableFunctionType.eCandidateKey ){
			//8.1. Create function result fields target
			createFuncResFields((GroupImpl)structureInfTx.getGroups().get(1));
			//8.2 Create aggregate transformation ( Aggregate count of all the groups of UK ) 
			Transformation aggTx = createAggregateTxForCKE((GroupImpl)structureInfTx.getGroups().get(1));
			//9.1. Create function result smry target
			createFuncResSmry((GroupImpl)aggTx.getGroups().get(0));
			//9.2 Create UKE Result Smry 
			createCkeResSmry((GroupImpl)aggTx.getGroups().get(0));	
		}else {
			//-----------------------Create filter to get the determinant column information and store in target db-----------------------------
			Transformation filterTxDeterminant = createFilterForFD((GroupImpl)structureInfTx.getGroups().get(1),"FD_SIDE_ID_OUT = 0");
			// The side-0 filter keeps determinant rows, so FIELD_NAME in the field-level target
			// receives determinant column names.
			createFuncResFields((GroupImpl)filterTxDeterminant.getGroups().get(0));
			// The aggregator reads the unfiltered OutputGroup1, so its DETERMINANT_SIZE_@@@ count
			// sees the side-0 rows before the side-1 filter after it drops them.
			Transformation aggTx = createAggregateTxForFD((GroupImpl)structureInfTx.getGroups().get(1));
			
			//-----------------------Create filter to get the dependent column information and store in target db-----------------------------
			Transformation filterTxDependent = createFilterForFD((GroupImpl)aggTx.getGroups().get(0),"FD_SIDE_ID_OUT = 1");
			//8. Create function result smry target
			createFuncResSmry((GroupImpl)filterTxDependent.getGroups().get(0));
			// Both summary targets are fed from the same side-1 filter output, so they share its
			// row set.
			createFdaResSmry((GroupImpl)filterTxDependent.getGroups().get(0));			
		}
		
		
		//10. Create verbose smry data for output
		//11. Create source for the profiled data
		Transformation srcTx1 = createSource();
		//3. Create a dimension update for pms 
		Transformation dimupdateTx1 = createDimUpdate((GroupImpl)srcTx1.getGroups().get(0));
		//4. Create the expression transformation
		Transformation exprTx1 = createExpression((GroupImpl)dimupdateTx1.getGroups().get(1));
		//5. Create pivoter custom transformation
		Transformation pivoterTx1 = createPivoter((GroupImpl)exprTx1.getGroups().get(0));
		///6. Create a joiner transformation 
		Transformation joinerTx =  createJoinerTransformation(structureInfTx.getGroups().get(2),pivoterTx1.getGroups().get(1));
		//7. Create verbose smry data target
		createRecordVerboseSmryDataTarget((GroupImpl)joinerTx.getGroups().get(2));
	}
	
	
	
	
	/**
	 *This method is used to create a database source for a mapping.It returns the database source transformation
	 */
	
	private Transformation createSource() {
		// Called twice per mapping: once for the analysis chain and once for the chain that is
		// joined with the violations. The second chain repeats source, dimension update,
		// expression and pivoter without a sorter, and its pivoter output becomes the joiner's
		// detail side.
		ProfileableRecord profileableRecord = ((RecordFunction)funcCtxt.getFunctionDefinition()).getProfileRecord();

		fieldToElementMap = 
			MappingGenUtil.buildProfileableFieldToDataAccessElementMap(profileableRecord);

		// Each call rebuilds fieldToElementMap from the record, and the ArrayList copy hands
		// selectedFields over in insertion order.
		return SourceCreatorSingleton.getInstance().getSourceCreator().createSource(profileableRecord, 
				fieldToElementMap, new ArrayList<ProfileableField>(selectedFields), mapping,false);
	}

	
	
	/**
	 *This method returns the 'dimension update' transformation to be used
	 */
	
	private Transformation createDimUpdate(GroupImpl srcGroup){
		//Create the dimension update transformation
		Transformation dimupdateTx = 
			new TransformationImpl(mapping,Transformation.Type.eCustomTransformation,"t_DP_DIMUPDATE");
		// The same two properties name the module and function for each custom transformation
		// built in this class, as in createPivoter and createStructureInfCT.
		dimupdateTx.setProperty("MODULE_NAME@@@","idpdimupdate");
		dimupdateTx.setProperty("FUNCTION_NAME@@@","dimupdate");
		// Input group created first and output group second, so generateMapping's
		// getGroups().get(1) picks OutputGroup1.
		Group dimupdateInputGroup  = new GroupImpl(GroupType.eInputGroup,"InputGroup1",dimupdateTx) ;
		Group dimupdateOutputGroup = new GroupImpl(GroupType.eOutputGroup,"OutputGroup1",dimupdateTx) ;


		//create and link the port groups from source to the dimension update transformation
		for (ProfileableField field : selectedFields){
			StructuralFeature element = fieldToElementMap.get(field);
			mapping.createAndLink(srcGroup,dimupdateInputGroup,element.getName(),element.getName());
			dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup,element.getName()).
					setIsInput(false).
					setIsOutput(true).
					setType((DataType)element.getType()).
					setPrecision(element.getPrecision()).
					setScale(element.getScale()).build());
		}
		// These four integer output ports have no matching input. They carry the two profile keys
		// and the ports named by the context's record key and function key, which createPivoter
		// later reads by the same names.
		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup,"PROFILE_VERSION_KEY_@@@").
				setIsInput(false).
				setIsOutput(true).
				setType(Platform.integerDT).
				setPrecision(10).
				setScale(0).build());
		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup,"PROFILE_RUN_KEY_@@@").
				setIsInput(false).
				setIsOutput(true).
				setType(Platform.integerDT).
				setPrecision(10).
				setScale(0).build());
		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup,funcCtxt.getRecordKey()).
				setIsInput(false).
				setIsOutput(true).
				setType(Platform.integerDT).
				setPrecision(10).
				setScale(0).build());
		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup,funcCtxt.getFunctionKey()).
				setIsInput(false).
				setIsOutput(true).
				setType(Platform.integerDT).
				setPrecision(10).
				setScale(0).build());
		//Add dimensionupdate transformation to mapping
		mapping.addTransformation(dimupdateTx);
		
		ConnectInfo tgtConnectInfo = functionMappingMetadata.getTargetConnectInfo();
		// Dimension-update properties are added after the transformation is registered, using the
		// target connection from the function mapping metadata and the function group.
		MappingGenUtil.addDimensionUpdateProperties(dimupdateTx,tgtConnectInfo,functionGroup);
		return dimupdateTx;
	}
	
	/**
	 *This method creates an expression transformation and returns the same.
	 *It converts the date/text fields to char data type and add an additional field containing the name of the field
	 *that is processed.
	 */
	
	private Transformation createExpression(GroupImpl inputGroup) {
		//Create expression transformation
		Transformation exprTx = new TransformationImpl(mapping,Transformation.Type.eExpression,"t_DP_EXPRESSION");
		// Linking the whole dimension-update output group into this single input-output group
		// makes all its ports, the profile and key ports among them, reachable here by name, which
		// createPivoter relies on.
		Group exprGroup = new GroupImpl(GroupType.eInputOutputGroup,null,exprTx);
		mapping.link(inputGroup, exprGroup);

	
		for (ProfileableField field : selectedFields){
			StructuralFeature element = fieldToElementMap.get(field);
			// Fields that need conversion, and date fields, get an extra string port whose name
			// ends in "@", computed by TO_CHAR. For an element named ORDER_DATE this is port
			// ORDER_DATE@ with expression TO_CHAR(ORDER_DATE); createPivoter detects such ports by
			// that suffix.
			if ( MappingGenUtil.needsConversion(element) ||
					element.getType() == Platform.dateDT )  {
				exprGroup.addPort(new PortImpl.Builder(exprGroup,element.getName() + "@").
						setIsInput(false).
						setIsOutput(true).
						setType(Platform.stringDT).
						setPrecision(MappingGenUtil.getStringLengthForData(element)).
						setScale(0).
						setPortExpression("TO_CHAR(" + element.getName() + ")").build());

			}							    
			// A constant per field holding the field's name in single quotes after
			// escapeSingleQuote, named by the rule set builder's column index. Both chains produce
			// the same text, which lets the later join match ColumnName@@@ against the column
			// names coming out of structure inference.
			exprGroup.addPort(new PortImpl.Builder(exprGroup,"ColumnName@@@_" + functionGroup.getRuleSetBuilder().getColumnIndex(field)).
					setIsInput(false).
					setIsOutput(true).
					setType(Platform.stringDT).
					setPrecision(255).
					setScale(0).
					setPortExpression("'" + MappingGenUtil.escapeSingleQuote(field.getName()) + "'").build());
		}
			
		//create variable to keep track of row number
		exprGroup.addPort(new PortImpl.Builder(exprGroup,"RowNumber@@@_Var").
				setIsInput(false).
				setIsVariable(true).
				setIsOutput(false).
				setType(Platform.integerDT).
				setPrecision(10).
				setScale(0).
				setPortExpression("RowNumber@@@_Var + 1").build());
			
		// RowNumber@@@_Var adds one to its own previous value on each row, so this output is a
		// running row number; structure inference takes it as ROW_ID, and the joiner uses it as a
		// join key.
		exprGroup.addPort(new PortImpl.Builder(exprGroup,"RowNumber@@@").
				setIsInput(false).
				setIsOutput(true).
				setType(Platform.integerDT).
				setPrecision(10).
				setScale(0).
				setPortExpression("RowNumber@@@_Var").build());
		
		

		// The ordinal depends on the declaration order of VerbosePolicy and is written into the
		// port as a literal expression, so reordering that enum changes what VERBOSE_TYPE
		// receives.
		int verboseType = VerbosePolicy.INVALID_ROWS.ordinal();
		exprGroup.addPort(new PortImpl.Builder(exprGroup,"VERBOSE_MODE_@@@").
				setIsInput(false).
				setIsOutput(true).
				setType(Platform.integerDT).
				setPrecision(10).
				setScale(0).
				setPortExpression(verboseType + "").build());
		
		
		//Add expression transformation to mapping
		mapping.addTransformation(exprTx);
		return exprTx;
	}

	
	
	/**
	 *This method creates a filter transformation with the given condition, linked to all ports
	 *of the input group, and returns the same.
	 */
	
	
	private Transformation createFilterForFD(Group inputGroup, String condition){
		// The condition string is stored as given. Linking the whole input group passes every port
		// through unchanged, so downstream targets still find the structure-inference port names.
		Transformation filterTx = new TransformationImpl(mapping, Transformation.Type.eFilter, "t_DP_FILTER");
		Group filterGroup = new GroupImpl(GroupType.eInputOutputGroup, null, filterTx);
		filterTx.setProperty("FILTER_CONDITION@@@",condition);
		mapping.link(inputGroup, filterGroup);
		mapping.addTransformation(filterTx);
		return filterTx;
	}
	
	
	/**
	 *This pivoter transformation will create pivoted rows containing info describing the row id,
	 *column name, column value.
	 */
	
	private Transformation createPivoter(GroupImpl inputGroup) {
		Transformation pivoterTx =  new TransformationImpl(mapping,
				Transformation.Type.eCustomTransformation, 
				"t_DP_PVT_MASTER_VERBOSE");

		pivoterTx.setProperty("MODULE_NAME@@@", "pmdppivoter");
		pivoterTx.setProperty("FUNCTION_NAME@@@", "dppivoter");  
		
		// Input group created first and output group second, so index 1 in generateMapping is
		// OutputGroup1.
		GroupImpl pivoterInGroup  = new GroupImpl(GroupType.eInputGroup,"InputGroup1",pivoterTx);
		GroupImpl pivoterOutGroup = new GroupImpl(GroupType.eOutputGroup,"OutputGroup1",pivoterTx);
		
		//Link the expression output ports to the input port group of pivoter
		mapping.createAndLink(inputGroup,pivoterInGroup,"PROFILE_VERSION_KEY_@@@","PROFILE_VERSION_KEY_@@@_in1");
		mapping.createAndLink(inputGroup,pivoterInGroup,"PROFILE_RUN_KEY_@@@","PROFILE_RUN_KEY_@@@_in1");
		// The function key enters from the port named by the context but leaves the pivoter as
		// FUNCTION_KEY_@@@, the name createStructureInfCT links.
		mapping.createAndLink(inputGroup,pivoterInGroup,funcCtxt.getFunctionKey(),"FUNCTION_KEY_@@@_in1");
		mapping.createAndLink(inputGroup,pivoterInGroup,"RowNumber@@@","RowNumber@@@_in1");
		mapping.createAndLink(inputGroup,pivoterInGroup,"VERBOSE_MODE_@@@","VERBOSE_MODE_@@@_in1");
		mapping.createAndLink(inputGroup,pivoterInGroup,funcCtxt.getRecordKey(),funcCtxt.getRecordKey()+"_in1");
		// Numbers the per-field input pairs from 1 in selectedFields order; with three fields the
		// inputs are ColumnName@@@_in1 to _in3 and ColumnValue@@@_in1 to _in3.
		int index = 1;
		for (ProfileableField field : selectedFields){
			
			StructuralFeature sf = fieldToElementMap.get(field);
			
			mapping.createAndLink(inputGroup,pivoterInGroup,"ColumnName@@@_" + functionGroup.getRuleSetBuilder().getColumnIndex(field),"ColumnName@@@_in" + index);
			
			// Uses the "@" TO_CHAR port from createExpression when it exists, otherwise the raw
			// element port, so each field feeds exactly one value slot.
			if ( inputGroup.getPort(sf.getName() + "@") != null  ){
				// to-char port created for the  port
				mapping.createAndLink(inputGroup,pivoterInGroup,sf.getName() + "@","ColumnValue@@@_in" + index);
			} else{
				mapping.createAndLink(inputGroup,pivoterInGroup,sf.getName(),"ColumnValue@@@_in" + index);
			}
			
			index++;
		}
		// Eight output ports, the same whatever the field count: one column name and value
		// together with the row's keys, row number and verbose mode. ColumnValue@@@ is a
		// 255-character string for every field type.
		pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "PROFILE_VERSION_KEY_@@@").
				setIsInput(false).
				setIsOutput(true).
				setType(Platform.integerDT).
				setPrecision(10).
				setScale(0).build());
		
		pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "PROFILE_RUN_KEY_@@@").
				setIsInput(false).
				setIsOutput(true).
				setType(Platform.integerDT).
				setPrecision(10).
				setScale(0).build());
		
		pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "FUNCTION_KEY_@@@").
				setIsInput(false).
				setIsOutput(true).
				setType(Platform.integerDT).
				setPrecision(10).
				setScale(0).build());
		
		pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "ColumnName@@@").
				setIsInput(false).
				setIsOutput(true).
				setType(Platform.stringDT).
				setPrecision(255).
				setScale(0).build());
		
		pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "ColumnValue@@@").
				setIsInput(false).
				setIsOutput(true).
				setType(Platform.stringDT).
				setPrecision(255).
				setScale(0).build());
		
		pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "RowNumber@@@").
				setIsInput(false).
				setIsOutput(true).
				setType(Platform.integerDT).
				setPrecision(10).
				setScale(0).build());
		
		pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "VERBOSE_MODE_@@@").
				setIsInput(false).
				setIsOutput(true).
				setType(Platform.integerDT).
				setPrecision(10).
				setScale(0).build());
		
		pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, funcCtxt.getRecordKey()).
				setIsInput(false).
				setIsOutput(true).
				setType(Platform.integerDT).
				setPrecision(10).
				setScale(0).build());
		mapping.addTransformation(pivoterTx);
		return pivoterTx;
	}
	
	
	
	
	/**
	 *Create a sorter which sorts the pivoted data on column name, column value and row number
	 */
	private Transformation createSorter(GroupImpl inputGroup) {
		Transformation sorterTx = new TransformationImpl(mapping,Transformation.Type.eSorter, "t_DP_SORTER");
		// The single input-output group is index 0, as generateMapping reads it.
		Group sorterGroup = new GroupImpl(GroupType.eInputOutputGroup,null,sorterTx);
		mapping.link(inputGroup,sorterGroup);


		// Linking copies every pivoter output port into this group; only ColumnName@@@,
		// ColumnValue@@@ and RowNumber@@@ are flagged as sort keys.
		for(Port port : sorterGroup.getAllPorts()  ){
			if (  port.getName().equals( "ColumnName@@@")|| port.getName().equals( "ColumnValue@@@") || port.getName().equals( "RowNumber@@@") ){
				port.setIsSorted(true);
			}	
		}	
		
		mapping.addTransformation(sorterTx);
		return sorterTx;
	}
	
	
	/**
	 * Sets the structure-inference properties from the tuning and the selected fields, then
	 * declares one input group and two output groups whose port names the downstream targets,
	 * filters, aggregators and joiner look up.
	 */
	private Transformation createStructureInfCT(GroupImpl inputGroup,ProfileTuning tuning,TableFunctionType type){
		Transformation structInfTx = new TransformationImpl(mapping, Transformation.Type.eCustomTransformation, "t_DP_STRUCTINF");

		structInfTx.setProperty("MODULE_NAME@@@", "pmdpstructureinf");
		structInfTx.setProperty("FUNCTION_NAME@@@", "dpstructureinf");  
		
		structInfTx.setProperty("TEMP_DISKS","$PMTempDir");		
		
		// Zero defaults; each branch sets either the percent-based or the row-count violation
		// property, never both.
		double maxViolatedRowsPercent = 0.0;
		long maxViolatedRows = 0;
		long maxKeyColumns= 0;
		long maxInputRows = 0;
		long columnSetSize = 0;
		int stspFunctions = 0;
		if ( type == TableFunctionType.eCandidateKey ){
			PrimaryKeyInferenceTuning keyInferenceTuning = (PrimaryKeyInferenceTuning)tuning;
			if (keyInferenceTuning.isMinimumPercentConfidence() ){
				// The percent limit is the complement of the minimum confidence: a 95 percent
				// minimum gives MAX_VIOLATED_ROW_CK_PERC of "5.0".
				maxViolatedRowsPercent = 100.0f -  keyInferenceTuning.getMinimumConfidencePercent();
				structInfTx.setProperty("MAX_VIOLATED_ROW_CK_PERC", maxViolatedRowsPercent +"");
			} else {
				maxViolatedRows = keyInferenceTuning.getMaximumViolationRows();
				structInfTx.setProperty("MAX_VIOLATED_ROW_CK", maxViolatedRows +"");
			}
			maxKeyColumns  = keyInferenceTuning.getMaxKeyColumns() ;
			maxInputRows   = keyInferenceTuning.getMaximumRows();
			// Number of distinct selected fields; for functional dependencies this also counts
			// dependents, each once.
			columnSetSize  = selectedFields.size();
			// Set to 1 here and to 2 in the functional dependency branch.
			stspFunctions = 1;
		}else{
			FunctionalDependencyTuning fdTuning = (FunctionalDependencyTuning)tuning;
			if (fdTuning.isMinimumPercentConfidence() ){
				maxViolatedRowsPercent = 100.0f -  fdTuning.getMinimumConfidencePercent();
				structInfTx.setProperty("MAX_VIOLATED_ROW_FD_PERC", maxViolatedRowsPercent +"");
			} else {
				maxViolatedRows = fdTuning.getMaximumViolationRows();
				structInfTx.setProperty("MAX_VIOLATED_ROW_FD", maxViolatedRows+"");
			}
			
			maxKeyColumns  = fdTuning.getMaxDeterminantColumns() ;
			maxInputRows   = fdTuning.getMaximumRows();
			columnSetSize  = selectedFields.size();
			stspFunctions  = 2;
			structInfTx.setProperty("MAX_FD_TO_LOAD", fdTuning.getMaximumDependenciesReturned()+"");
			// Inverted flag: "0" when all dependencies are to be returned, "1" otherwise.
			structInfTx.setProperty("IS_FD_MINIMAL_COVER", (fdTuning.isAllDependenciesReturned() ? "0" : "1"));
			StringBuffer lhs_list_buff = new StringBuffer();
			// The left-hand list comes from functionDef's selected fields only, not from
			// selectedFields, so dependents are left out; names are profileable field names joined
			// with commas.
			for(ProfileableField field : functionDef.getSelectedFields() ){
				lhs_list_buff.append(field.getName());
				lhs_list_buff.append(",");
			}
			String lhs_list = lhs_list_buff.toString();
			// Drops the trailing comma, so fields A and B give "A,B," and then "A,B". With no
			// fields the string is empty and substring(0, -1) throws
			// StringIndexOutOfBoundsException; the right-hand list below behaves the same.
			lhs_list = lhs_list.substring(0, lhs_list.length() - 1);
			structInfTx.setProperty("FD_LHS_LIST", lhs_list);

			
			StringBuffer rhs_list_buff = new StringBuffer();
			for(ProfileableField field : ((FunctionalDependencyFunction)functionDef).getDependentFields()){
				rhs_list_buff.append(field.getName());
				rhs_list_buff.append(",");
			}
			String rhs_list = rhs_list_buff.toString();
			rhs_list = rhs_list.substring(0, rhs_list.length() - 1);
			structInfTx.setProperty("FD_RHS_LIST", rhs_list);
			
			// Boolean.parseBoolean is true only for "true", ignoring case, so an absent property
			// gives 1 and any other text gives 0.
			Integer aggresivePrune = Boolean.parseBoolean( PropertiesReader.getInstance().getProperty("AggresivePruningEnabled", "true") )?1:0;
			structInfTx.setProperty("AGGRESIVE_PRUNING_FLAG", aggresivePrune.toString());
			
		}
		// Written for both kinds after the branch; MAX_INPUT_ROWS uses the same row limit that
		// generateMapping passes to setDtmTestRows.
		structInfTx.setProperty("MAX_KEY_COLUMNS", maxKeyColumns+"");
		structInfTx.setProperty("MAX_INPUT_ROWS", maxInputRows+"");
		structInfTx.setProperty("COLUMN_SET_SIZE",columnSetSize+"");
		structInfTx.setProperty("STSP_FUNCTIONS",stspFunctions+"");
		// Passed through as text, defaulting to "-1" when the property is absent.
		structInfTx.setProperty("STSP_MAX_DISK_CACHE_SIZE",PropertiesReader.getInstance().getProperty("FdCkMaxDiskCacheSize", "-1"));


		// Created in the order input, OutputGroup1, OutputGroup2, so generateMapping reads results
		// at index 1 and violations at index 2.
		GroupImpl structInGroup  = new GroupImpl(GroupType.eInputGroup,"InputGroup1",structInfTx);
		GroupImpl structOutGroup = new GroupImpl(GroupType.eOutputGroup,"OutputGroup1",structInfTx);
		GroupImpl structOutGroup2 = new GroupImpl(GroupType.eOutputGroup,"OutputGroup2",structInfTx);
		
		// Only six sorted pivoter ports go in, renamed to the names set here. Record key and
		// verbose mode are not passed in; the verbose target gets them through the joiner.
		mapping.createAndLink(inputGroup,structInGroup,"PROFILE_VERSION_KEY_@@@","PROFILE_VERSION_KEY");
		mapping.createAndLink(inputGroup,structInGroup,"PROFILE_RUN_KEY_@@@","PROFILE_RUN_KEY");
		mapping.createAndLink(inputGroup,structInGroup,"FUNCTION_KEY_@@@","FUNCTION_KEY");
		mapping.createAndLink(inputGroup,structInGroup,"RowNumber@@@","ROW_ID");
		mapping.createAndLink(inputGroup,structInGroup,"ColumnName@@@","COLUMN_NAME");
		mapping.createAndLink(inputGroup,structInGroup,"ColumnValue@@@","COLUMN_VALUE");
		structOutGroup.addPort(new PortImpl.Builder(structOutGroup, "PROFILE_VERSION_KEY_OUT").
		    	setIsInput(false).setIsOutput(true).
		    	setType(Platform.integerDT).
		    	setPrecision(10).
		    	setScale(0).build());
		structOutGroup.addPort(new PortImpl.Builder(structOutGroup, "PROFILE_RUN_KEY_OUT").
		    	setIsInput(false).setIsOutput(true).
		    	setType(Platform.integerDT).
		    	setPrecision(10).
		    	setScale(0).build());
		structOutGroup.addPort(new PortImpl.Builder(structOutGroup, "FUNCTION_KEY_OUT").
		    	setIsInput(false).setIsOutput(true).
		    	setType(Platform.integerDT).
		    	setPrecision(10).
		    	setScale(0).build());
		// Tests functionDef directly rather than the type argument; for the kinds that reach here
		// the two agree. Candidate key results carry CANDIDATE_KEY_ROW_ID_OUT and
		// CANDIDATE_KEY_COLUMN_NAME_OUT, whose presence createFuncResSmry and createFuncResFields
		// test to choose their ports.
		if ( functionDef instanceof CandidateKeyEvalFunction ){
			structOutGroup.addPort(new PortImpl.Builder(structOutGroup, "CANDIDATE_KEY_ROW_ID_OUT").
			    	setIsInput(false).setIsOutput(true).
			    	setType(Platform.integerDT).
			    	setPrecision(10).
			    	setScale(0).build());			
			structOutGroup.addPort(new PortImpl.Builder(structOutGroup, "CANDIDATE_KEY_COLUMN_NAME_OUT").
			    	setIsInput(false).setIsOutput(true).
			    	setType(Platform.stringDT).
			    	setPrecision(255).
			    	setScale(0).build());		
			
			structOutGroup.addPort(new PortImpl.Builder(structOutGroup, "UNIQUE_COUNT").
			    	setIsInput(false).setIsOutput(true).
			    	setType(Platform.integerDT).
			    	setPrecision(10).
			    	setScale(0).build());
			// Decimal with precision 5 and scale 2 holds values up to 999.99, so 100.00 fits.
			structOutGroup.addPort(new PortImpl.Builder(structOutGroup, "VALID_ROWS_PERCENT").
			    	setIsInput(false).setIsOutput(true).
			    	setType(Platform.decimalDT).
			    	setPrecision(5).
			    	setScale(2).build());
				
			structOutGroup.addPort(new PortImpl.Builder(structOutGroup, "CK_NULL_COUNT").
			    	setIsInput(false).setIsOutput(true).
			    	setType(Platform.integerDT).
			    	setPrecision(10).
			    	setScale(0).build());	
			
			structOutGroup.addPort(new PortImpl.Builder(structOutGroup, "TOTAL_ROWS").
			    	setIsInput(false).setIsOutput(true).
			    	setType(Platform.integerDT).
			    	setPrecision(10).
			    	setScale(0).build());	
		}else {
			structOutGroup.addPort(new PortImpl.Builder(structOutGroup, "FD_ROW_ID_OUT").
			    	setIsInput(false).setIsOutput(true).
			    	setType(Platform.integerDT).
			    	setPrecision(10).
			    	setScale(0).build());	
			
			// The FD filters test this port for 0 and 1, and the FD aggregator counts side-0 rows
			// from it.
			structOutGroup.addPort(new PortImpl.Builder(structOutGroup, "FD_SIDE_ID_OUT").
			    	setIsInput(false).setIsOutput(true).
			    	setType(Platform.integerDT).
			    	setPrecision(10).
			    	setScale(0).build());			
			
			structOutGroup.addPort(new PortImpl.Builder(structOutGroup, "FD_COLUMN_NAME_OUT").
			    	setIsInput(false).setIsOutput(true).
			    	setType(Platform.stringDT).
			    	setPrecision(255).
			    	setScale(0).build());	
			
			structOutGroup.addPort(new PortImpl.Builder(structOutGroup, "UNIQUE_COUNT").
				setIsInput(false).setIsOutput(true).
				setType(Platform.integerDT).
				setPrecision(10).
				setScale(0).build());
			structOutGroup.addPort(new PortImpl.Builder(structOutGroup, "VALID_ROWS_PERCENT").
				setIsInput(false).setIsOutput(true).
				setType(Platform.decimalDT).
				setPrecision(5).
				setScale(2).build());
			
			structOutGroup.addPort(new PortImpl.Builder(structOutGroup, "FD_NULL_COUNT").
				setIsInput(false).setIsOutput(true).
				setType(Platform.integerDT).
				setPrecision(10).
				setScale(0).build());
			
			structOutGroup.addPort(new PortImpl.Builder(structOutGroup, "TOTAL_ROWS").
				setIsInput(false).setIsOutput(true).
				setType(Platform.integerDT).
				setPrecision(10).
				setScale(0).build());
		}
		// The same for both kinds; VIOLATED_COLUMN_NAME_OUT and VIOLATED_ROW_NUM_OUT are the keys
		// the joiner matches against the pivoted rows.
		structOutGroup2.addPort(new PortImpl.Builder(structOutGroup2, "PROFILE_VERSION_KEY_OUT").
		    	setIsOutput(true).
		    	setType(Platform.integerDT).
		    	setPrecision(10).
		    	setScale(0).build());
		structOutGroup2.addPort(new PortImpl.Builder(structOutGroup2, "PROFILE_RUN_KEY_OUT").
		    	setIsOutput(true).
		    	setType(Platform.integerDT).
		    	setPrecision(10).
		    	setScale(0).build());
		structOutGroup2.addPort(new PortImpl.Builder(structOutGroup2, "FUNCTION_KEY_OUT").
		    	setIsOutput(true).
		    	setType(Platform.integerDT).
		    	setPrecision(10).
		    	setScale(0).build());	
		structOutGroup2.addPort(new PortImpl.Builder(structOutGroup2, "VIOLATED_ROW_ID_OUT").
		    	setIsOutput(true).
		    	setType(Platform.integerDT).
		    	setPrecision(10).
		    	setScale(0).build());
		structOutGroup2.addPort(new PortImpl.Builder(structOutGroup2, "VIOLATED_ROW_NUM_OUT").
		    	setIsOutput(true).
		    	setType(Platform.integerDT).
		    	setPrecision(10).
		    	setScale(0).build());
		structOutGroup2.addPort(new PortImpl.Builder(structOutGroup2, "VIOLATED_COLUMN_NAME_OUT").
		    	setIsOutput(true).
		    	setType(Platform.stringDT).
		    	setPrecision(255).
		    	setScale(0).build());
		structOutGroup2.addPort(new PortImpl.Builder(structOutGroup2, "VIOLATED_FREQUENCY_COUNT_OUT").
		    	setIsOutput(true).
		    	setType(Platform.integerDT).
		    	setPrecision(10).
		    	setScale(0).build());
		
		structInfTx.setProperty("PARTITION_POINT_ENABLED@@@", "true");
		mapping.addTransformation(structInfTx);
		return structInfTx;
	}	

	/**
	 * The master side is the structure-inference violation group and the detail side is the
	 * pivoted second chain. Every port of each input is copied into its own group and mirrored by
	 * name, type, precision and scale into the output group.
	 */
	private Transformation createJoinerTransformation(Group inputGroup1,
			Group inputGroup2) {

		Transformation joinerTx = new TransformationImpl(mapping, Transformation.Type.eJoiner, "t_DP_Joiner");
		Group masterGroup = new GroupImpl(GroupType.eInputOutputGroup,"master",joinerTx);
		Group detailGroup = new GroupImpl(GroupType.eInputOutputGroup,"detail",joinerTx);
		Group outputGroup = new GroupImpl(GroupType.eOutputGroup,null,joinerTx);
		// Registered before its ports exist; groups are created as master, detail, output, so the
		// output group sits at index 2, where generateMapping reads it.
		mapping.addTransformation(joinerTx);

		for(Port port : inputGroup1.getAllPorts() ){

			Port masterPort = mapping.createAndLink(inputGroup1, masterGroup, port.getName(), port.getName());
			// Only ports copied from the first input are flagged as master.
			masterPort.setIsMaster(true);
			outputGroup.addPort(new PortImpl.Builder(outputGroup, port.getName()).
					setIsInput(false).
					setIsOutput(true).
					setType(masterPort.getDatatype()).
					setPrecision(masterPort.getPrecision()).
					setScale(masterPort.getScale()).build());
		}

		for(Port port : inputGroup2.getAllPorts() ){
			Port detailPort = mapping.createAndLink(inputGroup2, detailGroup, port.getName(), port.getName());
			outputGroup.addPort(new PortImpl.Builder(outputGroup, port.getName()).
					setIsInput(false).
					setIsOutput(true).
					setType(detailPort.getDatatype()).
					setPrecision(detailPort.getPrecision()).
					setScale(detailPort.getScale()).build());
		}
		// The inner join pairs VIOLATED_COLUMN_NAME_OUT with ColumnName@@@ and
		// VIOLATED_ROW_NUM_OUT with RowNumber@@@ by list position, so only pivoted cells of a
		// reported violation pass, each bringing its ColumnValue@@@. Since RowNumber@@@ is a
		// running count, a match needs the second source pass to yield rows in the same order as
		// the first.
		joinerTx.getPropertyMap().put("JOIN_TYPE", "INNER");
		// Input is declared unsorted; the second chain has no sorter.
		joinerTx.getPropertyMap().put("SORTED_INPUT@@@","false");
		joinerTx.getPropertyMap().put("RIGHT_JOINS", Arrays.asList("VIOLATED_COLUMN_NAME_OUT","VIOLATED_ROW_NUM_OUT"));
		joinerTx.getPropertyMap().put("LEFT_JOINS", Arrays.asList("ColumnName@@@","RowNumber@@@"));
		joinerTx.setProperty("PARTITION_POINT_ENABLED@@@", "true");
		return joinerTx;
	}
	
	private void createRecordVerboseSmryDataTarget(GroupImpl inputGroup) {
		Table riaResSmry = TargetUtil.getInstance().createRecordVerboseSmryDataTarget();
		Transformation ckeResSmryTx = new TransformationImpl(mapping, 	Transformation.Type.eTargetTransformation,
		"t_DP_IDP_VERBOSE_SMRY_DATA");

		Group targetGroup  = new GroupImpl(GroupType.eInputGroup,null,ckeResSmryTx);

		ckeResSmryTx.setProperty("TARGET_TABLE", riaResSmry);
		ckeResSmryTx.setProperty("TARGET_CONNECT_INFO", functionMappingMetadata.getTargetConnectInfo());
		
		// Takes violation ids, row numbers, column names and frequency counts from the master
		// side, and the value, verbose mode and record key from the pivoted detail side; both are
		// reachable because the joiner output holds ports from both inputs.
		mapping.createAndLink(inputGroup,targetGroup,"PROFILE_VERSION_KEY_OUT","PROFILE_VERSION_KEY");
		mapping.createAndLink(inputGroup,targetGroup,"PROFILE_RUN_KEY_OUT","PROFILE_RUN_KEY");
		mapping.createAndLink(inputGroup,targetGroup,"FUNCTION_KEY_OUT","FUNCTION_KEY");
		mapping.createAndLink(inputGroup,targetGroup,"VIOLATED_ROW_ID_OUT","ROW_IDENTIFIER");
		mapping.createAndLink(inputGroup,targetGroup,"VIOLATED_ROW_NUM_OUT","DP_ROW_NUMBER");
		mapping.createAndLink(inputGroup,targetGroup,"VERBOSE_MODE_@@@","VERBOSE_TYPE");
		mapping.createAndLink(inputGroup,targetGroup,funcCtxt.getRecordKey(),"RECORD_KEY");
		mapping.createAndLink(inputGroup,targetGroup,"VIOLATED_COLUMN_NAME_OUT","FIELD_NAME");
		mapping.createAndLink(inputGroup,targetGroup,"ColumnValue@@@","FIELD_VALUE");
		mapping.createAndLink(inputGroup,targetGroup,"VIOLATED_FREQUENCY_COUNT_OUT","FREQUENCY_COUNT");
		

		mapping.addTransformation(ckeResSmryTx);
		
		
	}
	
	/**
	 *Create the cke result summary data target
	 */
	private void createCkeResSmry(GroupImpl inputGroup) {
		// Stores the aggregated candidate key results keyed by row id; CK_NULL_COUNT lands in the
		// table's NULL_COUNT column.
		Table riaResSmry = TargetUtil.getInstance().createCKEResSmry();
		Transformation ckeResSmryTx = new TransformationImpl(mapping, 	Transformation.Type.eTargetTransformation,
		"t_DP_IDP_CKE_RES_SMRY");

		Group targetGroup  = new GroupImpl(GroupType.eInputGroup,null,ckeResSmryTx);

		ckeResSmryTx.setProperty("TARGET_TABLE", riaResSmry);
		ckeResSmryTx.setProperty("TARGET_CONNECT_INFO", functionMappingMetadata.getTargetConnectInfo());
		
		mapping.createAndLink(inputGroup,targetGroup,"PROFILE_VERSION_KEY_OUT","PROFILE_VERSION_KEY");
		mapping.createAndLink(inputGroup,targetGroup,"PROFILE_RUN_KEY_OUT","PROFILE_RUN_KEY");
		mapping.createAndLink(inputGroup,targetGroup,"FUNCTION_KEY_OUT","FUNCTION_KEY");
		mapping.createAndLink(inputGroup,targetGroup,"CANDIDATE_KEY_ROW_ID_OUT","ROW_IDENTIFIER");
		mapping.createAndLink(inputGroup,targetGroup,"UNIQUE_COUNT","UNIQUE_COUNT");
		mapping.createAndLink(inputGroup,targetGroup,"VALID_ROWS_PERCENT","VALID_ROWS_PERCENT");
		mapping.createAndLink(inputGroup,targetGroup,"CK_NULL_COUNT","NULL_COUNT");
		mapping.createAndLink(inputGroup,targetGroup,"TOTAL_ROWS","TOTAL_ROWS");
			
		mapping.addTransformation(ckeResSmryTx);
		
	}	

	
	

	private Transformation createAggregateTxForFD(GroupImpl inputGroup) {
		Transformation aggTx = new TransformationImpl(mapping, Transformation.Type.eAggregator, "t_DP_Agg_1");
		GroupImpl aggGroup = new GroupImpl(GroupType.eInputOutputGroup,null,aggTx);
		
		mapping.createAndLink(inputGroup,aggGroup,"PROFILE_VERSION_KEY_OUT","PROFILE_VERSION_KEY_OUT");
		mapping.createAndLink(inputGroup,aggGroup,"PROFILE_RUN_KEY_OUT","PROFILE_RUN_KEY_OUT");
		// Grouping by function key and dependency row id yields one output row per pair; the other
		// linked ports are not group-by ports.
		mapping.createAndLink(inputGroup,aggGroup,"FUNCTION_KEY_OUT","FUNCTION_KEY_OUT").setIsGroupBy(true);
		mapping.createAndLink(inputGroup,aggGroup,"FD_ROW_ID_OUT","FD_ROW_ID_OUT").setIsGroupBy(true);
		mapping.createAndLink(inputGroup,aggGroup,"FD_COLUMN_NAME_OUT","FD_COLUMN_NAME_OUT");
		mapping.createAndLink(inputGroup,aggGroup,"FD_SIDE_ID_OUT","FD_SIDE_ID_OUT");
		mapping.createAndLink(inputGroup,aggGroup,"UNIQUE_COUNT","UNIQUE_COUNT");
		mapping.createAndLink(inputGroup,aggGroup,"VALID_ROWS_PERCENT","VALID_ROWS_PERCENT");
		mapping.createAndLink(inputGroup,aggGroup,"FD_NULL_COUNT","FD_NULL_COUNT");
		mapping.createAndLink(inputGroup,aggGroup,"TOTAL_ROWS","TOTAL_ROWS");
		// Counts rows in a group whose side is 0 and whose column name is not the literal 'Empty
		// Set'. Example: a dependency with determinant rows A and B and dependent C gives 2; one
		// whose only determinant row is 'Empty Set' gives 0.
		aggGroup.addPort(new PortImpl.Builder(aggGroup, "DETERMINANT_SIZE_@@@").
				setIsOutput(true).
				setPrecision(10).
				setScale(0).
				setType(Platform.integerDT).
				setPortExpression("count(*, FD_SIDE_ID_OUT = 0 AND FD_COLUMN_NAME_OUT != 'Empty Set')").build());
		mapping.addTransformation(aggTx);
		return aggTx;		
	}
	
	/**
	 *Create an aggregator transformation grouping the candidate key results by function key and row id
	 */
	
	private Transformation createAggregateTxForCKE(GroupImpl inputGroup) {
		// Same transformation name as the FD aggregator; generateMapping builds only one of the
		// two per mapping.
		Transformation aggTx = new TransformationImpl(mapping, Transformation.Type.eAggregator, "t_DP_Agg_1");
		GroupImpl aggGroup = new GroupImpl(GroupType.eInputOutputGroup,null,aggTx);
		
		mapping.createAndLink(inputGroup,aggGroup,"PROFILE_VERSION_KEY_OUT","PROFILE_VERSION_KEY_OUT");
		mapping.createAndLink(inputGroup,aggGroup,"PROFILE_RUN_KEY_OUT","PROFILE_RUN_KEY_OUT");
		// One output row per candidate key row id within a function.
		mapping.createAndLink(inputGroup,aggGroup,"FUNCTION_KEY_OUT","FUNCTION_KEY_OUT").setIsGroupBy(true);
		mapping.createAndLink(inputGroup,aggGroup,"CANDIDATE_KEY_ROW_ID_OUT","CANDIDATE_KEY_ROW_ID_OUT").setIsGroupBy(true);
		mapping.createAndLink(inputGroup,aggGroup,"UNIQUE_COUNT","UNIQUE_COUNT");
		mapping.createAndLink(inputGroup,aggGroup,"VALID_ROWS_PERCENT","VALID_ROWS_PERCENT");
		mapping.createAndLink(inputGroup,aggGroup,"CK_NULL_COUNT","CK_NULL_COUNT");
		mapping.createAndLink(inputGroup,aggGroup,"TOTAL_ROWS","TOTAL_ROWS");
			
		mapping.addTransformation(aggTx);
		return aggTx;
	}		
	
	private void createFdaResSmry(GroupImpl inputGroup){
		Table fdaResSmry = TargetUtil.getInstance().createFdaResSmry();
		Transformation ckeResSmryTx = new TransformationImpl(mapping, 	Transformation.Type.eTargetTransformation,
		"t_DP_IDP_CKE_RES_SMRY");

		Group targetGroup  = new GroupImpl(GroupType.eInputGroup,null,ckeResSmryTx);

		ckeResSmryTx.setProperty("TARGET_TABLE", fdaResSmry);
		ckeResSmryTx.setProperty("TARGET_CONNECT_INFO", functionMappingMetadata.getTargetConnectInfo());
		
		mapping.createAndLink(inputGroup,targetGroup,"PROFILE_VERSION_KEY_OUT","PROFILE_VERSION_KEY");
		mapping.createAndLink(inputGroup,targetGroup,"PROFILE_RUN_KEY_OUT"    ,"PROFILE_RUN_KEY"    );
		mapping.createAndLink(inputGroup,targetGroup,"FUNCTION_KEY_OUT"       ,"FUNCTION_KEY"       );
		mapping.createAndLink(inputGroup,targetGroup,"FD_ROW_ID_OUT"         ,"ROW_IDENTIFIER"           );
		// Fed from the side-1 filter, so FD_COLUMN_NAME_OUT holds dependent names here;
		// UNIQUE_COUNT is stored as SATISFIED_COUNT.
		mapping.createAndLink(inputGroup,targetGroup,"FD_COLUMN_NAME_OUT"          ,"DEPENDENT_FIELD"   );
		mapping.createAndLink(inputGroup,targetGroup,"UNIQUE_COUNT"           ,"SATISFIED_COUNT"    );
		mapping.createAndLink(inputGroup,targetGroup,"VALID_ROWS_PERCENT"     ,"VALID_ROWS_PERCENT" );
		mapping.createAndLink(inputGroup,targetGroup,"FD_NULL_COUNT"          ,"NULL_COUNT"         );
		mapping.createAndLink(inputGroup,targetGroup,"TOTAL_ROWS"             ,"TOTAL_ROWS"         );
		// Only the FD aggregator creates DETERMINANT_SIZE_@@@, so this target needs its input to
		// come through that aggregator.
		mapping.createAndLink(inputGroup,targetGroup,"DETERMINANT_SIZE_@@@"    ,"DETERMINANT_SIZE"   );

			
		mapping.addTransformation(ckeResSmryTx);		
	}	
	
	/**
	 *Create the function result summary data target
	 */
	private Transformation createFuncResSmry(GroupImpl inputGroup){
		Table funcResSmry = TargetUtil.getInstance().createFunctionResSmryTarget();
		Transformation funcResSmryTx = new TransformationImpl(mapping, 	Transformation.Type.eTargetTransformation,
		"t_DP_IDP_FUNC_RES_SMRY");

		Group targetGroup  = new GroupImpl(GroupType.eInputGroup,null,funcResSmryTx);

		funcResSmryTx.setProperty("TARGET_TABLE", funcResSmry);
		funcResSmryTx.setProperty("TARGET_CONNECT_INFO", functionMappingMetadata.getTargetConnectInfo());
		
		mapping.createAndLink(inputGroup,targetGroup,"PROFILE_VERSION_KEY_OUT","PROFILE_VERSION_KEY");
		mapping.createAndLink(inputGroup,targetGroup,"PROFILE_RUN_KEY_OUT","PROFILE_RUN_KEY");
		mapping.createAndLink(inputGroup,targetGroup,"FUNCTION_KEY_OUT","FUNCTION_KEY");
		// Picks the row-id port by what the input group holds: the candidate key aggregator
		// carries CANDIDATE_KEY_ROW_ID_OUT, while the FD filter carries FD_ROW_ID_OUT.
		if ( inputGroup.getPortMap().get("CANDIDATE_KEY_ROW_ID_OUT") != null ){
			mapping.createAndLink(inputGroup,targetGroup,"CANDIDATE_KEY_ROW_ID_OUT","ROW_IDENTIFIER");
		}else {
			mapping.createAndLink(inputGroup,targetGroup,"FD_ROW_ID_OUT","ROW_IDENTIFIER");
		}
			
		mapping.addTransformation(funcResSmryTx);
		return funcResSmryTx;
	}

	/**
	 * Writes one field-level row for each incoming row and picks its row-id and field-name ports
	 * by which names the input group holds. In the FD mapping it is fed from the side-0 filter; in
	 * the candidate key mapping it is fed straight from OutputGroup1.
	 */
	private Transformation createFuncResFields(GroupImpl inputGroup) {
		Table funcResFields = TargetUtil.getInstance().createFuncResFields();
		Transformation funcResSmryTx = new TransformationImpl(mapping, 	Transformation.Type.eTargetTransformation,
		"t_DP_IDP_FUNC_RES_FIELDS");

		Group targetGroup  = new GroupImpl(GroupType.eInputGroup,null,funcResSmryTx);

		funcResSmryTx.setProperty("TARGET_TABLE", funcResFields);
		funcResSmryTx.setProperty("TARGET_CONNECT_INFO", functionMappingMetadata.getTargetConnectInfo());
		
		mapping.createAndLink(inputGroup,targetGroup,"PROFILE_VERSION_KEY_OUT","PROFILE_VERSION_KEY");
		mapping.createAndLink(inputGroup,targetGroup,"PROFILE_RUN_KEY_OUT","PROFILE_RUN_KEY");
		mapping.createAndLink(inputGroup,targetGroup,"FUNCTION_KEY_OUT","FUNCTION_KEY");
		if ( inputGroup.getPortMap().get("CANDIDATE_KEY_ROW_ID_OUT") != null ){
			mapping.createAndLink(inputGroup,targetGroup,"CANDIDATE_KEY_ROW_ID_OUT","ROW_IDENTIFIER");
		}else {
			mapping.createAndLink(inputGroup,targetGroup,"FD_ROW_ID_OUT","ROW_IDENTIFIER");
		}
		// Candidate key input supplies CANDIDATE_KEY_COLUMN_NAME_OUT; otherwise FD_COLUMN_NAME_OUT
		// fills FIELD_NAME.
		if ( inputGroup.getPortMap().get("CANDIDATE_KEY_COLUMN_NAME_OUT") != null ){
			mapping.createAndLink(inputGroup,targetGroup,"CANDIDATE_KEY_COLUMN_NAME_OUT","FIELD_NAME");
		}else {
			mapping.createAndLink(inputGroup,targetGroup,"FD_COLUMN_NAME_OUT","FIELD_NAME");
		}
		mapping.addTransformation(funcResSmryTx);
		return funcResSmryTx;

	}	
	
}
