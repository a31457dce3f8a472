// Stand-in for the target connection an export writes to.
package com.valmeto.profiling.services.model;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;

public class TargetConnectInfo {
    private final ConnectInfo connectInfo;

    public TargetConnectInfo(ConnectInfo connectInfo) {
        this.connectInfo = connectInfo;
    }

    public ConnectInfo getConnectInfo() {
        return connectInfo;
    }
}
