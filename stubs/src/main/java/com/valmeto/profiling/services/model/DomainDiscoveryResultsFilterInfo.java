// Stand-in for the data domain part of a drill-down filter: the domain selected and the kind of filter.
package com.valmeto.profiling.services.model;

import com.valmeto.metadata.profile.DataDomain;

public class DomainDiscoveryResultsFilterInfo {
    private DataDomain selectedDataDomain;
    private String filterType;

    public DataDomain getSelectedDataDomain() {
        return selectedDataDomain;
    }

    public void setSelectedDataDomain(DataDomain selectedDataDomain) {
        this.selectedDataDomain = selectedDataDomain;
    }

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }
}
