// Stand-in for the kinds of profiling function a results filter refers to.
package com.valmeto.metadata.profile;

public enum FunctionType {
    DVC, DOMAIN_INF, DATA_DOM_INF, CAN_KEY, FUNC_DEP, REF_INT_ANAL
}
