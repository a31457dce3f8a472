/*
 * Rebuilds a caller's list of function groups in place: each inter-source group is removed, and
 * its enabled PK-FK evaluation and outer-join function definitions are sorted into private
 * intermediate groups, which are then turned back into new function groups added to the same list.
 * PK-FK evaluation functions (group) yield one signature group per source plus one PK-FK analysis
 * group spanning all sources, while outer-join functions (process) are packed into join groups
 * that share a source, within size caps. createSignatureGroup splits one source's key and
 * foreign-key fields between a signature group and an SQL signature group using row counts,
 * distinct counts and existing signatures. When documented data type comparison is tuned on,
 * validComparision and patternMatches filter candidate key and foreign-key pairs by type, value
 * range and pattern overlap. The rule set builder, task and target connection of the last
 * inter-source group seen are reused for every new group.
 */
package com.valmeto.profiling.mapping.grouping;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.profile.InterSourceStructuralInferenceTuning;
import com.valmeto.metadata.profile.InterSourceTuningTrimValue;
import com.valmeto.metadata.profile.ProfileTuning;
import com.valmeto.metadata.profile.VirtualFunctionDefinition;
import com.valmeto.metadata.profile.VirtualProfileTask;
import com.valmeto.platform.edit.core.PlatformDataType;
import com.valmeto.profiling.mapping.MappingColumnHint;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.VirtualRecordSummary;
import com.valmeto.profiling.mapping.VirtualRecordSummary.FieldSummary;
import com.valmeto.profiling.mapping.VirtualRecordSummary.KeySummary;
import com.valmeto.profiling.mapping.utils.IDPRuleSetBuilder;
import com.valmeto.profiling.mapping.utils.PropertiesReader;
import com.valmeto.profiling.mapping.utils.VirtualProfileRuleSetBuilder;
import com.valmeto.profiling.mapping.utils.VirtualProfileUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds no instance state; every helper works only on the lists and objects passed to it from
 * grouping.
 */
public class VirtualMultiRecordFunctionCriteria {
    /**
     * process checks the size before adding, so a join group can reach three functions: a group
     * holding two still accepts a third, and a group holding three sends the next function to a
     * new group.
     */
    private static final int MAX_FUNCTIONS = 2;
    /**
     * Also checked before adding, so a group can end above this: a group with three sources that
     * takes a function over two new sources ends with five.
     */
    private static final int MAX_SOURCES = 3;
    /**
     * Default for the RowCountThresholdForSingleMapping property; a source with a known row count
     * at or below it puts all its qualifying fields in the signature group and gets no SQL
     * signature group.
     */
    private static final int LOW_ROW_COUNT = 100000;

    /**
     * Intermediate holder pairing function definitions with the record summaries they touch;
     * grouping reads the group type to decide which kind of function group to build from it.
     */
    private static class VirtualMultiRecordFuncGroup {
        /**
         * Each value set by group or process has its own branch in grouping; signature calculation
         * groups are built through createSignatureGroup instead of directly.
         */
        public enum VirtualMultiRecordFunctionGroupType {
            eJoinAnalysisFunction,
            eSignatureCalculationFunction,
            ePKFKAnalysisFunction,
            eNone,
        };
        
        /**
         * Signature calculation groups made by group get ePKFKAnalysisFunction and the PK-FK
         * analysis group gets eNone; join groups made by process leave it null.
         */
        public enum VirtualMultiRecFuncSigSubGroupType {
            ePKFKAnalysisFunction, //If this function is set, then virtualFunctionDefinitions and virtualRecordSummaries for this VirtualMultiRecFuncSigGroup will contain single entry.
            eNone,
        };
            

        private final List <VirtualFunctionDefinition> virtualFunctionDefinitions = new ArrayList<VirtualFunctionDefinition>();
        /**
         * Duplicates, as judged by VirtualRecordSummary's equals and hashCode, are stored once, so
         * the size checked against MAX_SOURCES counts distinct summaries.
         */
        private final Set<VirtualRecordSummary> virtualRecordSummaries = new HashSet<VirtualRecordSummary>();
        private VirtualMultiRecordFunctionGroupType type;
        private VirtualMultiRecFuncSigSubGroupType subGrptype;
        /**
         * Set only by group when documented data type comparison is on, so it is null in every
         * other case; grouping checks for null and createSignatureGroup reads it only under that
         * tuning.
         */
        private Set<FieldSummary> foreignKeyFieldSummaries;
        /**
         * Holds the keys whose every column matched some foreign-key field in group; null under
         * the same conditions as the foreign-key set.
         */
        private Set<KeySummary> primaryKeySummaries;

        public VirtualMultiRecordFuncGroup() {};

        public List<VirtualFunctionDefinition> getVirtualFunctionDefinitions () {
            return virtualFunctionDefinitions;
        }

        public Set<VirtualRecordSummary> getVirtualRecordSummaries () {
            return virtualRecordSummaries;
        }
        
        public void setGroupType(VirtualMultiRecordFunctionGroupType t) {
            type = t;
        }

        public VirtualMultiRecordFunctionGroupType getGroupType() {
            return type;
        }

