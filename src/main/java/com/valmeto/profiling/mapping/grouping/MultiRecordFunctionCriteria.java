/*
 * Rewrites a list of function groups by taking out each inter-source group that is not
 * Hive-enabled and putting new join-analysis, PK-FK analysis, redundancy analysis and per-record
 * signature groups in its place. grouping routes each function of such a group by its type string
 * to group, group1 or process. Those three add intermediate MultiRecordFuncGroup buckets to one
 * shared list. A second pass turns every bucket into a FunctionGroup or RecordFunctionGroup, and
 * signature buckets go through createSignatureGroup or createSignatureGroup1, which use table
 * hints and properties to choose fields. validComparision and patternMatches use column hints to
 * decide which key and foreign-key pairings group keeps.
 */
package com.valmeto.profiling.mapping.grouping;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.InterSourceStructuralAnalysisFunction;
import com.valmeto.metadata.profile.InterSourceStructuralInferenceTuning;
import com.valmeto.metadata.profile.InterSourceTuningTrimValue;
import com.valmeto.metadata.profile.Key;
import com.valmeto.metadata.profile.MultiRecordFunction;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileTuning;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.RedundancyAnalysisFunction;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.platform.edit.core.PlatformDataType;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecUtils;
import com.valmeto.platform.utils.sourcespecconverter.impl.SourceSpecUtilsImpl;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.MappingColumnHint;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.utils.IDPRuleSetBuilder;
import com.valmeto.profiling.mapping.utils.ProfileDOMRuleSetBuilder;
import com.valmeto.profiling.mapping.utils.PropertiesReader;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Groups inter-source functions into join, signature, PK-FK and redundancy
 * analysis function groups.
 */
public class MultiRecordFunctionCriteria extends Criteria {
	
	/**
	 * Checked with <= in process, so a join bucket still accepts a function while it holds 2, and
	 * can grow to 3 functions before overflow starts a new bucket.
	 */
	private final static int MAX_FUNCTIONS = 2;
	/**
	 * Also checked with <= before the new records are added, so a bucket with 3 records can end up
	 * larger. For example, 3 records plus a function bringing 2 new ones gives 5.
	 */
	private final static int MAX_SOURCES = 3;

	/**
	 * Intermediate bucket built by group, group1 and process, and read once by grouping. The group
	 * type picks which output group is built. The sub-group type matters only for
	 * signature-calculation buckets.
	 */
	private static class MultiRecordFuncGroup {
		/**
		 * Picks the signature builder. ePKFKAnalysisFunction goes to createSignatureGroup,
		 * eRAFunction goes to createSignatureGroup1, and eNone marks the buckets that are not
		 * signature buckets.
		 */
		public enum MultiRecFuncSigSubGroupType {
			ePKFKAnalysisFunction,
			eRAFunction,
			eNone
		}
		
		public enum MultiRecordFunctionGroupType {
			eJoinAnalysisFunction,
			eSignatureCalculationFunction,
			ePKFKAnalysisFunction,
			eRAFunction,
			eNone
		}
		
		private MultiRecordFunctionGroupType type;
		private MultiRecFuncSigSubGroupType subGrptype;
		private final List<FunctionDefinition> functionDefinitions = new ArrayList<FunctionDefinition>();
		/**
		 * A set, so a record shared by several functions counts once in the MAX_SOURCES check.
		 */
		private final Set<ProfileableRecord> records = new HashSet<ProfileableRecord>();
		/**
		 * Stays null unless group sets it, which happens only when documented data type comparison
		 * is on. grouping checks for null before iterating it.
		 */
		private Set<ProfileableField> foreignKeyFields;
		private Set<Key> primaryKeys;

		public List<FunctionDefinition> getFunctionDefinitions() {
			return functionDefinitions;
		}
		
		public Set<ProfileableRecord> getProfileableRecords(){
		    return records;
		}
		public void setGroupType(MultiRecordFunctionGroupType t) {
			type = t;
		}
		public MultiRecordFunctionGroupType getGroupType() {
			return type;
		}
		public void setSubGrpType (MultiRecFuncSigSubGroupType t) {
			subGrptype = t;
		}

