// Stand-in for the tuning of analyses across records: confidence, trimming and comparison rules.
package com.valmeto.metadata.profile;

public class InterSourceStructuralInferenceTuning extends ProfileTuning {
    private float minimumConfidencePercent;
    private int maximumForeignKeysReturned;
    private InterSourceTuningTrimValue trimValue;
    private boolean comparisonCaseSensitive;
    private boolean documentedDataTypeComparison;
    private boolean regenerateSignatures;

    public float getMinimumConfidencePercent() {
        return minimumConfidencePercent;
    }

    public void setMinimumConfidencePercent(float minimumConfidencePercent) {
        this.minimumConfidencePercent = minimumConfidencePercent;
    }

    public int getMaximumForeignKeysReturned() {
        return maximumForeignKeysReturned;
    }

    public void setMaximumForeignKeysReturned(int maximumForeignKeysReturned) {
        this.maximumForeignKeysReturned = maximumForeignKeysReturned;
    }

    public InterSourceTuningTrimValue getTrimValue() {
        return trimValue;
    }

    public void setTrimValue(InterSourceTuningTrimValue trimValue) {
        this.trimValue = trimValue;
    }

    public boolean isComparisonCaseSensitive() {
        return comparisonCaseSensitive;
    }

    public void setComparisonCaseSensitive(boolean comparisonCaseSensitive) {
        this.comparisonCaseSensitive = comparisonCaseSensitive;
    }

    public boolean isDocumentedDataTypeComparison() {
        return documentedDataTypeComparison;
    }

    public void setDocumentedDataTypeComparison(boolean documentedDataTypeComparison) {
        this.documentedDataTypeComparison = documentedDataTypeComparison;
    }

    public boolean isRegenerateSignatures() {
        return regenerateSignatures;
    }

    public void setRegenerateSignatures(boolean regenerateSignatures) {
        this.regenerateSignatures = regenerateSignatures;
    }
}
