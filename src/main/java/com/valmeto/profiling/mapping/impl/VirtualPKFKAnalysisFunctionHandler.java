/*
 * Specializes primary/foreign-key inference for a virtual function group, which is held in a field
 * and read through its rule set builder. Metadata is built from the group's enabled definitions of
 * type IFN_PKFKEVAL, one context each. The same builder's record summaries supply the per-source
 * transformation properties, the cluster cap, and the source IDs used in the SQL filter. The
 * filter is built from primary- and foreign-key fields, or from profileable and key fields for
 * documented data type comparisons. getFunctionContext needs at least one context, so the metadata
 * must come from a group with a matching enabled definition.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.profile.InterSourceStructuralInferenceTuning;
import com.valmeto.metadata.profile.VirtualFunctionDefinition;
import com.valmeto.profiling.mapping.VirtualRecordSummary;
import com.valmeto.profiling.mapping.grouping.AbstractFunctionGroup;
import com.valmeto.profiling.mapping.grouping.VirtualFunctionGroup;
import com.valmeto.profiling.mapping.grouping.VirtualRecordFunctionGroup;
import com.valmeto.profiling.mapping.metadata.Transformation;
import com.valmeto.profiling.mapping.utils.SequenceGenerator;
import com.valmeto.profiling.mapping.utils.VirtualProfileRuleSetBuilder;
import com.valmeto.profiling.mapping.utils.VirtualProfileUtil;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class VirtualPKFKAnalysisFunctionHandler extends AbstractPKFKAnalysisFunctionHandler {

	/**
	 * The factory takes the group first, but the private constructor takes the mapping name first,
	 * so the arguments are swapped when forwarded.
	 */
	public static VirtualPKFKAnalysisFunctionHandler newInstance(VirtualFunctionGroup functionGroup, String mappingName) {
		return new VirtualPKFKAnalysisFunctionHandler(mappingName, functionGroup);
	}
	
	/**
	 * Holds the same group passed to the superclass, typed as a virtual group so the overrides can
	 * reach its rule set builder and definitions.
	 */
	private final VirtualFunctionGroup virtualFunctionGroup;

	private VirtualPKFKAnalysisFunctionHandler(String mappingName, VirtualFunctionGroup functionGroup) {
		super(mappingName, functionGroup);
		this.virtualFunctionGroup = functionGroup;
	}
	
	@Override
	protected AbstractFunctionMappingMetadata populateFunctionMappingMetadata(AbstractFunctionGroup funcGroup) {
		// The incoming group must be a VirtualFunctionGroup, or this cast throws
		// ClassCastException.
		VirtualFunctionGroup vfGroup = (VirtualFunctionGroup) funcGroup;
		VirtualFunctionMappingMetadata vfunctionMappingMetadata = 
		         new VirtualFunctionMappingMetadata(vfGroup.getTargetConnectInfo(),
		        		 vfGroup.getProfileTask().getProfileTunings(),
		        		 vfGroup.getProfileTask().getSamplingPolicy());
		 VirtualProfileRuleSetBuilder virtualRuleSetBuilder = (VirtualProfileRuleSetBuilder) vfGroup.getRuleSetBuilder();
		 List<VirtualFunctionDefinition> enabledVirtualFuncs = vfGroup.getVirtualFunctions();
		 for(VirtualFunctionDefinition vFD :enabledVirtualFuncs){
			 
			 if(vFD.isEnabled()){
				 // The key is derived from the definition's position in the rule set builder, so
				 // each context matches the function the builder registered.
				 int functionIndex = virtualRuleSetBuilder.getFunctionIndex(vFD);
				 String functionKey = SequenceGenerator.createPKFKFunctionKey(functionIndex);
				 String strFuncType = vFD.getFunctionType();
				 //SignatureAnalysis function
				 if("IFN_PKFKEVAL".equals(strFuncType)){
				 VirtualMultiRecordFunctionContext functionContext = new VirtualMultiRecordFunctionContext();
				 functionContext.setVirtualFunctionDefinition(vFD);
				 functionContext.setFunctionKey(functionKey);
				 // add the function context to context sequence
				 vfunctionMappingMetadata.getSignatureAnalysisList().add(functionContext);
				 }
		}
		}
		return vfunctionMappingMetadata;
	}
	
	@Override
	protected void addProperties(Transformation pkfkInferenceTx, InterSourceStructuralInferenceTuning tuning) {
		// Shared PK/FK tuning properties are written through the superclass before the per-source
		// entries.
		super.addProperties1(pkfkInferenceTx, tuning);
		// virtual profile specific properties
		List<VirtualRecordSummary> virtualRecordSummaries = ((VirtualProfileRuleSetBuilder) virtualFunctionGroup.getRuleSetBuilder()).getVirtualRecordSummaries();
		for(VirtualRecordSummary vrs : virtualRecordSummaries) {
			// Each property is keyed by source ID, and its value packs five record attributes in a
			// fixed order, separated by newlines.
			pkfkInferenceTx.setProperty(vrs.getSourceID(), vrs.getSourceName() + "\n" + vrs.getProfileableRecordID() + "\n" + vrs.getRecordName() + "\n" + vrs.getConnectionName()+ "\n" + vrs.getSourceType());
		}	
	}
	
	@Override
	protected int getMaxClusterCount() {
		int nRecordCount = ((VirtualProfileRuleSetBuilder) virtualFunctionGroup.getRuleSetBuilder()).getVirtualRecordSummaries().size();
		// Integer division gives 1 + n/2. For example, 0 records give 1, 3 records give 2, and 5
		// records give 3.
		return (2 + nRecordCount) / 2;
	}
	
	@Override
	protected AbstractMultiRecordFunctionContext getFunctionContext(
			AbstractFunctionMappingMetadata functionMappingMetadata) {
		VirtualFunctionMappingMetadata fmm = (VirtualFunctionMappingMetadata) functionMappingMetadata;
		// Only the first signature-analysis context is used, and an empty list makes get(0) throw
		// IndexOutOfBoundsException.
		return (AbstractMultiRecordFunctionContext) fmm.getSignatureAnalysisList().get(0);
	} 
	
	@Override
	protected void addKeyPredicatesToSqlQuery(StringBuilder sqlQuery, String qualifiedTable1Name, boolean isDocumentedDataTypeComparison, boolean isVirtualTask)
	{
		// Fields are deduplicated by equality, and insertion order is kept, so predicates appear
		// in discovery order.
		Set<VirtualRecordSummary.FieldSummary> fields = new LinkedHashSet<VirtualRecordSummary.FieldSummary>();
		int keySize=0;
		if(!isDocumentedDataTypeComparison){
		List<VirtualRecordSummary> virtualRecordSummary = virtualFunctionGroup.getVirtualProfileRuleSetBuilder().getVirtualRecordSummaries();
		for(VirtualFunctionDefinition vfd:virtualFunctionGroup.getVirtualFunctions()){
			// retrieve all primary key summaries to get the unique fields.
			List<VirtualRecordSummary.KeySummary> primaryKeys = VirtualProfileUtil.getInstance().getPrimaryKeySummaries(vfd,virtualRecordSummary);
			// keySize counts primary-key summaries only, so foreign-key fields alone still lead to
			// the "1 = 0" branch.
			keySize = keySize + primaryKeys.size();
			for(VirtualRecordSummary.KeySummary key : primaryKeys){
	 			List<VirtualRecordSummary.FieldSummary> fieldSummaries = key.getKeyFieldSymmaries();
	 			for(int j=0; j<fieldSummaries.size(); j++){
	 				VirtualRecordSummary.FieldSummary field = fieldSummaries.get(j);
	 				fields.add(field);
	 			}
			}
		
		// retrieve all foreignkey fields to get the unique fields.
		List<VirtualRecordSummary.FieldSummary> foreignKeyFields = VirtualProfileUtil.getInstance().getForeignKeyFieldSummaries(vfd,virtualRecordSummary);
		
		for(VirtualRecordSummary.FieldSummary field : foreignKeyFields){
			fields.add(field);
		}
		}
		}
		else{
			// In the documented-type branch, the group must be a VirtualRecordFunctionGroup, or
			// this cast throws.
			VirtualRecordFunctionGroup funcGrp = (VirtualRecordFunctionGroup) this.virtualFunctionGroup;
			for(VirtualRecordSummary.FieldSummary field : funcGrp.getProfileableFieldSummaries()){
				fields.add(field);
			}
			keySize = keySize + funcGrp.getKeySummaries().size();
			for(VirtualRecordSummary.KeySummary key : funcGrp.getKeySummaries()){
				for(VirtualRecordSummary.FieldSummary field : key.getKeyFieldSymmaries()){
					fields.add(field);
				}
			}
		}
		if(fields.size()==0 || keySize==0){
			// An always-false predicate keeps the query valid while returning no rows when there
			// are no keys or fields.
			sqlQuery.append("1 = 0");}
		else{
		 	
	 	 if(!isVirtualTask){
	 	// compose the sql for filtering the fact values from the IDW table for keys only
		Iterator<VirtualRecordSummary.FieldSummary> it = fields.iterator();
			while(it.hasNext()){
				VirtualRecordSummary.FieldSummary field = it.next();
				// Each field becomes a source-and-field-name pair. For example, two fields produce
				// "( T.SOURCE_ID = 'a' AND T.FIELD_NAME = 'x' ) OR ( T.SOURCE_ID = 'a' AND
				// T.FIELD_NAME = 'y' )".
				sqlQuery.append(new StringBuilder().append(" ( ").append(qualifiedTable1Name).append(".").append("SOURCE_ID").append(" = ").append("'").append(escapeSqlLiteral(field.getRecordSummary().getSourceID())).append("'").toString());
				sqlQuery.append(new StringBuilder().append(" AND ").append(qualifiedTable1Name).append(".").append("FIELD_NAME").append(" = ").append("'").append(escapeSqlLiteral(field.getName())).append("' )").toString());
				if(it.hasNext()){
					sqlQuery.append(" OR ");
				}
			}
	 	}
		else{
				// For virtual tasks, the filter matches whole sources, one term per record
				// summary; the collected fields only decide whether any filter is written.
				List<VirtualRecordSummary> virtualRecordSummary = virtualFunctionGroup.getVirtualProfileRuleSetBuilder().getVirtualRecordSummaries();
				Iterator<VirtualRecordSummary> it = virtualRecordSummary.iterator();
					while(it.hasNext()){
						VirtualRecordSummary recordSmry = it.next();
						sqlQuery.append(new StringBuilder().append(" ( ").append(qualifiedTable1Name).append(".").append("SOURCE_ID").append(" = ").append("'").append(escapeSqlLiteral(recordSmry.getSourceID())).append("'").append(")").toString());
						if(it.hasNext()){
							sqlQuery.append(" OR ");
						}
					}
			
		}
	}
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSqlLiteral(Object value) {
		// String.valueOf renders null as "null", and a value such as O'Neil becomes O''Neil.
		return String.valueOf(value).replace("'", "''");
	}
}