		public MultiRecFuncSigSubGroupType getSubGrpType() {
			return subGrptype;
		}
		public Set<ProfileableField> getForeignKeyFields(){
			return foreignKeyFields;
		}
		public Set<Key> getPrimaryKeys(){
			return primaryKeys;
		}
		public void setForeignKeyFields(Set<ProfileableField> fields){
			this.foreignKeyFields = fields;
		}
		public void setPrimaryKeys(Set<Key> keys) {
			this.primaryKeys = keys;
		}

	}
	/**
	 * Works in two passes over the caller's list, which is changed in place and also returned. The
	 * first pass collects buckets from inter-source groups and removes those groups. The second
	 * appends one new group per bucket, or up to two per signature bucket, to the end of the same
	 * list.
	 */
	@Override
	public List<FunctionGroup> grouping(List<FunctionGroup> functionGroups,
			SamplingPolicy samplingPolicy, List<MappingTableHint> mappingHints) {
				
		List<MultiRecordFuncGroup> funcGrps = new ArrayList<MultiRecordFuncGroup>();
		ProfileTask profileTask = null;
		IDPRuleSetBuilder ruleSetBuilder = null;
		ConnectInfo tgtConnectInfo = null;

		for (int i = 0; i < functionGroups.size(); i++) {
		    //Checking if hive is enabled. If it's enabled then skip this grouping criteria
		    if(!functionGroups.get(i).isHiveEnabled())
		    {
			// Hive-enabled groups and groups of any other type stay in the list unchanged.
			if (functionGroups.get(i).getType() == FunctionGroup.FunctionGroupType.eInterSourceFunction
					) {
				for (FunctionDefinition fd: (functionGroups.get(i)).getFunctions()) {
					// Functions whose type is neither string are treated as join functions. All
					// three helpers drop disabled functions, but the inter-source group is removed
					// whether or not any bucket was made.
					if (fd.getFunctionType().equals("IFN_PKFKEVAL")) {
						group(funcGrps, fd,functionGroups.get(i), mappingHints);
					}
					else if (fd.getFunctionType().equals("IFN_REDUNDANCY_ANAL")) {
						group1(funcGrps, fd,functionGroups.get(i), mappingHints);
					}
					else {
						process(funcGrps, fd);
					}
				}
				// These are overwritten for each inter-source group, so when there are several,
				// the task, connection and builder of the last one apply to every new group.
				ruleSetBuilder = functionGroups.get(i).getRuleSetBuilder();
				profileTask = functionGroups.get(i).getProfileTask();
				tgtConnectInfo = functionGroups.get(i).getTargetConnectInfo();
				// The decrement makes the next iteration look at the element that shifted into
				// index i, so it is not skipped.
				functionGroups.remove(i);
				i--;
			}
		   }
		}
		
		// Each output group gets its own builder, which copies the repository name, parent
		// identifier and originator name. When no bucket was collected this loop does not run, so
		// ruleSetBuilder is not dereferenced.
		for (MultiRecordFuncGroup funcGrp : funcGrps) {
			ProfileDOMRuleSetBuilder newRuleSetBuilder
				= new ProfileDOMRuleSetBuilder(ruleSetBuilder.getRepositoryName(), ruleSetBuilder.getParentIdentifier());
			newRuleSetBuilder.setOriginatorName(ruleSetBuilder.getOriginatorName());
			
			if (funcGrp.getGroupType() == MultiRecordFuncGroup.MultiRecordFunctionGroupType.eSignatureCalculationFunction) {
				// group and group1 make each signature bucket with one record and one function,
				// which createSignatureGroup and createSignatureGroup1 rely on.
				assert(funcGrp.getProfileableRecords().size() == 1);
				// Each signature calculation function may contain only one type of function
				assert(funcGrp.getFunctionDefinitions().size() == 1);
				
				// A signature bucket always has one of these two sub-types, so the chain builds a
				// group for each of them.
				if (funcGrp.getSubGrpType() == MultiRecordFuncGroup.MultiRecFuncSigSubGroupType.ePKFKAnalysisFunction) {
					createSignatureGroup(functionGroups,profileTask, tgtConnectInfo,
							funcGrp, newRuleSetBuilder, mappingHints);
				} else if (funcGrp.getSubGrpType() == MultiRecordFuncGroup.MultiRecFuncSigSubGroupType.eRAFunction) {
					createSignatureGroup1(functionGroups,profileTask, tgtConnectInfo,
							funcGrp, newRuleSetBuilder, mappingHints);
				}
			} else {
				
				if (funcGrp.getGroupType() == MultiRecordFuncGroup.MultiRecordFunctionGroupType.eJoinAnalysisFunction) {
					FunctionGroup newFunctionGrp;
					newFunctionGrp = new FunctionGroup();
					newFunctionGrp.setType(FunctionGroup.FunctionGroupType.eJoinAnalysisFunction);
					newFunctionGrp.setTargetConnectInfo(tgtConnectInfo);
					newFunctionGrp.setProfileTask(profileTask);
					newFunctionGrp.setRuleSetBuilder(newRuleSetBuilder);
					newFunctionGrp.getFunctions().addAll(funcGrp.getFunctionDefinitions());
					functionGroups.add(newFunctionGrp);
				}
				else if(funcGrp.getGroupType() == MultiRecordFuncGroup.MultiRecordFunctionGroupType.ePKFKAnalysisFunction) {
					// The PK-FK group is not tied to one record. Its keys and fields come from the
					// bucket, so without documented data type comparison it gets null keys and no
					// fields.
					RecordFunctionGroup newFunctionGrp;
					newFunctionGrp = new RecordFunctionGroup(null);
					newFunctionGrp.setType(FunctionGroup.FunctionGroupType.ePKFKAnalysisFunction);
					newFunctionGrp.setTargetConnectInfo(tgtConnectInfo);
					newFunctionGrp.setProfileTask(profileTask);
					newFunctionGrp.setRuleSetBuilder(newRuleSetBuilder);
					newFunctionGrp.getFunctions().addAll(funcGrp.getFunctionDefinitions());
					newFunctionGrp.getMappingHints().addAll(mappingHints);
					newFunctionGrp.setKeys(funcGrp.getPrimaryKeys());
					if (funcGrp.getForeignKeyFields() != null) {
						for (ProfileableField field: funcGrp.getForeignKeyFields()) {
							newFunctionGrp.getProfileableFields().add(field);
						}
					}
					functionGroups.add(newFunctionGrp);
				}
				else if(funcGrp.getGroupType() == MultiRecordFuncGroup.MultiRecordFunctionGroupType.eRAFunction) {
					// The redundancy group covers all of the function's records and takes every
					// selected field of its single function.
					RecordFunctionGroup newFunctionGrp;
					newFunctionGrp = new RecordFunctionGroup(null);
					newFunctionGrp.setType(FunctionGroup.FunctionGroupType.eRAFunction);
					newFunctionGrp.setTargetConnectInfo(tgtConnectInfo);
					newFunctionGrp.setProfileTask(profileTask);
					newFunctionGrp.setRuleSetBuilder(newRuleSetBuilder);
					newFunctionGrp.getFunctions().addAll(funcGrp.getFunctionDefinitions());
					newFunctionGrp.getMappingHints().addAll(mappingHints);
					functionGroups.add(newFunctionGrp);
					assert(funcGrp.getFunctionDefinitions().size() == 1);
					RedundancyAnalysisFunction raf = (RedundancyAnalysisFunction)funcGrp.getFunctionDefinitions().get(0);
					newFunctionGrp.getProfileableFields().addAll(raf.getSelectedFields());
				}
			}
		}
		
		// Every group, including the untouched ones, is told the list size plus one. For example,
		// 4 groups each get 5. A single group keeps whatever count it already had.
		if(functionGroups.size() > 1){
			
			for(int i = 0; i < functionGroups.size(); i++){
				functionGroups.get(i).setNumSessions(functionGroups.size() + 1);
			}
		}
		return functionGroups;
	}
	
