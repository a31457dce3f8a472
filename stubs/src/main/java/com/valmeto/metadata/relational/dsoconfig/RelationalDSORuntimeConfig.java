// Stand-in for the run-time configuration of a relational data source operation.
package com.valmeto.metadata.relational.dsoconfig;

import com.valmeto.metadata.common.dsoconfig.DSORuntimeConfig;

public interface RelationalDSORuntimeConfig extends DSORuntimeConfig {
    String getConnectionName();
}
