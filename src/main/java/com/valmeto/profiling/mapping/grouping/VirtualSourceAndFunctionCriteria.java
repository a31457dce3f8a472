/*
 * Splits off the inter-source functions of a single ungrouped function group. The input list must
 * hold exactly one group of type eNone, and the asserts check this only when assertions are
 * enabled. That group is removed from the list in place. If it holds any IFN_PKFKEVAL or
 * IFN_OUTERJOIN functions, one new eInterSourceFunction group is added carrying just those
 * functions. The same list object is returned, now holding either that group or nothing.
 */
package com.valmeto.profiling.mapping.grouping;

import com.valmeto.metadata.profile.VirtualFunctionDefinition;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.VirtualRecordSummary;
import com.valmeto.profiling.mapping.utils.VirtualProfileRuleSetBuilder;

import java.util.Iterator;
import java.util.List;

public class VirtualSourceAndFunctionCriteria {

  public List<VirtualFunctionGroup> grouping(List<VirtualFunctionGroup> functionGroups, List<MappingTableHint> mappingHints,
                                             List<VirtualRecordSummary> virtualRecordSummaries) {

    assert(functionGroups.size() == 1);
    assert(functionGroups.get(0).getType() == FunctionGroup.FunctionGroupType.eNone);

    // The first group is fetched before process removes it, so it stays usable as the source.
    process(functionGroups, functionGroups.get(0), mappingHints, virtualRecordSummaries);

    return functionGroups;
  }

 private void process(List<VirtualFunctionGroup> functionGroups,
                      VirtualFunctionGroup currentFuncGrp, List<MappingTableHint> mappingHints,
                      List<VirtualRecordSummary> virtualRecordSummaries) {

    //Remove first element which was passed in as a reference to this function
    functionGroups.remove(0);

    VirtualFunctionGroup newVirtualFuncGrp = null;
    // For example, functions [A:IFN_PKFKEVAL, B:other, C:IFN_OUTERJOIN] yield one new group with A
    // and C, while B is dropped with the original group.
    Iterator iterator = currentFuncGrp.getVirtualFunctions().iterator();
    while (iterator.hasNext()) {
      VirtualFunctionDefinition vfd = (VirtualFunctionDefinition)iterator.next();

      // Only inter-source functions are collected into the new group
      if (vfd.getFunctionType().equals("IFN_PKFKEVAL") || vfd.getFunctionType().equals("IFN_OUTERJOIN") ) {

        if (null == newVirtualFuncGrp) {
          newVirtualFuncGrp = new VirtualFunctionGroup();
        }

        newVirtualFuncGrp.getVirtualFunctions().add(vfd);
      }
    }

    // Reads the repository name, parent identifier and originator name from the original group's
    // builder, so that builder must be set.
    if (null != newVirtualFuncGrp) {
      VirtualProfileRuleSetBuilder profileRuleSetBuilder = new VirtualProfileRuleSetBuilder(
          currentFuncGrp.getRuleSetBuilder().getRepositoryName(), currentFuncGrp.getRuleSetBuilder().getParentIdentifier(),
          virtualRecordSummaries);
      profileRuleSetBuilder.setOriginatorName(currentFuncGrp.getRuleSetBuilder().getOriginatorName());

      newVirtualFuncGrp.setType(FunctionGroup.FunctionGroupType.eInterSourceFunction);
      newVirtualFuncGrp.setProfileTask(currentFuncGrp.getProfileTask());
      newVirtualFuncGrp.setRuleSetBuilder(profileRuleSetBuilder);
      newVirtualFuncGrp.setTargetConnectInfo(currentFuncGrp.getTargetConnectInfo());

      functionGroups.add(newVirtualFuncGrp);
    }

  }
}