        public void setSubGrpType(VirtualMultiRecFuncSigSubGroupType t) {
            subGrptype = t;
        }

        public VirtualMultiRecFuncSigSubGroupType getSubGrpType() {
            return subGrptype;
        }
        
        public void setForeignKeyFieldSummaries(Set<FieldSummary> foreignKeyFieldSummaries) {
        	this.foreignKeyFieldSummaries = foreignKeyFieldSummaries;
        }
        
        public Set<FieldSummary> getForeignKeyFieldSummaries() {
        	return this.foreignKeyFieldSummaries;
        }
        
        public void setPrimaryKeySummaries(Set<KeySummary> primaryKeySummaries) {
        	this.primaryKeySummaries = primaryKeySummaries;
        }
        
        public Set<KeySummary> getPrimaryKeySummaries() {
        	return this.primaryKeySummaries;
        }
    }

    /**
     * Runs in two passes: the first drains inter-source groups into intermediate groups, the
     * second turns those into new function groups appended to functionGroups, which is both
     * changed and returned.
     */
    public List<VirtualFunctionGroup> grouping(List <VirtualFunctionGroup> functionGroups, List <MappingTableHint> mappingHints, List <VirtualRecordSummary> virtualRecordSummaries) {
        List <VirtualMultiRecordFuncGroup> virtMltRecFnGrps = new ArrayList<VirtualMultiRecordFuncGroup>();
        VirtualProfileTask virtualProfileTask = null;
        IDPRuleSetBuilder  ruleSetBuilder = null;
        ConnectInfo tgtConnectInfo = null;

        // An index loop is used because matching groups are removed from the list while it is
        // walked.
        for (int i = 0; i < functionGroups.size(); i++) {
            if(functionGroups.get(i).getType() == FunctionGroup.FunctionGroupType.eInterSourceFunction){
                List <VirtualFunctionDefinition> virtualFunctionDefinitions = functionGroups.get(i).getVirtualFunctions();
                for (VirtualFunctionDefinition vfd : virtualFunctionDefinitions) {
                    // Only these two function types are routed; definitions of any other type
                    // vanish with their group, since the whole inter-source group is removed
                    // below.
                    if (vfd.getFunctionType().equals("IFN_PKFKEVAL")) {
                        group(virtMltRecFnGrps, vfd, functionGroups.get(i), mappingHints, virtualRecordSummaries);
                    } else if (vfd.getFunctionType().equals("IFN_OUTERJOIN")) {
                        process(virtMltRecFnGrps, vfd, virtualRecordSummaries);
                    }
                }
                //reuse the information
                ruleSetBuilder = functionGroups.get(i).getRuleSetBuilder();
                virtualProfileTask = functionGroups.get(i).getVirtualProfileTask();
                tgtConnectInfo = functionGroups.get(i).getTargetConnectInfo();
                //remove inter source function group
                functionGroups.remove(i);
                // Steps back so the element that shifted into position i after the removal is
                // examined next rather than skipped.
                i--;
            }
        }

        for (VirtualMultiRecordFuncGroup funcGrp : virtMltRecFnGrps) {
            // Each new group gets its own rule set builder, copying repository name, parent
            // identifier and originator from the reused builder, so no two groups share one.
            VirtualProfileRuleSetBuilder newRuleSetBuilder = new VirtualProfileRuleSetBuilder(
                    ruleSetBuilder.getRepositoryName(), ruleSetBuilder.getParentIdentifier(), virtualRecordSummaries);
            newRuleSetBuilder.setOriginatorName(ruleSetBuilder.getOriginatorName());
            // Signature groups always come from group with one function and one source, so the
            // asserts below hold; they run only when assertions are enabled.
            if (funcGrp.getGroupType() == VirtualMultiRecordFuncGroup.VirtualMultiRecordFunctionGroupType.eSignatureCalculationFunction) {

                assert(funcGrp.getVirtualRecordSummaries().size() == 1);
                assert(funcGrp.getVirtualFunctionDefinitions().size() == 1);

                if (funcGrp.getSubGrpType() == VirtualMultiRecordFuncGroup.VirtualMultiRecFuncSigSubGroupType.ePKFKAnalysisFunction) {
                    createSignatureGroup(functionGroups,virtualProfileTask, tgtConnectInfo, funcGrp, newRuleSetBuilder, mappingHints, virtualRecordSummaries);
                }
                // Skips the remaining branches; createSignatureGroup has already added any groups
                // it produced.
                continue;
            } else if (funcGrp.getGroupType() == VirtualMultiRecordFuncGroup.VirtualMultiRecordFunctionGroupType.eJoinAnalysisFunction) {
                VirtualFunctionGroup newFunctionGrp = new VirtualFunctionGroup();
                newFunctionGrp.setType(FunctionGroup.FunctionGroupType.eJoinAnalysisFunction);
                newFunctionGrp.setTargetConnectInfo(tgtConnectInfo);
                newFunctionGrp.setProfileTask(virtualProfileTask);
                newFunctionGrp.setRuleSetBuilder(newRuleSetBuilder);
                newFunctionGrp.getVirtualFunctions().addAll(funcGrp.getVirtualFunctionDefinitions());
                functionGroups.add(newFunctionGrp);
            } else if (funcGrp.getGroupType() == VirtualMultiRecordFuncGroup.VirtualMultiRecordFunctionGroupType.ePKFKAnalysisFunction) {
                // Built with no single record summary because a PK-FK analysis group spans every
                // source of its function.
                VirtualRecordFunctionGroup newFunctionGrp = new VirtualRecordFunctionGroup(null);
                newFunctionGrp.setType(FunctionGroup.FunctionGroupType.ePKFKAnalysisFunction);
                newFunctionGrp.setTargetConnectInfo(tgtConnectInfo);
                newFunctionGrp.setProfileTask(virtualProfileTask);
                newFunctionGrp.setRuleSetBuilder(newRuleSetBuilder);
                newFunctionGrp.getVirtualFunctions().addAll(funcGrp.getVirtualFunctionDefinitions());
                newFunctionGrp.setMappingHints(mappingHints);
                newFunctionGrp.setKeySummaries(funcGrp.getPrimaryKeySummaries());
                // Null when documented data type comparison is off; the group then starts with no
                // profileable fields from here.
                if (funcGrp.getForeignKeyFieldSummaries() != null) {
                	for (FieldSummary field : funcGrp.getForeignKeyFieldSummaries()) {
                        newFunctionGrp.getProfileableFieldSummaries().add(field);
                    }
                }
                
                functionGroups.add(newFunctionGrp);
            }
        }

        // Counted after all additions; for example three groups each get a session count of four,
        // while a single remaining group keeps its own value.
        int functionGroupCount = functionGroups.size();
        if (1 < functionGroupCount) {
            for(VirtualFunctionGroup vfg: functionGroups) {
                vfg.setNumSessions(functionGroupCount + 1);
            }
        }

        return functionGroups;
    }

