// Stand-in for the sampling policy of a profile task: its type name, row count and percentage.
package com.valmeto.metadata.profile;

import com.valmeto.imf.icore.IClass;

public class SamplingPolicy {
    public static final IClass ICLASS = new IClass(SamplingPolicy::new);
    private String samplingType;
    private long samplingValue;
    private float samplingPercentage;

    public String getSamplingType() {
        return samplingType;
    }

    public void setSamplingType(String samplingType) {
        this.samplingType = samplingType;
    }

    public long getSamplingValue() {
        return samplingValue;
    }

    public void setSamplingValue(long samplingValue) {
        this.samplingValue = samplingValue;
    }

    public float getSamplingPercentage() {
        return samplingPercentage;
    }

    public void setSamplingPercentage(float samplingPercentage) {
        this.samplingPercentage = samplingPercentage;
    }
}
