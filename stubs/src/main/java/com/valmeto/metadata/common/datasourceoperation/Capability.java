// Stand-in for a capability (read or write) of a data source operation, with its default run-time configuration.
package com.valmeto.metadata.common.datasourceoperation;

import com.valmeto.metadata.common.dsoconfig.DSORuntimeConfig;

public abstract class Capability {
    private DSORuntimeConfig defaultConfig;

    public DSORuntimeConfig getDefaultConfig() {
        return defaultConfig;
    }

    public void setDefaultConfig(DSORuntimeConfig defaultConfig) {
        this.defaultConfig = defaultConfig;
    }
}
