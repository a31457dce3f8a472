// Stand-in for one column value of a drill-down filter row: the column, its value, or that it is null.
package com.valmeto.profiling.services.model;

public class FilterColumnValue {
    private final String name;
    private final String value;
    private final boolean isNull;

    public FilterColumnValue(String name, String value, boolean isNull) {
        this.name = name;
        this.value = value;
        this.isNull = isNull;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isIsNull() {
        return isNull;
    }
}