	/**
	 * Builds up to two groups for the bucket's one record: an eSignatureFunction group and, unless
	 * the record is low-row, an eSignatureFunctionSQL group. Fields come from the bucket's
	 * filtered foreign-key fields and keys when documented data type comparison is on, and from
	 * the function itself otherwise. Only fields of this record are used, and each group is
	 * appended only if it ends up with fields.
	 */
	private void createSignatureGroup(List<FunctionGroup> functionGroups, ProfileTask profileTask,
			ConnectInfo tgtConnectInfo, MultiRecordFuncGroup funcGrp, ProfileDOMRuleSetBuilder newRuleSetBuilder
				, List<MappingTableHint> mappingHints) {
		ProfileableRecord record = funcGrp.getProfileableRecords().iterator().next(); 
		String recordId = ProfileCommonUtility.getDatasourceIdentity(record); 
		
		MappingTableHint tableHint = null;
		// Looks up the hint by datasource identity against the hint's source id and keeps the
		// first match. Field hints are read from it below without further null checks.
		for (MappingTableHint hint : mappingHints) {
			if (hint.getSourceId().equals(recordId)) {
				tableHint = hint;
				break;
			}
		}
		InterSourceStructuralInferenceTuning tuning = null;
    		// Uses the first InterSourceStructuralInferenceTuning of the task and ignores any
    		// later one.
    		for (ProfileTuning profileTuning : profileTask.getProfileTunings()) {
    			if (profileTuning instanceof InterSourceStructuralInferenceTuning) {
    				tuning = (InterSourceStructuralInferenceTuning) profileTuning;
    				break;
    			}
    		}
    		boolean regenerateSignatures = tuning.isRegenerateSignatures();
		assert(tableHint != null);
        	/**
        	 * Consider user configured row count threshold for single mappings.
        	 * If the row count of a record is at most that, no signature generation for SQL group is added
        	 */
        	int lowRowCount = Integer.parseInt(PropertiesReader.getInstance().getProperty("RowCountThresholdForSingleMapping", String.valueOf(LOW_ROW_COUNT)));
        	// A row count of -1 counts as not low, so unknown sizes still get an SQL group. With a
        	// threshold of 1000, a count of 800 is low, and counts of 5000 or -1 are not. The
        	// threshold comes from RowCountThresholdForSingleMapping, defaulting to LOW_ROW_COUNT.
        	boolean isLowRowSrc = tableHint.getRowCount()==-1?false:(tableHint.getRowCount() <= lowRowCount)?true:false;
        	// When ReadHighCardinalityDataFromWH is "true", vfLimit becomes Long.MAX_VALUE, so
        	// every known distinct count passes the <= vfLimit tests. Otherwise it is
        	// MaxValueFrequencyPairs, default 16000.
        	boolean readHighCardinalityFromWh = "true".equals(PropertiesReader.getInstance().getProperty("ReadHighCardinalityDataFromWH", "false"));
    		/**
    		 * Maximum number of value frequency pairs the job can store in memory.
    		 * This is picked up from the property file.
    		 * Field with distinct values less than this is handled by the vf profile executors
    		 */
    		long vfLimit = readHighCardinalityFromWh? Long.MAX_VALUE: Long.valueOf(PropertiesReader.getInstance().getProperty("MaxValueFrequencyPairs", "16000")).longValue();
    		/**
        	 * Creating function group for signature generation for single mapping
    		 */
	    	RecordFunctionGroup newFunctionGrp = new RecordFunctionGroup(record);
        	    	newFunctionGrp.setType(FunctionGroup.FunctionGroupType.eSignatureFunction);
    		newFunctionGrp.setTargetConnectInfo(tgtConnectInfo);
    		newFunctionGrp.setProfileTask(profileTask);
    		newFunctionGrp.setRuleSetBuilder(newRuleSetBuilder);
    		newFunctionGrp.getFunctions().addAll(funcGrp.getFunctionDefinitions());
    		newFunctionGrp.getMappingHints().addAll(mappingHints);
    		// Both branches cast the first function, which holds because the bucket has exactly
    		// one.
    		Collection<ProfileableField> foreignKeyFields = tuning.isDocumentedDataTypeComparison()?funcGrp.getForeignKeyFields():((InterSourceStructuralAnalysisFunction) funcGrp.getFunctionDefinitions().get(0)).getForeignKeyFields();
    		// With regenerate on, every foreign-key field of this record is added. Otherwise only
    		// fields without a signature are considered, and of those, a non-low-row record skips
    		// fields with a known distinct count at or below vfLimit because the SQL group takes
    		// them. With vfLimit 16000, counts of 500 skip, and 20000 or -1 are added. Fields that
    		// already have a signature are not added to either group.
    		for (ProfileableField field : foreignKeyFields) {
    			long distinctRows = -1l;
    			if (field.getProfileableRecord() == record) {
    				distinctRows = tableHint.getFieldHint(field.getName()).getDistinctRows();
    				if(regenerateSignatures) {
    					newFunctionGrp.getProfileableFields().add(field);
    				}
    				//Checking if signature is present or not
    				else if(!tableHint.getFieldHint(field.getName()).isSignaturePresent()){
    					//if signature is not present check if table is source or distinct row is high cardinal
    					if(!isLowRowSrc && distinctRows <= vfLimit && distinctRows != -1) {
    						continue;
    					}
    					newFunctionGrp.getProfileableFields().add(field);
    				}
    			}
    		}
        	Collection<Key> primaryKeys = tuning.isDocumentedDataTypeComparison()?funcGrp.getPrimaryKeys():((InterSourceStructuralAnalysisFunction) funcGrp.getFunctionDefinitions().get(0)).getPrimaryKeys();
    		for (Key key : primaryKeys) {
    			long distinctRows = -1l;
    			// The first key field that belongs to another record ends the scan of that key, so
    			// its remaining fields are not looked at.
    			for (ProfileableField field : key.getKeyFields()) {
    				if (field.getProfileableRecord() == record) {
    					distinctRows = tableHint.getFieldHint(field.getName()).getDistinctRows();
					// Skips fields already added from the foreign-key pass, so a field that is
					// both key and foreign key appears once.
					if (newFunctionGrp.getProfileableFields().contains(field)) {		
						continue;
					}//generate signature for pk field mentioned in regenerate Signatures check box
					 if(regenerateSignatures) {
						newFunctionGrp.getProfileableFields().add(field);
						continue;
					}//Checking if signature is present or not
		    			if(!tableHint.getFieldHint(field.getName()).isSignaturePresent()){
		    				//if signature is not present check if table is source or distinct row is high cardinal
		    				if(!isLowRowSrc && distinctRows <= vfLimit && distinctRows != -1) {
		    					continue;
		    				}
		    				newFunctionGrp.getProfileableFields().add(field);
		    			}
    				}
    				else {
    					break;
    				}
    			}
    	    	}
    			// An empty group is not added, but the SQL group below is still built when the
    			// record is not low-row.
    			if (newFunctionGrp.getProfileableFields().size() > 0) {
    				functionGroups.add(newFunctionGrp);
    			}
    	    	//Adding function group for SQL only if the number of rows of the source is high.
    	    	if (isLowRowSrc){
    	    		return;
    	    	}
    	    	/**
    	      	 * Creating function group for signature generation for single mapping using SQL
    	      	 */
    	    	RecordFunctionGroup newFunctionGrp1 = new RecordFunctionGroup(record);
    	    	// The SQL group gets a second builder copied from the first, so the two groups
    	    	// never share one.
    	    	newFunctionGrp1.setType(FunctionGroup.FunctionGroupType.eSignatureFunctionSQL);
    	    	newFunctionGrp1.setTargetConnectInfo(tgtConnectInfo);
    	    	newFunctionGrp1.setProfileTask(profileTask);
    	    	ProfileDOMRuleSetBuilder newRuleSetBuilder1 = new ProfileDOMRuleSetBuilder(newRuleSetBuilder.getRepositoryName(), newRuleSetBuilder.getParentIdentifier());
    	    	newRuleSetBuilder1.setOriginatorName(newRuleSetBuilder.getOriginatorName());
    	    	newFunctionGrp1.setRuleSetBuilder(newRuleSetBuilder1);
    	    	newFunctionGrp1.getFunctions().addAll(funcGrp.getFunctionDefinitions());
    	    	newFunctionGrp1.getMappingHints().addAll(mappingHints);
    	    	// This is the complement of the first pass for a non-low-row record. With
    	    	// regenerate on, nothing is added. Otherwise a field lacking a signature is added
    	    	// only with a known distinct count at or below vfLimit. So 500 with vfLimit 16000
    	    	// lands here, while 20000 and -1 are left to the first group.
    	    	for (ProfileableField field  : foreignKeyFields) {
    	    		long distinctRows = -1l;
    	    		if (field.getProfileableRecord() == record) {
    	    			distinctRows = tableHint.getFieldHint(field.getName()).getDistinctRows();
    	    			if(regenerateSignatures) {
    	    				continue;
    	    			}
        				//Checking if signature is present or not
    	    			if(!tableHint.getFieldHint(field.getName()).isSignaturePresent()){
    	    				//if signature is not present check if table is source or distinct row is high cardinal
    	    				if(distinctRows == -1 || distinctRows > vfLimit) {
    	    					continue;
    	    				}
    	    				newFunctionGrp1.getProfileableFields().add(field);
    	    			}
    	    		}
    	    	}
        	// Same key rules as the first pass. The duplicate check looks only at this group, and
        	// a field from another record still ends the key's scan.
        	for (Key key : primaryKeys) {
        		long distinctRows = -1l;
    			for (ProfileableField field : key.getKeyFields()) {
    				if (field.getProfileableRecord() == record) {
    					distinctRows = tableHint.getFieldHint(field.getName()).getDistinctRows();
					if (regenerateSignatures) {
						continue;
					}
    					if(newFunctionGrp1.getProfileableFields().contains(field)){
    						continue;
    					}
        				//Checking if signature is present or not
        	    		if(!tableHint.getFieldHint(field.getName()).isSignaturePresent()){
        	    			//if signature is not present check if table is source or distinctRows is low cardinal
        	    			if(distinctRows == -1 || distinctRows > vfLimit) {
        	    				continue;
        	    			}
    	    				newFunctionGrp1.getProfileableFields().add(field);
        	    		}
        			}
        			else {
        				break;
        			}
        		}
        	    	}
        	    	
        			if (newFunctionGrp1.getProfileableFields().size() > 0) {
        				functionGroups.add(newFunctionGrp1);
        			}
    }
	/**
	 * Does the same two-group split as createSignatureGroup for the bucket's one record. The
	 * fields are the selected fields of its single RedundancyAnalysisFunction, with no key
	 * handling and no dependence on documented data type comparison.
	 */
	private void createSignatureGroup1(List<FunctionGroup> functionGroups, ProfileTask profileTask,
		ConnectInfo tgtConnectInfo, MultiRecordFuncGroup funcGrp, ProfileDOMRuleSetBuilder newRuleSetBuilder
			, List<MappingTableHint> mappingHints) {
		ProfileableRecord record = funcGrp.getProfileableRecords().iterator().next(); 
		String recordId = ProfileCommonUtility.getDatasourceIdentity(record); 
        	
		MappingTableHint tableHint = null;
		for (MappingTableHint hint : mappingHints) {
			if (hint.getSourceId().equals(recordId)) {
				tableHint = hint;
				break;
			}
		}
		InterSourceStructuralInferenceTuning tuning = null;
		for (ProfileTuning profileTuning : profileTask.getProfileTunings()) {
			if (profileTuning instanceof InterSourceStructuralInferenceTuning) {
				tuning = (InterSourceStructuralInferenceTuning) profileTuning;
				break;
			}
		}
		 boolean regenerateSignatures = tuning.isRegenerateSignatures();
		assert(tableHint != null);
	        	/**
	        	 * Consider user configured row count threshold for single mappings.
	        	 * If the row count of a record is at most that, no signature generation for SQL group is added
	        	 */
        	int lowRowCount = Integer.parseInt(PropertiesReader.getInstance().getProperty("RowCountThresholdForSingleMapping", String.valueOf(LOW_ROW_COUNT)));
        	boolean isLowRowSrc = tableHint.getRowCount()==-1?false:(tableHint.getRowCount() <= lowRowCount)?true:false;
        	boolean readHighCardinalityFromWh = "true".equals(PropertiesReader.getInstance().getProperty("ReadHighCardinalityDataFromWH", "false"));
        	/**
		 * Maximum number of value frequency pairs the job can store in memory.
		 * This is picked up from the property file.
		 * Field with distinct values less than this is handled by the vf profile executors
		 */
		long vfLimit = readHighCardinalityFromWh? Long.MAX_VALUE: Long.valueOf(PropertiesReader.getInstance().getProperty("MaxValueFrequencyPairs", "16000")).longValue();
		/**
	        	 * Creating function group for signature generation for single mapping
		 */
    		RecordFunctionGroup newFunctionGrp = new RecordFunctionGroup(record);
	    	    newFunctionGrp.setType(FunctionGroup.FunctionGroupType.eSignatureFunction);
		newFunctionGrp.setTargetConnectInfo(tgtConnectInfo);
		newFunctionGrp.setProfileTask(profileTask);
		newFunctionGrp.setRuleSetBuilder(newRuleSetBuilder);
		newFunctionGrp.getFunctions().addAll(funcGrp.getFunctionDefinitions());
        	// The cast holds because group1 builds these buckets only for IFN_REDUNDANCY_ANAL
        	// functions, with exactly one function each.
        	Collection<ProfileableField> SelectedFields = ((RedundancyAnalysisFunction) funcGrp.getFunctionDefinitions().get(0)).getSelectedFields();
    		for (ProfileableField field : SelectedFields) {
    			 long distinctRows = -1l;
    			if (field.getProfileableRecord() == record) {
    				distinctRows = tableHint.getFieldHint(field.getName()).getDistinctRows();
    				// Regenerated fields go only to this group, because the SQL pass below skips
    				// every field while regenerate is on.
    				if(regenerateSignatures) {
    					newFunctionGrp.getProfileableFields().add(field);
    					continue;
    				}
    				//Checking if signature is present or not
    				if(!tableHint.getFieldHint(field.getName()).isSignaturePresent()){
    					//if signature is not present check if table is source or distinct row is high cardinal
    					if(!isLowRowSrc && distinctRows <= vfLimit && distinctRows != -1) {
    						continue;
    					}
    					newFunctionGrp.getProfileableFields().add(field);
    				}
    				
    			}
    		}
    		newFunctionGrp.getMappingHints().addAll(mappingHints);
    		if (newFunctionGrp.getProfileableFields().size() > 0) {
    			functionGroups.add(newFunctionGrp);
    		}
        	    	//Adding function group for SQL only if the number of rows of the source is high.
        	    	if (isLowRowSrc){
        	    		return;
        	    	}
        	    	/**
        	      	 * Creating function group for signature generation for single mapping using SQL
        	      	 */
        	    	RecordFunctionGroup newFunctionGrp1 = new RecordFunctionGroup(record);
        	    	newFunctionGrp1.setType(FunctionGroup.FunctionGroupType.eSignatureFunctionSQL);
        	    	newFunctionGrp1.setTargetConnectInfo(tgtConnectInfo);
        	    	newFunctionGrp1.setProfileTask(profileTask);
        	    	ProfileDOMRuleSetBuilder newRuleSetBuilder1 = new ProfileDOMRuleSetBuilder(newRuleSetBuilder.getRepositoryName(), newRuleSetBuilder.getParentIdentifier());
        	    	newRuleSetBuilder1.setOriginatorName(newRuleSetBuilder.getOriginatorName());
        	    	newFunctionGrp1.setRuleSetBuilder(newRuleSetBuilder1);
        	    	newFunctionGrp1.getFunctions().addAll(funcGrp.getFunctionDefinitions());
        	    	newFunctionGrp1.getMappingHints().addAll(mappingHints);
        	    	
        	    	Collection<ProfileableField> SelectedFields1 = ((RedundancyAnalysisFunction) funcGrp.getFunctionDefinitions().get(0)).getSelectedFields();
        		// Takes exactly the fields the first pass skipped: no signature, and a distinct
        		// count that is neither -1 nor above vfLimit.
        		for (ProfileableField field  : SelectedFields1) {
        			 long distinctRows = -1l;
        			if (field.getProfileableRecord() == record) {
        				distinctRows = tableHint.getFieldHint(field.getName()).getDistinctRows();
        				if(regenerateSignatures) {
        	    				continue;
        	    			}
            				//Checking if signature is present or not
        	    			if(!tableHint.getFieldHint(field.getName()).isSignaturePresent()){
        	    				//if signature is not present check if table is source or distinct row is high cardinal
        	    				if(distinctRows == -1 || distinctRows > vfLimit) {
        	    					continue;
        	    				}
        	    				newFunctionGrp1.getProfileableFields().add(field);
        	    			}
        			}
        		}
        		
        			if (newFunctionGrp1.getProfileableFields().size() > 0) {
        				functionGroups.add(newFunctionGrp1);
        			}
	}
	
