// Stand-in for the filter of a summary export: the function, the results and the value picked.
package com.valmeto.profiling.services.model;

import com.valmeto.metadata.profile.FunctionType;

public class ResultsSummaryDetailFilter {
    private FunctionType functionType;
    private final FilterValue filterValue = new FilterValue();
    private ProfileResultsIdentifier profileResultsIdentifier;

    public FunctionType getFunctionType() {
        return functionType;
    }

    public void setFunctionType(FunctionType functionType) {
        this.functionType = functionType;
    }

    public FilterValue getFilterValue() {
        return filterValue;
    }

    public ProfileResultsIdentifier getProfileResultsIdentifier() {
        return profileResultsIdentifier;
    }

    public void setProfileResultsIdentifier(ProfileResultsIdentifier profileResultsIdentifier) {
        this.profileResultsIdentifier = profileResultsIdentifier;
    }
}