    /**
     * For a single-source signature group, puts fields that need a signature into one group and,
     * for sources that are not low-row, fields whose distinct count fits the value-frequency limit
     * into a separate SQL signature group.
     */
    private void createSignatureGroup(List<VirtualFunctionGroup> functionGroups,VirtualProfileTask virtualProfileTask, ConnectInfo tgtConnectInfo, VirtualMultiRecordFuncGroup funcGrp,
            IDPRuleSetBuilder newRuleSetBuilder,
            List<MappingTableHint> mappingHints,
            List <VirtualRecordSummary> virtualRecordSummaries) 
            
    {
        // The intermediate group holds exactly one summary, so the first element is the source.
        VirtualRecordSummary recordSummary = funcGrp.getVirtualRecordSummaries().iterator().next();
        String recordId = recordSummary.getSourceID();
        
        MappingTableHint tableHint = null;
        // The first hint whose source id equals the record's source id is used; later hints with
        // the same id are ignored.
        for (MappingTableHint hint : mappingHints) {
            if (hint.getSourceId().equals(recordId)) {
                tableHint = hint;
                break;
            }
        }

        InterSourceStructuralInferenceTuning tuning = null;
        // The first tuning of this type in the task is the one that applies.
        for(ProfileTuning profileTuning : virtualProfileTask.getProfileTunings()) {
            if(profileTuning instanceof InterSourceStructuralInferenceTuning) {
                tuning = (InterSourceStructuralInferenceTuning)profileTuning;
                break;
            }
        }

        // When set, every key and foreign-key field of this source goes into the first group, and
        // none into the SQL group.
        boolean regenerateSignatures = tuning.isRegenerateSignatures();
        
        assert(tableHint != null);        
        // The property value is parsed as an int, with LOW_ROW_COUNT as the default when it is
        // absent.
        int lowRowCount = Integer.parseInt(PropertiesReader.getInstance().getProperty("RowCountThresholdForSingleMapping", String.valueOf(LOW_ROW_COUNT)));
        // A row count of -1 counts as unknown and never low; with the default threshold, 50000
        // rows is low and 200000 is not.
        boolean isLowRowSrc = tableHint.getRowCount() == -1 ? false : tableHint.getRowCount() <= lowRowCount;
        boolean readHighCardinalityFromWh = "true".equals(PropertiesReader.getInstance().getProperty("ReadHighCardinalityDataFromWH", "false"));
        
        //Adding check to not put high cardinality keys into sign session when properties are default.
        long vfLimit = readHighCardinalityFromWh ? Long.MAX_VALUE : Long.valueOf(PropertiesReader.getInstance().getProperty("MaxValueFrequencyPairs", "16000"));

        // This group is tied to the one source, unlike the PK-FK analysis group built in grouping.
        VirtualRecordFunctionGroup newFunctionGrp = new VirtualRecordFunctionGroup(recordSummary);
        newFunctionGrp.setType(FunctionGroup.FunctionGroupType.eSignatureFunction);
        newFunctionGrp.setTargetConnectInfo(tgtConnectInfo);
        newFunctionGrp.setProfileTask(virtualProfileTask);
        newFunctionGrp.setRuleSetBuilder(newRuleSetBuilder);
        newFunctionGrp.getVirtualFunctions().addAll(funcGrp.getVirtualFunctionDefinitions());
        newFunctionGrp.setMappingHints(mappingHints);
        
        // Under documented data type comparison this is the filtered set built in group, which
        // every signature group of the same function shares; otherwise all foreign-key fields are
        // fetched from the utility.
        Collection<FieldSummary> foreignKeyFieldSummaries = tuning.isDocumentedDataTypeComparison() ? funcGrp.getForeignKeyFieldSummaries() : VirtualProfileUtil.getInstance().getForeignKeyFieldSummaries(funcGrp.getVirtualFunctionDefinitions().get(0), virtualRecordSummaries);
        for (FieldSummary fs: foreignKeyFieldSummaries) {
            // Compared by identity, so only fields belonging to this exact summary object are
            // considered.
            if (fs.getRecordSummary() == recordSummary) {
                long distinctRows = tableHint.getFieldHint(fs.getName()).getDistinctRows();
	            // A field qualifies when signatures are regenerated, or when it has no signature
	            // and the source is low-row, its distinct count is above the limit, or that count
	            // is unknown; with limit 16000 and 500000 rows, a field with 20000 distinct values
	            // lands here while one with 500 goes to the SQL group.
	            if (regenerateSignatures || 
	            	(    !tableHint.getFieldHint(fs.getName()).isSignaturePresent() &&
	            	     (isLowRowSrc || distinctRows > vfLimit || distinctRows == -1)
	            	)
	            ) {
	                newFunctionGrp.getProfileableFieldSummaries().add(fs);
	            }
            }
        }
        // Key summaries come from the same source as the foreign-key fields: the set kept by
        // group, or the utility's full list.
        Collection<KeySummary> primaryKeySummaries = tuning.isDocumentedDataTypeComparison() ? funcGrp.getPrimaryKeySummaries() : VirtualProfileUtil.getInstance().getPrimaryKeySummaries(funcGrp.getVirtualFunctionDefinitions().get(0), virtualRecordSummaries);
        for (KeySummary ks: primaryKeySummaries) {
            // Scanning a key's fields stops at the first field from another source, so fields
            // after it in the same key are not examined.
            for (FieldSummary fs: ks.getKeyFieldSymmaries()) {
                if (fs.getRecordSummary() == recordSummary) {                    
                    long distinctRows = tableHint.getFieldHint(fs.getName()).getDistinctRows();
                    // The contains check keeps a key column from being added twice when it was
                    // already added as a foreign-key field.
                    if (!newFunctionGrp.getProfileableFieldSummaries().contains(fs) &&
                            (regenerateSignatures ||
                        	    (   !tableHint.getFieldHint(fs.getName()).isSignaturePresent() &&
                        	        (isLowRowSrc || distinctRows > vfLimit || distinctRows == -1)
                        	    )
                           )
                    ) {
                        newFunctionGrp.getProfileableFieldSummaries().add(fs);
                    }
                } else {
                    break;
                }
            }
        }

        // The group is only added when at least one field qualified.
        if (newFunctionGrp.getProfileableFieldSummaries().size() > 0) {
            functionGroups.add(newFunctionGrp);
        } 

        
    	// In this branch isLowRowSrc is false, so the SQL group takes exactly the fields left out
    	// above that have no signature and are not being regenerated, namely those with a known
    	// distinct count at or below the limit; fields that already have a signature go to neither
    	// group.
    	if (!isLowRowSrc) { //Low row functions are for the signsess
	       VirtualRecordFunctionGroup newFunctionGrp1 = new VirtualRecordFunctionGroup(recordSummary);
	       newFunctionGrp1.setType(FunctionGroup.FunctionGroupType.eSignatureFunctionSQL);
	       newFunctionGrp1.setTargetConnectInfo(tgtConnectInfo);
	       newFunctionGrp1.setProfileTask(virtualProfileTask);
	       // A separate builder copied from the signature group's builder, so the two groups do
	       // not share one.
	       VirtualProfileRuleSetBuilder newRuleSetBuilder1 = new VirtualProfileRuleSetBuilder( 
	               newRuleSetBuilder.getRepositoryName(), newRuleSetBuilder.getParentIdentifier(), virtualRecordSummaries);
	       newRuleSetBuilder1.setOriginatorName(newRuleSetBuilder.getOriginatorName());
	       newFunctionGrp1.setRuleSetBuilder(newRuleSetBuilder1);
	       newFunctionGrp1.getVirtualFunctions().addAll(funcGrp.getVirtualFunctionDefinitions());
	       newFunctionGrp1.setMappingHints(mappingHints);
	
	       // This mirrors the first group's foreign-key condition with the regenerate and
	       // distinct-count tests inverted.
	       for (FieldSummary fs: foreignKeyFieldSummaries) {
	           if (fs.getRecordSummary() == recordSummary) {
	               long distinctRows = tableHint.getFieldHint(fs.getName()).getDistinctRows();
	               if (!regenerateSignatures &&
	            	   !tableHint.getFieldHint(fs.getName()).isSignaturePresent() &&
	            	   distinctRows != -1 && 
	            	   distinctRows <= vfLimit)
	               {
	                   newFunctionGrp1.getProfileableFieldSummaries().add(fs);
	               }
	           }
	       }
	       // As in the first group, the scan of a key stops at its first field from another
	       // source.
	       for (KeySummary ks: primaryKeySummaries) {
	           for (FieldSummary fs: ks.getKeyFieldSymmaries()) {
	               if (fs.getRecordSummary() == recordSummary) {
	                   long distinctRows = tableHint.getFieldHint(fs.getName()).getDistinctRows();
	                   if (!regenerateSignatures &&
	                       !newFunctionGrp1.getProfileableFieldSummaries().contains(fs) &&
	                       !tableHint.getFieldHint(fs.getName()).isSignaturePresent() &&
	                       distinctRows != -1 && 
	                       distinctRows <= vfLimit)
	                   {
	                       newFunctionGrp1.getProfileableFieldSummaries().add(fs);
	                   }
	               } else {
	                   break;
	               }
	           }
	       }
	        
	
	       // Like the signature group, this one is only added when non-empty.
	       if (newFunctionGrp1.getProfileableFieldSummaries().size() > 0) {
	           functionGroups.add(newFunctionGrp1);
	       }
   	}
    }