    /**
     * Classifies join rules matching records into separate MultiRecordFuncGroup
     * objects.
     *
     * If no match is found then join rule matching records is created as new
     * MultiRecordFuncGroup object else it is added to existing group provided
     * number of functions and sources is within the thresholds.
     *
     * @param funcGrps List of existing MultiRecordFuncGroup objects.
     * @param fd Function definition
     */
	private void process(List<MultiRecordFuncGroup> funcGrps, FunctionDefinition fd) {
		if (!fd.isEnabled()) { // if rules are disabled, return
            return;
        }
		
		// Records are taken in list order, and the first existing join bucket holding any of them
		// wins, even if others also match.
		List<ProfileableRecord> records = ((MultiRecordFunction) fd).getProfileRecords();
		MultiRecordFuncGroup matchedFg = null;
		
		// The first existing join group that shares any record with the function is used, even when
		// several groups match.
		for (ProfileableRecord record : records) {
			for (MultiRecordFuncGroup fg : funcGrps) {
				if (fg.getGroupType() == MultiRecordFuncGroup.MultiRecordFunctionGroupType.eJoinAnalysisFunction
						&& fg.getProfileableRecords().contains(record)) {
					matchedFg = fg;
					break;
				}
			}
			if (matchedFg != null) {
				break;
			}
		}
		if (matchedFg == null) { //  MultiRecordFuncGroup object was not matched with rule

			MultiRecordFuncGroup mfg = new MultiRecordFuncGroup();
			mfg.getFunctionDefinitions().add(fd);	
			mfg.getProfileableRecords().addAll(records);
			mfg.setGroupType(MultiRecordFuncGroup.MultiRecordFunctionGroupType.eJoinAnalysisFunction);
			funcGrps.add(mfg);

		} else { //join function group is matched with rule

			// For example, a bucket with 2 functions and 3 records accepts a third function. The
			// next function that matches it sees 3 functions and starts a new bucket.
			if (matchedFg.getFunctionDefinitions().size() <= MAX_FUNCTIONS && matchedFg.getProfileableRecords().size() <= MAX_SOURCES) {
				matchedFg.getFunctionDefinitions().add(fd);
				matchedFg.getProfileableRecords().addAll(records);
				matchedFg.setGroupType(MultiRecordFuncGroup.MultiRecordFunctionGroupType.eJoinAnalysisFunction);
			} else {
				//create a new grouping with this rule
				MultiRecordFuncGroup mfg = new MultiRecordFuncGroup();
				mfg.getFunctionDefinitions().add(fd);
				mfg.getProfileableRecords().addAll(records);
				mfg.setGroupType(MultiRecordFuncGroup.MultiRecordFunctionGroupType.eJoinAnalysisFunction);
				// The overflow bucket goes to the front of the list, so later functions sharing
				// its records find it before the full bucket. Join groups are therefore emitted
				// newest first.
				funcGrps.add(0, mfg);
			}
		}
	}
	

