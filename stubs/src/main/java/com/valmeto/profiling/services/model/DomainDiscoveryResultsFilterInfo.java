// Stand-in for the data domain part of a drill-down filter: the domain selected and the kind of filter.
package com.valmeto.profiling.services.model;

import com.valmeto.metadata.profile.DataDomain;

public class DomainDiscoveryResultsFilterInfo {
    private DataDomain selectedDataDomain;
    private FilterType filterType;

    public DataDomain getSelectedDataDomain() {
        return selectedDataDomain;
    }

    public void setSelectedDataDomain(DataDomain selectedDataDomain) {
        this.selectedDataDomain = selectedDataDomain;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public void setFilterType(FilterType filterType) {
        this.filterType = filterType;
    }

    /** which rows of the domain to drill into */
    public enum FilterType {
        VALID, INVALID, NULL
    }
}