    /**
     * Packs an outer-join function into a join group that shares at least one source with it, or
     * starts a new group when none matches or the match is full.
     */
    private void process(List <VirtualMultiRecordFuncGroup> funcGrps, VirtualFunctionDefinition fd, List <VirtualRecordSummary> virtualRecordSummary) {
        // Disabled functions produce no group at all.
        if (!fd.isEnabled()) { // only enabled functions
            return;
        }
        // Resolves the function's profileable records to their summaries through the utility.
        List<VirtualRecordSummary> recordSummaries = VirtualProfileUtil.getInstance().getVirtualRecordSummaries(fd.getVirtualProfileableRecords(), virtualRecordSummary);

        VirtualMultiRecordFuncGroup matchedFg = null;

        // Stops at the first existing join group that shares any source with this function; functions
        // touching a common source are packed together.
        for (VirtualRecordSummary rs : recordSummaries) {
            for (Iterator <VirtualMultiRecordFuncGroup> funcGrpIterator = funcGrps.iterator(); funcGrpIterator.hasNext(); ) {
                VirtualMultiRecordFuncGroup vfg = funcGrpIterator.next();
                // The intermediate list also holds signature and PK-FK groups from group, so only
                // join groups are candidates.
                if (vfg.getGroupType() == VirtualMultiRecordFuncGroup.VirtualMultiRecordFunctionGroupType.eJoinAnalysisFunction
                        && vfg.getVirtualRecordSummaries().contains(rs)) {
                    matchedFg = vfg;
                    break;
                }
            }
            if (null != matchedFg) {
                break; // if one source is matched, then process all function definitions with the same group
            }
        }

        // With no sharing group, the function starts a new one at the end of the list.
        if (null == matchedFg) {
            matchedFg = new VirtualMultiRecordFuncGroup();
            matchedFg.getVirtualFunctionDefinitions().add(fd);
            matchedFg.getVirtualRecordSummaries().addAll(recordSummaries);
            matchedFg.setGroupType(VirtualMultiRecordFuncGroup.VirtualMultiRecordFunctionGroupType.eJoinAnalysisFunction);
            funcGrps.add(matchedFg);
        } else {
            // Capacity is tested before adding, which is why a group can end one function and
            // several sources above the constants.
            if (matchedFg.getVirtualFunctionDefinitions().size() <= MAX_FUNCTIONS &&
                matchedFg.getVirtualRecordSummaries().size() <= MAX_SOURCES) {
                matchedFg.getVirtualFunctionDefinitions().add(fd);
                matchedFg.getVirtualRecordSummaries().addAll(recordSummaries);
                // Re-setting the type here has no effect on its own, since only join groups can be
                // matched.
                matchedFg.setGroupType(VirtualMultiRecordFuncGroup.VirtualMultiRecordFunctionGroupType.eJoinAnalysisFunction);
            } else {
                matchedFg = new VirtualMultiRecordFuncGroup();
                matchedFg.getVirtualFunctionDefinitions().add(fd);
                matchedFg.getVirtualRecordSummaries().addAll(recordSummaries);
                matchedFg.setGroupType(VirtualMultiRecordFuncGroup.VirtualMultiRecordFunctionGroupType.eJoinAnalysisFunction);
                // Inserted at the front so the search above, which walks the list from the start,
                // finds this fresh group before the full one when a later function shares a source
                // held by both.
                funcGrps.add(0, matchedFg);
            }
        }
    }