	/**
	 * Handles PK-FK evaluation functions. When documented data type comparison is on, it pairs
	 * every key column of the function's records with every foreign-key field, keeps only keys
	 * whose fields all found a partner, and keeps the foreign-key fields tied to those keys. It
	 * then adds one signature bucket per record and one PK-FK bucket covering all records. All of
	 * these buckets share the same field set and key set instances.
	 */
	private void group(List<MultiRecordFuncGroup> funcGrps, FunctionDefinition fd,FunctionGroup functionGroup,List<MappingTableHint> mappingHints) {
		if (!fd.isEnabled()) { // if rules are disabled, return
	            return;
	        }		
		List<ProfileableRecord> records = ((MultiRecordFunction) fd).getProfileRecords();
		Set<ProfileableField> validFields = new HashSet<ProfileableField> ();
		HashMap<ProfileableField, Set<ProfileableField>> validKeyColumns = new HashMap<ProfileableField, Set<ProfileableField>>();
		ProfileTask profileTask = functionGroup.getProfileTask();
		InterSourceStructuralInferenceTuning tuning = null;
		for (ProfileTuning profileTuning : profileTask.getProfileTunings()) {
			if (profileTuning instanceof InterSourceStructuralInferenceTuning) {
				tuning = (InterSourceStructuralInferenceTuning) profileTuning;
				break;
			}
		}
		Set<Key> selectedKeys = new HashSet<Key>();
		if (tuning.isDocumentedDataTypeComparison()) {		
		for (ProfileableRecord record : records) {
			
			// A set, so a column used by several keys of a record is compared only once.
			Set<ProfileableField> keyColumns = new HashSet<ProfileableField>();
			
			for (Key key : record.getKeys()) {
				for (ProfileableField field : key.getKeyFields()) {
					keyColumns.add(field);
				}
			}
			for (ProfileableField keyColumn : keyColumns) {
				for (ProfileableField field : ((InterSourceStructuralAnalysisFunction) fd).getForeignKeyFields()) {
					
					// A field is never paired with itself. Once a foreign-key field is accepted
					// for one key column it is not tried again, so it attaches to the first
					// accepting key column in HashSet order.
					if(!keyColumn.equals(field) && !validFields.contains(field)) {
						int result = validComparision(keyColumn, field, profileTask, mappingHints);
						// 2 means the value ranges overlap and the pair is accepted outright. 1
						// means undecided, and the pair is kept only if the patterns match. 0
						// rejects it.
						if (result == 1 || result == 2) {
							if ( result == 2 || patternMatches (keyColumn, field, profileTask, mappingHints)) {
								validFields.add(field);
								if (validKeyColumns.get(keyColumn) == null) {
									validKeyColumns.put(keyColumn, new HashSet<ProfileableField>());
								}
								validKeyColumns.get(keyColumn).add(field);
							}
						}
					}					
				}
			}			
		}
		Set<ProfileableField> selectedKeyColumns = new HashSet<ProfileableField>();
		for (ProfileableRecord record : records) {
			for (Key key : record.getKeys())
			{
				// A key is kept only if all its fields found a partner. For a key on (A, B) where
				// only A matched, the key is dropped.
				if (validKeyColumns.keySet().containsAll(key.getKeyFields()))
				{
					selectedKeys.add(key);
					selectedKeyColumns.addAll(key.getKeyFields());
				}
			}
		}
		// Drops matched columns that belong to no kept key. In the (A, B) example, A is removed
		// unless another fully matched key contains it.
		Set<ProfileableField> removableFields = new HashSet<ProfileableField>();
		for (ProfileableField field : validKeyColumns.keySet()) {
			if (!selectedKeyColumns.contains(field)) {
				removableFields.add(field);
			}
		}
		for (ProfileableField field : removableFields) {
			validKeyColumns.remove(field);
		}
		
		// Rebuilds the field set from the kept key columns. A kept column that is itself a
		// foreign-key field of the function is included, along with all of its partners, so fields
		// matched only to dropped columns disappear.
		validFields.clear();
		for (ProfileableField field : validKeyColumns.keySet()) {
			if (((InterSourceStructuralAnalysisFunction) fd).getForeignKeyFields().contains(field)) {
				validFields.add(field);
			}
			for (ProfileableField column : validKeyColumns.get(field)) {
				validFields.add(column);
			}
	}}
		for (ProfileableRecord record : records) {
			MultiRecordFuncGroup fg = new MultiRecordFuncGroup();
			fg.getFunctionDefinitions().add(fd);
			fg.getProfileableRecords().add(record);
			fg.setGroupType(MultiRecordFuncGroup.MultiRecordFunctionGroupType.eSignatureCalculationFunction);
			fg.setSubGrpType(MultiRecordFuncGroup.MultiRecFuncSigSubGroupType.ePKFKAnalysisFunction);
			// Without documented comparison the buckets keep null fields and keys.
			// createSignatureGroup then reads them from the function instead.
			if (tuning.isDocumentedDataTypeComparison()) {
				fg.setForeignKeyFields(validFields);
				fg.setPrimaryKeys(selectedKeys);
			}
			funcGrps.add(fg);
		}

		MultiRecordFuncGroup fg = new MultiRecordFuncGroup();
		fg.getFunctionDefinitions().add(fd);
		fg.getProfileableRecords().addAll(records);
		fg.setGroupType(MultiRecordFuncGroup.MultiRecordFunctionGroupType.ePKFKAnalysisFunction);
		fg.setSubGrpType(MultiRecordFuncGroup.MultiRecFuncSigSubGroupType.eNone);
		if (tuning.isDocumentedDataTypeComparison()) {
			fg.setForeignKeyFields(validFields);
			fg.setPrimaryKeys(selectedKeys);
		}
		funcGrps.add(fg);
	}
	/**
	 * Handles redundancy analysis functions without any filtering: one signature bucket per record
	 * with the eRAFunction sub-type, plus one eRAFunction bucket covering all records.
	 */
	private void group1(List<MultiRecordFuncGroup> funcGrps, FunctionDefinition fd,FunctionGroup functionGroup,List<MappingTableHint> mappingHints) {
		if (!fd.isEnabled()) { // if rules are disabled, return
	            return;
	        }		
		List<ProfileableRecord> records = ((MultiRecordFunction) fd).getProfileRecords();
		for (ProfileableRecord record : records) {
			MultiRecordFuncGroup fg = new MultiRecordFuncGroup();
			fg.getFunctionDefinitions().add(fd);
			fg.getProfileableRecords().add(record);
			fg.setGroupType(MultiRecordFuncGroup.MultiRecordFunctionGroupType.eSignatureCalculationFunction);
			fg.setSubGrpType(MultiRecordFuncGroup.MultiRecFuncSigSubGroupType.eRAFunction);
			funcGrps.add(fg);
		}
		MultiRecordFuncGroup fg = new MultiRecordFuncGroup();
		fg.getFunctionDefinitions().add(fd);
		fg.getProfileableRecords().addAll(records);
		fg.setGroupType(MultiRecordFuncGroup.MultiRecordFunctionGroupType.eRAFunction);
		fg.setSubGrpType(MultiRecordFuncGroup.MultiRecFuncSigSubGroupType.eNone);
		funcGrps.add(fg);
	}
	
