// Stand-in for the value of a drill-down filter: the rows to drill into.
package com.valmeto.profiling.services.model;

import java.util.ArrayList;
import java.util.List;

public class FilterValue {
    private final List<FilterRowDetails> filterRows = new ArrayList<FilterRowDetails>();

    public List<FilterRowDetails> getFilterRows() {
        return filterRows;
    }

    public boolean hasFilterRows() {
        return !filterRows.isEmpty();
    }
}
