// Stand-in for the profiling service's common utility: records on a platform mapping what the run-time is
// asked to do with it.
package com.valmeto.profiling.common.util;

import com.valmeto.metadata.common.mapping.Mapping;

public final class ProfileCommonUtility {
    private ProfileCommonUtility() {
    }

    public static void setProcessedColumns(Mapping mapping, int processedColumns) {
        mapping.getProperties().put("processedColumns", processedColumns);
    }

    public static void setDTMTestRows(Mapping mapping, int testRows) {
        mapping.getProperties().put("dtmTestRows", testRows);
    }

    /** only records the request; no licence is granted here */
    public static void enableDQOverrideLicense(Mapping mapping) {
        mapping.getProperties().put("dqOverrideLicenseRequested", true);
    }

    public static void setHiveMapping(Mapping mapping) {
        mapping.getProperties().put("hiveMapping", true);
    }

    public static void enableDTMOptimization(Mapping mapping) {
        mapping.getProperties().put("dtmOptimization", true);
    }
}
