/*
 * Holds one virtual record summary as a function group, along with its profileable field
 * summaries, mapping hints and key summaries. The type and the rule set builder can be set in
 * either order. Whichever setter runs second hands the record summary to the builder, but only for
 * the two signature function types. Setting either value again later repeats that step.
 */
package com.valmeto.profiling.mapping.grouping;

import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.VirtualRecordSummary;
import com.valmeto.profiling.mapping.utils.IDPRuleSetBuilder;
import com.valmeto.profiling.mapping.utils.VirtualProfileRuleSetBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class VirtualRecordFunctionGroup extends VirtualFunctionGroup {
  
  private final VirtualRecordSummary recordSummary;
  private List<VirtualRecordSummary.FieldSummary> profileableFieldSummaries;
  private List<MappingTableHint> mappingTableHints;
  private Set<VirtualRecordSummary.KeySummary> keySummaries;
  
  public VirtualRecordFunctionGroup(VirtualRecordSummary recordSummary) {
    this.recordSummary = recordSummary;
  }
  
  public VirtualRecordSummary getVirtualRecordSummary() {
    return recordSummary;
  }
  
  /**
   * Lazily creates an empty list on first call and returns that same list afterwards, so callers
   * fill it by adding to the returned list.
   */
  public List<VirtualRecordSummary.FieldSummary> getProfileableFieldSummaries() {
    if (null == profileableFieldSummaries) {
      profileableFieldSummaries = new ArrayList<>();
    }
    return profileableFieldSummaries;
  }
  
  public void setMappingHints(List<MappingTableHint> mappingTableHints) {
    this.mappingTableHints = mappingTableHints;
  }
  
  public List<MappingTableHint> getMappingHints() {
    return mappingTableHints;
  }
  
  public void setKeySummaries(Set<VirtualRecordSummary.KeySummary> keySummaries) {
    this.keySummaries = keySummaries;
  }
  
  public Set<VirtualRecordSummary.KeySummary> getKeySummaries() {
    return keySummaries;
  }
  
  /**
   * Only passes the record summary on once a builder is present; otherwise setRuleSetBuilder does
   * it later.
   */
  @Override
  public void setType(FunctionGroup.FunctionGroupType type) {
    super.setType(type);
    
    if (null != getRuleSetBuilder()) {
      handleSigGenFunctionCase();
    }
  }
  
  /**
   * Mirrors setType, so the summary reaches the builder whichever of the two is set last.
   */
  @Override
  public void setRuleSetBuilder(IDPRuleSetBuilder setBuilder) {
    super.setRuleSetBuilder(setBuilder);
    
    if (null != getType()) {
      handleSigGenFunctionCase();
    }
  }
  
  private void handleSigGenFunctionCase() {
    // The cast runs before the type test, so any builder set on this group must be a
    // VirtualProfileRuleSetBuilder once a type is also set.
    VirtualProfileRuleSetBuilder vprsb = (VirtualProfileRuleSetBuilder)getRuleSetBuilder();
    if ((getType() == FunctionGroup.FunctionGroupType.eSignatureFunction) ||
        (getType() == FunctionGroup.FunctionGroupType.eSignatureFunctionSQL)) {
        vprsb.setRecordSummary(recordSummary);
    }
  }
}