    /**
     * For a PK-FK evaluation function, optionally narrows key and foreign-key candidates, then
     * adds one signature calculation group per source followed by one PK-FK analysis group over
     * all its sources.
     */
    private void group(List <VirtualMultiRecordFuncGroup> funcGrps, VirtualFunctionDefinition fd, VirtualFunctionGroup functionGroup, List<MappingTableHint> mappingHints, List <VirtualRecordSummary> virtualRecordSummary) {
        if (!fd.isEnabled()) { // only enabled functions
            return;
        }
        List<VirtualRecordSummary> recordSummaries = VirtualProfileUtil.getInstance().getVirtualRecordSummaries(fd.getVirtualProfileableRecords(), virtualRecordSummary);
        Set<FieldSummary> validFields = new HashSet<FieldSummary>();
        HashMap<FieldSummary, Set<FieldSummary>> validKeyColumns = new HashMap<FieldSummary, Set<FieldSummary>>();
        VirtualProfileTask profileTask = functionGroup.getVirtualProfileTask();
        
        InterSourceStructuralInferenceTuning tuning = null;
        for(ProfileTuning profileTuning : profileTask.getProfileTunings()) {
            if(profileTuning instanceof InterSourceStructuralInferenceTuning) {
                tuning = (InterSourceStructuralInferenceTuning)profileTuning;
                break;
            }
        }
        Set<KeySummary> selectedKeys = new HashSet<KeySummary>();
        // The candidate filtering runs only under documented data type comparison; otherwise the
        // key sets stay unset and createSignatureGroup fetches fields itself.
        if (tuning.isDocumentedDataTypeComparison()) {
	        List<FieldSummary> foreignKeyFieldSummaries = VirtualProfileUtil.getInstance().getForeignKeyFieldSummaries(fd, virtualRecordSummary);
	        
	        for (VirtualRecordSummary rs : recordSummaries) {
	            // Collects every column of every key on this source once, so a column shared by
	            // two keys is compared only once.
	            Set<FieldSummary> keyColumns = new HashSet<FieldSummary>();
	            for (KeySummary ks : rs.getKeySummaries()) {
	                for (FieldSummary fs : ks.getKeyFieldSymmaries()) {
	                    keyColumns.add(fs);
	                }
	            }
	
	            for (FieldSummary keyColumn : keyColumns) {
	                for (FieldSummary field : foreignKeyFieldSummaries) {
	                    // A column is never compared with itself, and a foreign-key field already
	                    // accepted is skipped, so each field is bound to the first key column that
	                    // accepts it in hash-set order.
	                    if (!keyColumn.equals(field) && !validFields.contains(field)){
	                        int result = validComparision(keyColumn, field, profileTask, mappingHints);
	                        // A result of 2 is accepted at once; a 1 also needs patternMatches to
	                        // pass, and a 0 rejects the pair.
	                        if (result == 1 || result == 2) {
	                            if (result == 2 || patternMatches(keyColumn, field, profileTask, mappingHints)) {
	                                validFields.add(field);
	                                if(validKeyColumns.get(keyColumn)==null){
	                                    validKeyColumns.put(keyColumn, new HashSet<FieldSummary>());
	                                }
	                                validKeyColumns.get(keyColumn).add(field);
	                            }
	                        }
	                    }
	                }
	            }
	        }
	
	        // Keeps only keys whose every column matched some field; a composite key (A, B) where
	        // only A matched is dropped.
	        Set<FieldSummary> selectedKeyColumns = new HashSet<FieldSummary>();
	        for (VirtualRecordSummary rs : recordSummaries) {
	            for (KeySummary ks : rs.getKeySummaries()) {
	                if (validKeyColumns.keySet().containsAll(ks.getKeyFieldSymmaries())) {
	                    selectedKeys.add(ks);
	                    selectedKeyColumns.addAll(ks.getKeyFieldSymmaries());
	                }
	            }
	        }
	
	        // Key columns outside any kept key are collected first and removed afterwards, since
	        // removing from the map while iterating its key set would throw
	        // ConcurrentModificationException.
	        Set<FieldSummary> removableFields = new HashSet<FieldSummary>();
	        for(FieldSummary fs : validKeyColumns.keySet()) {
	            if(!selectedKeyColumns.contains(fs)) {
	                removableFields.add(fs);
	            }
	        }
	
	        for(FieldSummary fs : removableFields) {
	            validKeyColumns.remove(fs);
	        }
	
	        // Rebuilds the field set from the surviving key columns: a key column that is itself a
	        // foreign-key field is kept, along with every field matched to it.
	        validFields.clear();
	        for(FieldSummary fs : validKeyColumns.keySet()) {
	            if (foreignKeyFieldSummaries.contains(fs)) {
	                validFields.add(fs);
	            }
	            for(FieldSummary column : validKeyColumns.get(fs)) {
	                validFields.add(column);
	            }
	        }
        }

        // Each source gets its own signature group carrying the same function, and the same
        // validFields and selectedKeys set instances are handed to all of them.
        for (VirtualRecordSummary rs : recordSummaries) {
            VirtualMultiRecordFuncGroup fg = new VirtualMultiRecordFuncGroup();
            fg.getVirtualFunctionDefinitions().add(fd);
            fg.getVirtualRecordSummaries().add(rs);
            fg.setGroupType(VirtualMultiRecordFuncGroup.VirtualMultiRecordFunctionGroupType.eSignatureCalculationFunction);
            fg.setSubGrpType(VirtualMultiRecordFuncGroup.VirtualMultiRecFuncSigSubGroupType.ePKFKAnalysisFunction);
            if (tuning.isDocumentedDataTypeComparison()) {
	            fg.setForeignKeyFieldSummaries(validFields);
	            fg.setPrimaryKeySummaries(selectedKeys);
            }
            funcGrps.add(fg);
        }

        // Added after the per-source signature groups, so grouping builds them in that order.
        VirtualMultiRecordFuncGroup fg = new VirtualMultiRecordFuncGroup();
        fg.getVirtualFunctionDefinitions().add(fd);
        fg.getVirtualRecordSummaries().addAll(recordSummaries);
        fg.setGroupType(VirtualMultiRecordFuncGroup.VirtualMultiRecordFunctionGroupType.ePKFKAnalysisFunction);
        fg.setSubGrpType(VirtualMultiRecordFuncGroup.VirtualMultiRecFuncSigSubGroupType.eNone);
        if (tuning.isDocumentedDataTypeComparison()) {
	        fg.setForeignKeyFieldSummaries(validFields);
	        fg.setPrimaryKeySummaries(selectedKeys);
        }
        funcGrps.add(fg);
    }

