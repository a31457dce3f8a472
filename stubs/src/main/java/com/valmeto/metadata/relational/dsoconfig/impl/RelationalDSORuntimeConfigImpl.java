// Stand-in for the run-time configuration of a relational data source operation: a connect info or a connection name.
package com.valmeto.metadata.relational.dsoconfig.impl;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.relational.dsoconfig.RelationalDSORuntimeConfig;

public class RelationalDSORuntimeConfigImpl implements RelationalDSORuntimeConfig {
    private ConnectInfo connectInfo;
    private final String connectionName;

    public RelationalDSORuntimeConfigImpl(ConnectInfo connectInfo, String connectionName) {
        this.connectInfo = connectInfo;
        this.connectionName = connectionName;
    }

    public ConnectInfo getConnectInfo() {
        return connectInfo;
    }

    public void setConnectInfo(ConnectInfo connectInfo) {
        this.connectInfo = connectInfo;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public String toString() {
        return "connection " + (connectionName != null ? connectionName : connectInfo == null ? null : connectInfo.getName());
    }
}
