// Stand-in for the tuning of data domain discovery: rows to read and the confidence a match needs.
package com.valmeto.metadata.profile;

public class DataDomainInferenceTuning extends ProfileTuning {
    private long maxRows;
    private boolean allRows;
    private float minimumConfidencePercent;

    public long getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(long maxRows) {
        this.maxRows = maxRows;
    }

    public boolean isAllRows() {
        return allRows;
    }

    public void setAllRows(boolean allRows) {
        this.allRows = allRows;
    }

    public float getMinimumConfidencePercent() {
        return minimumConfidencePercent;
    }

    public void setMinimumConfidencePercent(float minimumConfidencePercent) {
        this.minimumConfidencePercent = minimumConfidencePercent;
    }
}
