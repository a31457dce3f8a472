// Stand-in for the profiling service's drill-down filter: the record, the function whose results are drilled into and the value picked.
package com.valmeto.profiling.services.model;

import com.valmeto.metadata.profile.FunctionType;
import com.valmeto.metadata.profile.ProfileableRecord;

public abstract class AbstractResultsDrilldownFilter {
    private ProfileableRecord profileableRecord;
    private FunctionType functionType;
    private final FilterValue filterValue = new FilterValue();
    private ScorecardResultsFilterInfo scorecardResultsFilterInfo;
    private DomainDiscoveryResultsFilterInfo domaindResultsFilterInfo;

    public ProfileableRecord getProfileableRecord() {
        return profileableRecord;
    }

    public void setProfileableRecord(ProfileableRecord profileableRecord) {
        this.profileableRecord = profileableRecord;
    }

    public FunctionType getFunctionType() {
        return functionType;
    }

    public void setFunctionType(FunctionType functionType) {
        this.functionType = functionType;
    }

    public FilterValue getFilterValue() {
        return filterValue;
    }

    public ScorecardResultsFilterInfo getScorecardResultsFilterInfo() {
        return scorecardResultsFilterInfo;
    }

    public void setScorecardResultsFilterInfo(ScorecardResultsFilterInfo scorecardResultsFilterInfo) {
        this.scorecardResultsFilterInfo = scorecardResultsFilterInfo;
    }

    public DomainDiscoveryResultsFilterInfo getDomaindResultsFilterInfo() {
        return domaindResultsFilterInfo;
    }

    public void setDomaindResultsFilterInfo(DomainDiscoveryResultsFilterInfo domaindResultsFilterInfo) {
        this.domaindResultsFilterInfo = domaindResultsFilterInfo;
    }
}
