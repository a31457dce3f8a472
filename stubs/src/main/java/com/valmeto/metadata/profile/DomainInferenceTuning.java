// Stand-in for the tuning of pattern inference: how many patterns and how frequent they must be.
package com.valmeto.metadata.profile;

public class DomainInferenceTuning extends ProfileTuning {
    private int maximumPatterns;
    private float minimumPatternFrequency;

    public int getMaximumPatterns() {
        return maximumPatterns;
    }

    public void setMaximumPatterns(int maximumPatterns) {
        this.maximumPatterns = maximumPatterns;
    }

    public float getMinimumPatternFrequency() {
        return minimumPatternFrequency;
    }

    public void setMinimumPatternFrequency(float minimumPatternFrequency) {
        this.minimumPatternFrequency = minimumPatternFrequency;
    }
}
