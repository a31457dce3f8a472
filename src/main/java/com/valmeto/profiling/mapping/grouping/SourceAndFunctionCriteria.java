/*
 * Performs the first grouping step: one ungrouped eNone group is replaced by groups split by
 * source record and by function kind. process sorts the functions into a map from record to
 * functions plus a list of intersource functions, then removes the original group. For each record
 * it then adds up to three groups: column functions, data domain functions and record-level table
 * functions. All intersource functions go into one further group. Only enabled functions are
 * placed, and the given list is edited in place and returned.
 */
package com.valmeto.profiling.mapping.grouping;

import com.valmeto.metadata.profile.FieldFunction;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.ProfileableDataDomain;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.RecordFunction;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;
import com.valmeto.profiling.mapping.utils.ProfileDOMRuleSetBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SourceAndFunctionCriteria extends Criteria {

	public SourceAndFunctionCriteria() {
	}

	@Override
	public List<FunctionGroup> grouping(List<FunctionGroup> functionGroups, SamplingPolicy samplingPolicy, List<MappingTableHint> mappingHints) {
		// Both assertions run only when the JVM enables assertions; otherwise process treats the
		// first group as the one to split and removes index 0 whatever it holds.
		assert functionGroups.size() == 1;  // only one function group in the list
		assert functionGroups.get(0).getType() == FunctionGroup.FunctionGroupType.eNone; // before grouping by source function
		process(functionGroups, functionGroups.get(0), mappingHints);
		return functionGroups;
	}

	private void process(List<FunctionGroup> functionGroups, FunctionGroup currentFuncGrp,List<MappingTableHint> mappingHints)
	{
		List<FunctionDefinition> fds = currentFuncGrp.getFunctions();
		Map<ProfileableRecord, List<FunctionDefinition>> source2FunctionDefinitionMap = new HashMap<ProfileableRecord, List<FunctionDefinition>>();
		List<FunctionDefinition> interSourceFunctions = new ArrayList<FunctionDefinition>();
		buildRecordToFunctionMap(fds, source2FunctionDefinitionMap, interSourceFunctions);

		//remove the original
		functionGroups.remove(0);
		//Group by source
		Iterator<ProfileableRecord> itr = source2FunctionDefinitionMap.keySet().iterator();
		// HashMap iteration order is unspecified, so the record groups are not added in the order
		// the functions arrived.
		while (itr.hasNext()) {
			ProfileableRecord record = itr.next();

			// Each record gets three candidate groups; the Hive flag is copied to the column and
			// data domain groups but not to the table group.
			FunctionGroup newRecordFuncGrp = new FunctionGroup();
			newRecordFuncGrp.setTargetConnectInfo(currentFuncGrp.getTargetConnectInfo());
			ColumnFunctionGroup newFuncGrp = new ColumnFunctionGroup();
			newFuncGrp.setTargetConnectInfo(currentFuncGrp.getTargetConnectInfo());
			newFuncGrp.setHiveEnabled(currentFuncGrp.isHiveEnabled());
			DataDomainFunctionGroup newSemFuncGrp = new DataDomainFunctionGroup();
			newSemFuncGrp.setTargetConnectInfo(currentFuncGrp.getTargetConnectInfo());
			newSemFuncGrp.setHiveEnabled(currentFuncGrp.isHiveEnabled());

			// This builder is shared by the column group and the table group of the same record;
			// the data domain group gets a separate one below.
			ProfileDOMRuleSetBuilder profileRuleSetBuilder = new ProfileDOMRuleSetBuilder(currentFuncGrp
					.getRuleSetBuilder().getRepositoryName(), currentFuncGrp.getRuleSetBuilder()
					.getParentIdentifier());
			profileRuleSetBuilder.setOriginatorName(currentFuncGrp.getRuleSetBuilder().getOriginatorName());
			// group functions to box based on type of the function
			for (FunctionDefinition fd : source2FunctionDefinitionMap.get(record)) {
				// Disabled functions are dropped here, so a record whose functions are all
				// disabled adds no groups, though its column group is still filled and flagged
				// below.
				if(fd.isEnabled()){
				if (MappingGenUtil.isColumnFunction(fd)) {
					newFuncGrp.getFunctions().add(fd);
				} else if (MappingGenUtil.isDataDomainFunction(fd)) {
					newSemFuncGrp.getFunctions().add(fd);
				} else {
					newRecordFuncGrp.getFunctions().add(fd);
				}
				}
			}

			// A group is added only if it got functions; its type is set after adding, which still
			// applies because the list holds the same object.
			if (!newFuncGrp.getFunctions().isEmpty()) {
				//add new box 1 - cell function box
				functionGroups.add(newFuncGrp);
				if (newFuncGrp.isHiveEnabled()) {
					newFuncGrp.setType(FunctionGroup.FunctionGroupType.eColumnHiveFunction);
				} else {
					newFuncGrp.setType(FunctionGroup.FunctionGroupType.eColumnFunction);
				}
				newFuncGrp.setProfileTask(currentFuncGrp.getProfileTask());
				newFuncGrp.setRuleSetBuilder(profileRuleSetBuilder);
			}

			if (!newSemFuncGrp.getFunctions().isEmpty()) {
				functionGroups.add(newSemFuncGrp);
				if (newSemFuncGrp.isHiveEnabled()) {
					newSemFuncGrp.setType(FunctionGroup.FunctionGroupType.eSemanticHiveFunction);
				} else {
					newSemFuncGrp.setType(FunctionGroup.FunctionGroupType.eSemanticFunction);
				}
				newSemFuncGrp.setProfileTask(currentFuncGrp.getProfileTask());
				newSemFuncGrp.setTargetConnectInfo(currentFuncGrp.getTargetConnectInfo());
				ProfileDOMRuleSetBuilder profileRuleSetBuilderWH = new ProfileDOMRuleSetBuilder(currentFuncGrp
						.getRuleSetBuilder().getRepositoryName(), currentFuncGrp.getRuleSetBuilder()
						.getParentIdentifier());
				profileRuleSetBuilderWH.setOriginatorName(currentFuncGrp.getRuleSetBuilder().getOriginatorName());
				newSemFuncGrp.setRuleSetBuilder(profileRuleSetBuilderWH);
				// The data domain group's columns are the fields of its functions, so each data
				// domain function must be a FieldFunction.
				for (FunctionDefinition funcdef : newSemFuncGrp.getFunctions()) {
					newSemFuncGrp.getColumns().add(((FieldFunction) funcdef).getProfileField());
				}

				// Build the profile data domain map
				int idx = 1;
				for (ProfileableDataDomain d : newSemFuncGrp.getProfileTask().getSelectedDomains()) {
					newSemFuncGrp.getDataDomainMap().put(idx, d);
					idx++;
				}
			}

			if (!newRecordFuncGrp.getFunctions().isEmpty()) {
				functionGroups.add(newRecordFuncGrp);
				newRecordFuncGrp.setType(FunctionGroup.FunctionGroupType.eTableFunction);
				newRecordFuncGrp.setProfileTask(currentFuncGrp.getProfileTask());
				newRecordFuncGrp.setRuleSetBuilder(profileRuleSetBuilder);
			}

			// add missing columns to FieldFunctionGroup
			for (ProfileableField f : record.getProfileableFields()) {
				// avoid duplication
				if ((f.isProfileable() || f.isVerbose()) && !newFuncGrp.getColumns().contains(f))
					newFuncGrp.getColumns().add(f);
			}

			// By now the column group holds every profileable or verbose field of the record, each
			// once, and its low-volume flag is computed from it and the mapping hints.
			newFuncGrp.setIsLowVolumeFlag(isLowRowCountSource(newFuncGrp,mappingHints));
			// Clearing this list leaves the new groups intact, since they added the functions to
			// their own lists.
			source2FunctionDefinitionMap.get(record).clear();
		}
		//Group Intersource functions
		if (interSourceFunctions.size() > 0) {
			ProfileDOMRuleSetBuilder profileRuleSetBuilder = new ProfileDOMRuleSetBuilder(currentFuncGrp
					.getRuleSetBuilder().getRepositoryName(), currentFuncGrp.getRuleSetBuilder()
					.getParentIdentifier());
			profileRuleSetBuilder.setOriginatorName(currentFuncGrp.getRuleSetBuilder().getOriginatorName());
			// group enabled intersource functions together
			FunctionGroup newFuncGrp = new FunctionGroup();
			for (FunctionDefinition fd : interSourceFunctions) {
				if(fd.isEnabled())
				newFuncGrp.getFunctions().add(fd);
			}

			functionGroups.add(newFuncGrp);
			newFuncGrp.setType(FunctionGroup.FunctionGroupType.eInterSourceFunction);
			newFuncGrp.setProfileTask(currentFuncGrp.getProfileTask());
			newFuncGrp.setRuleSetBuilder(profileRuleSetBuilder);
			newFuncGrp.setTargetConnectInfo(currentFuncGrp.getTargetConnectInfo());
		}

		source2FunctionDefinitionMap.clear();
		interSourceFunctions.clear();
	}

	/**
	 * Functions that are neither intersource, column nor data domain are cast to RecordFunction
	 * and keyed by their record; each record's list keeps the input order, and disabled functions
	 * stay here to be filtered later in process.
	 */
	private void buildRecordToFunctionMap(List<FunctionDefinition> functionDefinitions, Map<ProfileableRecord, List<FunctionDefinition>> source2FunctionDefinitionMap, List<FunctionDefinition> interSourceFunctions) {
		FunctionDefinition funcDefinition = null;
		ProfileableRecord record = null;
		for (int i = 0; i < functionDefinitions.size(); i++) {
			funcDefinition = functionDefinitions.get(i);
			if (!MappingGenUtil.isIntersourceFunction(funcDefinition)) {
				if (MappingGenUtil.isColumnFunction(funcDefinition) || MappingGenUtil.isDataDomainFunction(funcDefinition))
					record = ((FieldFunction) funcDefinition).getProfileField().getProfileableRecord();
				else
					record = ((RecordFunction) funcDefinition).getProfileRecord();
				// The first function seen for a record creates its list; later ones append to it.
				if (source2FunctionDefinitionMap.get(record) == null) {
					List<FunctionDefinition> functionDefs = new ArrayList<FunctionDefinition>();
					functionDefs.add(funcDefinition);
					source2FunctionDefinitionMap.put(record, functionDefs);
				} else {
					List<FunctionDefinition> functionDefs = source2FunctionDefinitionMap.get(record);
					functionDefs.add(funcDefinition);
				}
			} else
				interSourceFunctions.add(funcDefinition);

		}

	}
}
