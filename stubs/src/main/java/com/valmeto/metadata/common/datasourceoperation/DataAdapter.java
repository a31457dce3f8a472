// Stand-in for a run-time adapter that reads or writes a kind of data object.
package com.valmeto.metadata.common.datasourceoperation;

public class DataAdapter {
    private final String name;

    public DataAdapter(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
