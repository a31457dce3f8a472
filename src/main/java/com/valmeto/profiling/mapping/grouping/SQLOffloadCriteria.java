/*
 * Splits each eligible non-Hive column-function group into a group of functions on physical
 * fields, typed eColumnFunctionSQL, and, when needed, a group of functions on virtual fields,
 * typed eColumnFunction. grouping acts only when the PushdownColumnProfiling property is "true"
 * and the sampling policy is "No Sampling". It edits the given list in place and returns that same
 * list. createNewFunctionGroup builds both halves from the original group.
 */
package com.valmeto.profiling.mapping.grouping;

import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.profile.FieldFunction;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;
import com.valmeto.profiling.mapping.utils.ProfileDOMRuleSetBuilder;
import com.valmeto.profiling.mapping.utils.PropertiesReader;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SQLOffloadCriteria extends Criteria {


    public SQLOffloadCriteria() {
        super();
    }

    @Override
    public List<FunctionGroup> grouping(List<FunctionGroup> functionGroups, SamplingPolicy samplingPolicy,
                                        List<MappingTableHint> mappingHints) {
        // A missing PushdownColumnProfiling property defaults to "true", so the split runs unless
        // the property is set to something else; any sampling type other than "No Sampling" leaves
        // the list untouched.
        if ("true".equals(PropertiesReader.getInstance().getProperty("PushdownColumnProfiling", "true"))
                && samplingPolicy.getSamplingType().equals("No Sampling")) {
            for (int i = 0; i < functionGroups.size(); i++) {
                FunctionGroup fg = functionGroups.get(i);
                // Groups appended below are visited later in this same loop: SQL groups fail the
                // type test, and the virtual-field remainder has no physical functions, so it is
                // left as it is.
                if (!fg.isHiveEnabled() && fg.getType() == FunctionGroup.FunctionGroupType.eColumnFunction && !isLowRowCountSource((ColumnFunctionGroup) fg, mappingHints)) {
                    // The record comes from the first column, so the group must hold at least one
                    // column.
                    ProfileableRecord record = ((ColumnFunctionGroup) fg).getColumns().get(0).getProfileableRecord();
                    // The filter can be pushed down if no source filter is enabled, or if the group still carries its filter condition.
                    DataSourceOperation dso = ProfileCommonUtility.getDSO(record);
                    boolean isFilterPushDownable = MappingGenUtil.getEnabledSourceFilter(record) == null ? true : fg.getFilterCondition() != null;
                    // Only relational DSO and functions groups with filter still combined as one group can be offloaded.
                    if (ProfileCommonUtility.isRelationalDSO(dso) && isFilterPushDownable) {
                        FunctionGroup newFg = createNewFunctionGroup((ColumnFunctionGroup) fg, fg.getFunctions(), true);
                        // If every function is on a virtual field, the physical group is empty and
                        // the original group stays in place unchanged.
                        if (newFg.getFunctions().size() > 0) {
                            // Removing shifts the next group into index i, so i is stepped back to
                            // avoid skipping that group; new groups always go to the end of the
                            // list.
                            functionGroups.remove(i);
                            i--;
                            functionGroups.add(newFg);
                            // Example: 5 functions with 2 on virtual fields give an SQL group of 3
                            // and a remainder group of 2; with no virtual fields only the SQL
                            // group is added.
                            if (newFg.getFunctions().size() != fg.getFunctions().size())
                                functionGroups.add(createNewFunctionGroup((ColumnFunctionGroup) fg, fg.getFunctions(), false));

                        }
                    }
                }
            }
        }
        return functionGroups;
    }

    /**
     * Copies fg keeping only functions on non-virtual fields when isPhysicalGrouping is true, or
     * only those on virtual fields when it is false, so the two calls on one group split its
     * functions with none lost or repeated.
     */
    private ColumnFunctionGroup createNewFunctionGroup(ColumnFunctionGroup fg, List<FunctionDefinition> functionDefinitions, boolean isPhysicalGrouping) {

        ColumnFunctionGroup newFunctionGrp = new ColumnFunctionGroup();
        newFunctionGrp.setProfileTask(fg.getProfileTask());
        if (isPhysicalGrouping)
            newFunctionGrp.setType(FunctionGroup.FunctionGroupType.eColumnFunctionSQL);
        else
            newFunctionGrp.setType(FunctionGroup.FunctionGroupType.eColumnFunction);
        newFunctionGrp.setTargetConnectInfo(fg.getTargetConnectInfo());
        // A LinkedHashSet keeps each field once, in the order its first function appears, so two
        // functions on one field add that field only once.
        Set<ProfileableField> batchFields = new LinkedHashSet<>();
        if (isPhysicalGrouping) {
            // Every function in fg must be a FieldFunction, or the cast throws ClassCastException.
            for (FunctionDefinition fd : fg.getFunctions()) {
                // Create a new function group for physical fields only.
                // Add function and field to new group only if it is not a virtual field.
                if (!((FieldFunction) fd).getProfileField().isVirtual()) {
                    newFunctionGrp.getFunctions().add(fd);
                    batchFields.add(((FieldFunction) fd).getProfileField());
                }
            }
        } else {
            for (FunctionDefinition fd : fg.getFunctions()) {
                if (((FieldFunction) fd).getProfileField().isVirtual()) {
                    newFunctionGrp.getFunctions().add(fd);
                    batchFields.add(((FieldFunction) fd).getProfileField());
                }
            }
        }
        // Each new group gets its own rule set builder, made from fg's repository name, parent
        // identifier and originator name rather than reusing fg's builder object.
        ProfileDOMRuleSetBuilder profileRuleSetBuilder = new ProfileDOMRuleSetBuilder(fg.getRuleSetBuilder()
                .getRepositoryName(), fg.getRuleSetBuilder().getParentIdentifier());
        profileRuleSetBuilder.setOriginatorName(fg.getRuleSetBuilder().getOriginatorName());
        newFunctionGrp.setRuleSetBuilder(profileRuleSetBuilder);
        newFunctionGrp.setIsLowVolumeFlag(fg.getIsLowVolumeFlag());
        newFunctionGrp.getColumns().addAll(batchFields);
        newFunctionGrp.setVerboseEnabled(false);
        // The filter condition and filter columns are carried over to both halves.
        newFunctionGrp.setFilterCondition(fg.getFilterCondition());
        newFunctionGrp.getFilterColumns().addAll(fg.getFilterColumns());
        return newFunctionGrp;
    }

}
