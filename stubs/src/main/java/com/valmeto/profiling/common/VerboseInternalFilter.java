// Stand-in for the profiling service's internal drill-down filter: the fields to show, the patterns of the Others group and the staged summary rows.
package com.valmeto.profiling.common;

import com.valmeto.profiling.services.model.persist.result.verbose.VerboseSummaryData;

import java.util.ArrayList;
import java.util.List;

public class VerboseInternalFilter {
    private final List<String> fieldNames = new ArrayList<String>();
    private final List<String> patterns = new ArrayList<String>();
    private final List<VerboseSummaryData> verboseSummaryData = new ArrayList<VerboseSummaryData>();

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public List<String> getPatterns() {
        return patterns;
    }

    public List<VerboseSummaryData> getVerboseSummaryData() {
        return verboseSummaryData;
    }
}
