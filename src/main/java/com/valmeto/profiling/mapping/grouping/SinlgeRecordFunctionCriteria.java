/*
 * Breaks every non-Hive table-function group into groups of one function each, then sets a session
 * count on all groups. grouping removes the matching groups from the given list, appends one
 * eTableFunction group per function and returns the same edited list. The new groups take the
 * profile task and rule-set settings of the last group removed, and the target connection of the
 * group each function came from.
 */
package com.valmeto.profiling.mapping.grouping;

import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.utils.IDPRuleSetBuilder;
import com.valmeto.profiling.mapping.utils.ProfileDOMRuleSetBuilder;

import java.util.ArrayList;
import java.util.List;

public class SinlgeRecordFunctionCriteria extends Criteria {

    public SinlgeRecordFunctionCriteria() {
    }

    @Override
    public List<FunctionGroup> grouping(List<FunctionGroup> functionGroups, SamplingPolicy samplingPolicy,
                                        List<MappingTableHint> mappingHints) {
        ProfileTask profileTask = null;
        IDPRuleSetBuilder ruleSetBuilder = null;
        List<FunctionGroup> recordFuncGroups = new ArrayList<FunctionGroup>();
        //Remove and cache record function groups
        for (int i = 0; i < functionGroups.size(); i++) {
            // Stepping i back after each remove keeps the group that slides into index i from
            // being skipped.
            if (!functionGroups.get(i).isHiveEnabled() && functionGroups.get(i).getType() == FunctionGroup.FunctionGroupType.eTableFunction) {

                // These are overwritten on each match, so with several table groups the last one's
                // builder and task serve all new groups; if none match, they stay null and the
                // loops below do nothing.
                ruleSetBuilder = functionGroups.get(i).getRuleSetBuilder();
                profileTask = functionGroups.get(i).getProfileTask();
                recordFuncGroups.add(functionGroups.remove(i));
                i--;
            }
        }
        // Create a separate function group for each record level function.
        // There can be multiple table function groups for each source and each table function will have separate instance of
        // function group.
        for (FunctionGroup fg : recordFuncGroups) {
            for (FunctionDefinition fd : fg.getFunctions()) {
                FunctionGroup newFunctionGrp = new FunctionGroup();
                // Each single-function group gets a fresh builder copying the repository name,
                // parent identifier and originator name.
                ProfileDOMRuleSetBuilder newRuleSetBuilder = new ProfileDOMRuleSetBuilder(ruleSetBuilder
                        .getRepositoryName(), ruleSetBuilder.getParentIdentifier());
                newRuleSetBuilder.setOriginatorName(ruleSetBuilder.getOriginatorName());
                newFunctionGrp.setTargetConnectInfo(fg.getTargetConnectInfo());
                newFunctionGrp.setProfileTask(profileTask);
                newFunctionGrp.setRuleSetBuilder(newRuleSetBuilder);
                newFunctionGrp.setType(FunctionGroup.FunctionGroupType.eTableFunction);
                newFunctionGrp.getFunctions().add(fd);
                functionGroups.add(newFunctionGrp);
            }
        }

        //Modify function groups numSession
        if (functionGroups.size() > 1) {
            // Every group gets the list size plus one; for example, 2 column groups and one table
            // group with 3 functions give 5 groups, each set to 6. A list of one group keeps its
            // old value.
            for (int i = 0; i < functionGroups.size(); i++) {
                functionGroups.get(i).setNumSessions(functionGroups.size() + 1);
            }
        }
        return functionGroups;
    }

}
