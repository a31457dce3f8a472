// Stand-in for the tuning of key inference: key size, rows read and the violations or confidence a key may have.
package com.valmeto.metadata.profile;

public class PrimaryKeyInferenceTuning extends ProfileTuning {
    private int maxKeyColumns;
    private long maximumRows;
    private long maximumViolationRows;
    private float minimumConfidencePercent;
    private boolean minimumPercentConfidence;

    public int getMaxKeyColumns() {
        return maxKeyColumns;
    }

    public void setMaxKeyColumns(int maxKeyColumns) {
        this.maxKeyColumns = maxKeyColumns;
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
}
