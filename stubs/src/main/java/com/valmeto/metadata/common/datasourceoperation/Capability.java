// Stand-in for a capability (read or write) of a data source operation, with its default run-time configuration
// and the adapter the run-time reads or writes it with.
package com.valmeto.metadata.common.datasourceoperation;

import com.valmeto.metadata.common.dsoconfig.DSORuntimeConfig;

public abstract class Capability {
    private DSORuntimeConfig defaultConfig;
    private DataAdapter defaultAdapter;

    public DSORuntimeConfig getDefaultConfig() {
        return defaultConfig;
    }

    public void setDefaultConfig(DSORuntimeConfig defaultConfig) {
        this.defaultConfig = defaultConfig;
    }

    public DataAdapter getDefaultAdapter() {
        return defaultAdapter;
    }

    public void setDefaultAdapter(DataAdapter defaultAdapter) {
        this.defaultAdapter = defaultAdapter;
    }
}