    // Returns 0 when the columns cannot match, 1 when they may match and 2 when they match without a pattern check.
    private int validComparision(FieldSummary column1, FieldSummary column2, VirtualProfileTask profileTask, List<MappingTableHint> mappingHints) {
        // Without an inter-source tuning in the task the columns are treated as unable to match.
        InterSourceStructuralInferenceTuning tuning = null;
        for(ProfileTuning profileTuning : profileTask.getProfileTunings()) {
            if(profileTuning instanceof InterSourceStructuralInferenceTuning) {
                tuning = (InterSourceStructuralInferenceTuning)profileTuning;
                break;
            }
        }

        if(tuning == null) {
            return 0;
        }

        MappingColumnHint column1Hint = null, column2Hint = null;
        // Hints are matched by record name against each column's source name, and the loop stops
        // as soon as both columns have a hint.
        for(MappingTableHint hint : mappingHints) {
            if(hint.getRecordName().equals(column1.getRecordSummary().getSourceName())) {
                column1Hint = hint.getFieldHint(column1.getName());
            }

            if(hint.getRecordName().equals(column2.getRecordSummary().getSourceName())) {
                column2Hint = hint.getFieldHint(column2.getName());
            }

            if(column1Hint != null && column2Hint != null) {
                break;
            }
        }

        // Missing hints or any missing minimum or maximum give the undecided answer 1 rather than
        // a rejection.
        if(column1Hint == null || column2Hint == null) {
            return 1;//We can't be sure, so return 1.
        } else if(column1Hint.getMaxValue() == null ||
                column1Hint.getMinValue() == null ||
                column2Hint.getMaxValue() == null ||
                column2Hint.getMinValue() == null){
            return 1;//Do not have all information.
        }

        // A documented type is preferred; a null or empty one is derived from the platform type
        // into number, string or date, other platform types keep their own name, and the result is
        // written back into the hint.
        String type1 = column1Hint.getDocumentedType();
        String type2 = column2Hint.getDocumentedType();
        if (type1 == null || type1.equalsIgnoreCase("")) {
            type1 = column1.getType().getName();
            if(type1.equalsIgnoreCase(PlatformDataType.bigintDT.getName()) ||
                    type1.equalsIgnoreCase(PlatformDataType.decimalDT.getName()) ||
                    type1.equalsIgnoreCase(PlatformDataType.doubleDT.getName()) ||
                    type1.equalsIgnoreCase(PlatformDataType.integerDT.getName())) {
                type1 = "number";
            } else if(type1.equalsIgnoreCase(PlatformDataType.stringDT.getName()) ||
                    type1.equalsIgnoreCase(PlatformDataType.textDT.getName())) {
                type1 = "string";
            } else if(type1.equalsIgnoreCase(PlatformDataType.dateDT.getName())) {
                type1 = "date";
            }
            // The write-back matters: patternMatches checks only the documented type and requires
            // "string", and it runs after this method for the same pair.
            column1Hint.setDocumentedType(type1);
        }

        if (type2 == null || type2.equalsIgnoreCase("")) {
            type2 = column2.getType().getName();
            if(type2.equalsIgnoreCase(PlatformDataType.bigintDT.getName()) ||
                    type2.equalsIgnoreCase(PlatformDataType.decimalDT.getName()) ||
                    type2.equalsIgnoreCase(PlatformDataType.doubleDT.getName()) ||
                    type2.equalsIgnoreCase(PlatformDataType.integerDT.getName())) {
                type2 = "number";
            } else if(type2.equalsIgnoreCase(PlatformDataType.stringDT.getName()) ||
                    type2.equalsIgnoreCase(PlatformDataType.textDT.getName())) {
                type2 = "string";
            } else if(type2.equalsIgnoreCase(PlatformDataType.dateDT.getName())) {
                type2 = "date";
            }
            column2Hint.setDocumentedType(type2);
        }

        // Compared case-sensitively, so a documented "Number" never equals a derived "number".
        if(!type1.equals(type2)) {
            return 0;
        }

        // Returns 2 when the two value ranges overlap: [1, 10] and [5, 20] pass because 10 >= 5,
        // while [1, 4] and [5, 20] return 0.
        if (type1.equalsIgnoreCase("number")) {
            double Min1 = Double.valueOf(column1Hint.getMinValue());
            double Max1 = Double.valueOf(column1Hint.getMaxValue());
            double Min2 = Double.valueOf(column2Hint.getMinValue());
            double Max2 = Double.valueOf(column2Hint.getMaxValue());
            boolean result;

            if (Min1 < Min2) {
                result = Max1 >= Min2;
            }
            else {
                result = Max2 >= Min1;
            }

            return result ? 2 : 0;
        } else if (type1.equalsIgnoreCase("string")) {
            // Any trim setting returns 2 without a range check, and case-insensitive comparison
            // returns 1 without one.
            if(tuning.getTrimValue() != InterSourceTuningTrimValue.NONE) {
                return 2;
            } else if (!tuning.isComparisonCaseSensitive()) {
                return 1;
            }
            String Min1 = column1Hint.getMinValue();
            String Max1 = column1Hint.getMaxValue();
            String Min2 = column2Hint.getMinValue();
            String Max2 = column2Hint.getMaxValue();
            boolean result;

            // Lexical overlap via String.compareTo only gives 1, so string pairs that overlap
            // still need patternMatches.
            if (Min1.compareTo(Min2) < 0) {
                result = Max1.compareTo(Min2) >= 0;
            }
            else {
                result = Max2.compareTo(Min1) >= 0;
            }
            return result ? 1 : 0;
        } else if (type1.equalsIgnoreCase("date")) {
            // Min and max values must use this format; if any of the four fails to parse, the
            // answer is the undecided 1.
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
                return 1;//Do not have all information.
            }
            boolean result;

            // Same overlap test as for numbers, returning 2 on overlap.
            if (Min1.compareTo(Min2) < 0) {
                result = Max1.compareTo(Min2) >= 0;
            }
            else {
                result = Max2.compareTo(Min1) >= 0;
            }
            return result ? 2 : 0;
        }
        // Any other type, including binary types, is left undecided.
        return 1; //Unknown data type or binary types.
    }

    /**
     * Returns true whenever hints, string types or patterns are missing, so only pairs with
     * pattern data on both sides can be rejected.
     */
    private boolean patternMatches(FieldSummary column1, FieldSummary column2, VirtualProfileTask profileTask,
            List<MappingTableHint> mappingHints) {
        InterSourceStructuralInferenceTuning tuning = null;
        for(ProfileTuning profileTuning : profileTask.getProfileTunings()) {
            if(profileTuning instanceof InterSourceStructuralInferenceTuning) {
                tuning = (InterSourceStructuralInferenceTuning)profileTuning;
                break;
            }
        }
        
        if(tuning == null) {
            return false;
        }
        
        MappingColumnHint column1Hint = null, column2Hint = null;
        for(MappingTableHint hint : mappingHints) {
            if(hint.getRecordName().equals(column1.getRecordSummary().getSourceName())) {
                column1Hint = hint.getFieldHint(column1.getName());
            }
            
            if(hint.getRecordName().equals(column2.getRecordSummary().getSourceName())) {
                column2Hint = hint.getFieldHint(column2.getName());
            }
            
            if(column1Hint != null && column2Hint != null) {
                break;
            }
        }
        
        // A missing hint or a non-string documented type passes the check, leaving the decision to
        // validComparision.
        if(column1Hint == null || column2Hint == null) {
            return true; //Unknown
        } else if(column1Hint.getDocumentedType() == null ||
                column2Hint.getDocumentedType() == null ||
                !column1Hint.getDocumentedType().equals("string") ||
                !column2Hint.getDocumentedType().equals("string")) {
            return true; //Data type needs to be string
        }
        
        // The ratio is driven by column2's patterns; patterns found only in column1 do not count.
        Set<String> patterns= column2Hint.getPatterns().keySet();
        
        if(patterns.size() == 0 || column1Hint.getPatterns().size() == 0) {
            return true;
        }
        
        // For each column2 pattern, the smaller of the two frequencies is added to the numerator
        // and column1's frequency to the denominator; with column2 {A:10, B:5} and column1 {A:4,
        // C:20} that gives 4/4 = 1.0.
        long numerator = 0;
        long denominator = 0;
        for (String pattern : patterns) {
            long freq1 = column2Hint.getPatterns().get(pattern);
            long freq2 = column1Hint.getPatterns().get(pattern) == null ? 0 : column1Hint.getPatterns().get(pattern);
            numerator += (freq1 < freq2) ? freq1 : freq2;
            denominator += freq2;
        }
        
        // A zero denominator means no column2 pattern occurs in column1, so the pair is rejected.
        if (denominator == 0) {
            return false;
        }
        // The ratio is compared with the minimum confidence percent over 100: with a setting of
        // 80, a ratio of 0.75 fails and 0.8 passes.
        float MaxThreshold = (float)numerator/(float)denominator;
        if(MaxThreshold < (double)tuning.getMinimumConfidencePercent()/100.0) {
            return false;
        }
        return true;
    }

}
