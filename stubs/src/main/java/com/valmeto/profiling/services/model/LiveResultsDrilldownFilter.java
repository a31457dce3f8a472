// Stand-in for a drill-down filter run against the source itself, with the sampling of the profile.
package com.valmeto.profiling.services.model;

import com.valmeto.metadata.profile.SamplingPolicy;

public class LiveResultsDrilldownFilter extends AbstractResultsDrilldownFilter {
    private SamplingPolicy samplingPolicy;

    public SamplingPolicy getSamplingPolicy() {
        return samplingPolicy;
    }

    public void setSamplingPolicy(SamplingPolicy samplingPolicy) {
        this.samplingPolicy = samplingPolicy;
    }
}
