// Stand-in for the tuning of functional dependency inference: determinant size, rows read, violations or confidence, and dependencies returned.
package com.valmeto.metadata.profile;

public class FunctionalDependencyTuning extends ProfileTuning {
    private int maxDeterminantColumns;
    private long maximumRows;
    private long maximumViolationRows;
    private float minimumConfidencePercent;
    private boolean minimumPercentConfidence;
    private int maximumDependenciesReturned;
    private boolean allDependenciesReturned;

    public int getMaxDeterminantColumns() {
        return maxDeterminantColumns;
    }

    public void setMaxDeterminantColumns(int maxDeterminantColumns) {
        this.maxDeterminantColumns = maxDeterminantColumns;
    }

    public long getMaximumRows() {
        return maximumRows;
    }

    public void setMaximumRows(long maximumRows) {
        this.maximumRows = maximumRows;
    }

    public long getMaximumViolationRows() {
        return maximumViolationRows;
    }

    public void setMaximumViolationRows(long maximumViolationRows) {
        this.maximumViolationRows = maximumViolationRows;
    }

    public float getMinimumConfidencePercent() {
        return minimumConfidencePercent;
    }

    public void setMinimumConfidencePercent(float minimumConfidencePercent) {
        this.minimumConfidencePercent = minimumConfidencePercent;
    }

    public boolean isMinimumPercentConfidence() {
        return minimumPercentConfidence;
    }

    public void setMinimumPercentConfidence(boolean minimumPercentConfidence) {
        this.minimumPercentConfidence = minimumPercentConfidence;
    }

    public int getMaximumDependenciesReturned() {
        return maximumDependenciesReturned;
    }

    public void setMaximumDependenciesReturned(int maximumDependenciesReturned) {
        this.maximumDependenciesReturned = maximumDependenciesReturned;
    }

    public boolean isAllDependenciesReturned() {
        return allDependenciesReturned;
    }

    public void setAllDependenciesReturned(boolean allDependenciesReturned) {
        this.allDependenciesReturned = allDependenciesReturned;
    }
}
