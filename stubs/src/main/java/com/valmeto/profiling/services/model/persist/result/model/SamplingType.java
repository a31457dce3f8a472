// Stand-in for the sampling kinds the profiling service stores with a result.
package com.valmeto.profiling.services.model.persist.result.model;

public enum SamplingType {
    NO_SAMPLING, FIRST_N, RANDOM
}
