// Stand-in for a filter on a profileable record: its condition, whether it is SQL or an expression, and whether it is on.
package com.valmeto.metadata.profile;

public class FilterCriteria {
    private String condition;
    private FilterMode filterMode;
    private boolean enabled;

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public FilterMode getFilterMode() {
        return filterMode;
    }

    public void setFilterMode(FilterMode filterMode) {
        this.filterMode = filterMode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
