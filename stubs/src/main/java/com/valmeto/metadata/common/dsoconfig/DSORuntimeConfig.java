// Stand-in for the run-time configuration of a data source operation: where it connects.
package com.valmeto.metadata.common.dsoconfig;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;

public interface DSORuntimeConfig {
    ConnectInfo getConnectInfo();

    void setConnectInfo(ConnectInfo connectInfo);
}