	/**
	 * Returns 0 when the pair is incompatible, 1 when it is undecided and needs a pattern check,
	 * and 2 when the value ranges overlap. It returns 0 if the task has no inter-source tuning,
	 * and 1 if either column hint or any min or max value is missing. Hints are found by comparing
	 * the record name with the record's source name.
	 */
	private int validComparision(ProfileableField column1,ProfileableField column2,ProfileTask profileTask,List<MappingTableHint> mappingHints)
	{ 
		InterSourceStructuralInferenceTuning tuning = null;
		for (ProfileTuning profileTuning : profileTask.getProfileTunings()) {
			if (profileTuning instanceof InterSourceStructuralInferenceTuning) {
				tuning = (InterSourceStructuralInferenceTuning) profileTuning;
				break;
			}
		}
		if (tuning == null) {
			return 0;
		}
		MappingColumnHint column1Hint = null;
		MappingColumnHint column2Hint = null;
		for (MappingTableHint hint : mappingHints) {
			if (hint.getRecordName().equals(ProfileCommonUtility.getSourceName(column1.getProfileableRecord())))
				column1Hint = hint.getFieldHint(column1.getName());
			if (hint.getRecordName().equals(ProfileCommonUtility.getSourceName(column2.getProfileableRecord())))
				column2Hint = hint.getFieldHint(column2.getName());
			if (column1Hint != null && column2Hint != null)
				break;
				}
		if (column1Hint == null || column2Hint == null) {
			return 1;
		}
		if (column1Hint.getMaxValue() == null || column1Hint.getMinValue() == null || column2Hint.getMaxValue() == null || column2Hint.getMinValue() == null) {
			return 1;
		}
		String type1,type2;
		type1 = column1Hint.getDocumentedType();
		type2 = column2Hint.getDocumentedType();
               
		// When no documented type is set, the type of the matching source output field is used,
		// matched case-insensitively by mangled or physical name. Numeric platform types become
		// "number", string and text become "string", and date becomes "date". Other types keep the
		// platform name. The result is stored in the hint, so later calls and patternMatches see
		// it.
		if(type1 == null || type1.equalsIgnoreCase("")){
			// No documented type: derive it from the source output field
			SourceSpecUtils specUtil = new SourceSpecUtilsImpl();
			SourceSpecSignature signature = specUtil.extractSignature(column1.getProfileableRecord().getSourceSpec());

			Set<SourceSpecSignature.SourceOutputField> srcFields = signature.getSourceOutputFields();
			boolean isUseMangledName = ProfileCommonUtility.isUseMangledName(column1.getProfileableRecord().getSourceSpec());

			for (SourceSpecSignature.SourceOutputField field : srcFields) {
			String srcOutputFieldName = isUseMangledName ? field.getName() : field.getPhysicalName();
			if (column1.getName().equalsIgnoreCase(srcOutputFieldName)) {
			    type1 = field.getType().getName();
			    break;
			}
								
			}	
			if(type1.equalsIgnoreCase(PlatformDataType.bigintDT.getName())||type1.equalsIgnoreCase(PlatformDataType.decimalDT.getName())||type1.equalsIgnoreCase(PlatformDataType.doubleDT.getName())||type1.equalsIgnoreCase(PlatformDataType.integerDT.getName()))
				type1 = "number";
			else if(type1.equalsIgnoreCase(PlatformDataType.stringDT.getName())||type1.equalsIgnoreCase(PlatformDataType.textDT.getName()))
				type1 = "string";
			else if(type1.equalsIgnoreCase(PlatformDataType.dateDT.getName()))
				type1 = "date";
			column1Hint.setDocumentedType(type1);
		}
		if(type2 == null || type2.equalsIgnoreCase("")){
			// No documented type: derive it from the source output field
			SourceSpecUtils specUtil = new SourceSpecUtilsImpl();
				SourceSpecSignature signature = specUtil.extractSignature(column2.getProfileableRecord().getSourceSpec());
		
			Set<SourceSpecSignature.SourceOutputField> srcFields = signature.getSourceOutputFields();
				boolean isUseMangledName = ProfileCommonUtility.isUseMangledName(column2.getProfileableRecord().getSourceSpec());
		
			for (SourceSpecSignature.SourceOutputField field : srcFields) {
				    String srcOutputFieldName = isUseMangledName ? field.getName() : field.getPhysicalName();
				    if (column2.getName().equalsIgnoreCase(srcOutputFieldName)) {
					type2 = field.getType().getName();
					break;
				    }
										
				}	
				if(type2.equalsIgnoreCase(PlatformDataType.bigintDT.getName())||type2.equalsIgnoreCase(PlatformDataType.decimalDT.getName())||type2.equalsIgnoreCase(PlatformDataType.doubleDT.getName())||type2.equalsIgnoreCase(PlatformDataType.integerDT.getName()))
					type2 = "number";
				else if(type2.equalsIgnoreCase(PlatformDataType.stringDT.getName())||type2.equalsIgnoreCase(PlatformDataType.textDT.getName()))
					type2 = "string";
				else if(type2.equalsIgnoreCase(PlatformDataType.dateDT.getName()))
					type2 = "date";
		    
				    column2Hint.setDocumentedType(type2);
		
		}
				// Exact, case-sensitive match of the normalized type names. For example, "number"
				// against "string" returns 0.
				if (!type1.equals(type2)) {
			return 0;
			    }
		if (type1.equalsIgnoreCase("number")) {
			double Min1 = (double) Double.valueOf(column1Hint.getMinValue());
			double Max1 =  (double) Double.valueOf(column1Hint.getMaxValue());
			double Min2 =  (double) Double.valueOf(column2Hint.getMinValue());
			double Max2 = (double) Double.valueOf(column2Hint.getMaxValue());
			boolean result;
			// The range with the smaller minimum must reach the other's minimum. For [1,10]
			// against [5,20], 1 < 5 and 10 >= 5, so the result is 2. [1,4] against [5,20] gives 0.
			result = (Min1 < Min2)?(Max1 >= Min2):(Max2 >= Min1);		
			if (result) {
				return 2;
			}
			else {
				return 0;
				}
		}
		    
		else if (type1.equalsIgnoreCase("string")) {
		    // Any trimming accepts the pair at once. Case-insensitive comparison returns 1 without
		    // a range test. Only case-sensitive, untrimmed strings are range-checked.
		    if (tuning.getTrimValue() != InterSourceTuningTrimValue.NONE) {
			return 2;
		    }
		    
		    if (!tuning.isComparisonCaseSensitive()) {
			return 1;
		    }
		    
		    String Min1 = column1Hint.getMinValue();
		    String Max1 = column1Hint.getMaxValue();
		    String Min2 = column2Hint.getMinValue();
		    String Max2 = column2Hint.getMaxValue();
			boolean result;
			// An overlapping string range still returns 1, so the pair is accepted only after
			// patternMatches. Ranges that do not overlap reject it.
			result = (Min1.compareTo(Min2) < 0)?(Max1.compareTo(Min2) >= 0):(Max2.compareTo(Min1) >= 0);
			if (result) {
				return 1;
			}
			else {
				return 0;
				}
		    
		    
		}
		else if (type1.equalsIgnoreCase("date")) {
			
			// Hint values must follow this pattern, and a failure on any of the four values makes
			// the pair undecided. Overlap is tested as for numbers.
			DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		    Date Min1 = null;
		    Date Min2 = null;
		    Date Max1 = null;
		    Date Max2 = null;
		    try {
				Min1 = formatter.parse(column1Hint.getMinValue());
				Max1 = formatter.parse(column1Hint.getMaxValue());
				Min2 = formatter.parse(column2Hint.getMinValue());
				Max2 = formatter.parse(column2Hint.getMaxValue());
				
			} catch (ParseException e) {
				return 1;
			}
			boolean result;
			result = (Min1.compareTo(Min2) < 0)?(Max1.compareTo(Min2) >= 0):(Max2.compareTo(Min1) >=0 );
			if (result) {
				return 2;
			}
			else {
				return 0;
				}
			    
		}
		 else{
		    // Any other type, including platform names that were not normalized, is undecided.
		    return 1; 
		}
	}
	
/**
 * Returns true when a hint is missing, when either documented type is not "string", or when either
 * pattern map is empty. It returns false when there is no tuning. Otherwise it sums, over
 * column2's patterns, the smaller of the two frequencies and divides by the sum of column1's
 * frequencies for those same patterns. The pair passes when that ratio reaches the minimum
 * confidence percent.
 */
private boolean  patternMatches(ProfileableField column1,ProfileableField column2,ProfileTask profileTask,List<MappingTableHint> mappingHints)
{
	InterSourceStructuralInferenceTuning tuning = null;
	for (ProfileTuning profileTuning : profileTask.getProfileTunings()) {
		if (profileTuning instanceof InterSourceStructuralInferenceTuning) {
			tuning = (InterSourceStructuralInferenceTuning) profileTuning;
			break;
		}
	}
	if (tuning == null) {
		return false;
	}
	MappingColumnHint column1Hint = null;
	MappingColumnHint column2Hint = null;
	for (MappingTableHint hint : mappingHints) {
		if (hint.getRecordName().equals(ProfileCommonUtility.getSourceName(column1.getProfileableRecord())))
			column1Hint = hint.getFieldHint(column1.getName());
		if (hint.getRecordName().equals(ProfileCommonUtility.getSourceName(column2.getProfileableRecord())))
			column2Hint = hint.getFieldHint(column2.getName());
		if (column1Hint != null && column2Hint != null)
			break;
	}
	if (column1Hint == null || column2Hint == null) {
		return true;
	}
	if  (column1Hint.getDocumentedType() == null || column2Hint.getDocumentedType() == null || !column1Hint.getDocumentedType().equals("string") || !column2Hint.getDocumentedType().equals("string")) {
		return true;
	}
		Set<String> patterns = column2Hint.getPatterns().keySet();
		 if( patterns.size()==0  || column1Hint.getPatterns().size() == 0 )
	    			 {
	    			 	return true;
	    			 }
    			// For example, column2 {A:10, B:5} and column1 {A:4, C:7} give a numerator of
    			// min(10,4) + min(5,0) = 4 and a denominator of 4 + 0 = 4. That is a ratio of 1.0,
    			// which passes an 80 percent minimum (0.8). C is never counted because only
    			// column2's patterns are iterated.
    			long  numerator = 0,denominator = 0;
    			for (String pattern: patterns)
    			{
    				long freq1 = column2Hint.getPatterns().get(pattern);
    				long freq2 = (column1Hint.getPatterns().get(pattern) == null)? 0:column1Hint.getPatterns().get(pattern);
    				numerator = numerator + ((freq1<freq2)?freq1:freq2);
    				denominator = denominator + freq2;
    			}
    			// No shared patterns leaves the denominator at 0, which counts as no match.
    			if (denominator == 0)  return false;
    			float maxThreshold = (float) numerator/denominator;
    			if (maxThreshold < (tuning.getMinimumConfidencePercent()/100.0))  return false;
    			return true;
}
	
}
