// Stand-in for the scorecard part of a drill-down filter: the value scored and whether the drill-down is inverted.
package com.valmeto.profiling.services.model;

public class ScorecardResultsFilterInfo {
    private FilterColumnValue colValue;
    private boolean isInverse;

    public FilterColumnValue getColValue() {
        return colValue;
    }

    public void setColValue(FilterColumnValue colValue) {
        this.colValue = colValue;
    }

    public void setIsInverse(boolean isInverse) {
        this.isInverse = isInverse;
    }

    public boolean isIsInverse() {
        return isInverse;
    }
}
