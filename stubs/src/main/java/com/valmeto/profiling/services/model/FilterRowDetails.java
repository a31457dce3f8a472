// Stand-in for one row of a drill-down filter: the column values that select it.
package com.valmeto.profiling.services.model;

import java.util.ArrayList;
import java.util.List;

public class FilterRowDetails {
    private final List<FilterColumnValue> colValues = new ArrayList<FilterColumnValue>();

    public List<FilterColumnValue> getColValues() {
        return colValues;
    }
}
