// Stand-in for the profiling service's factory: hands out the connection of the profiling warehouse the service
// was configured with.
package com.valmeto.profiling.services.api;

import com.valmeto.profiling.services.model.TargetConnectInfo;

public class ServiceFactory {
    private static final ServiceFactory INSTANCE = new ServiceFactory();

    private TargetConnectInfo targetConnection;

    public static ServiceFactory getInstance() {
        return INSTANCE;
    }

    public TargetConnectInfo getTargetConnection() throws ProfilingException {
        if (targetConnection == null) throw new ProfilingException("No target connection is configured");
        return targetConnection;
    }

    public void setTargetConnection(TargetConnectInfo targetConnection) {
        this.targetConnection = targetConnection;
    }
}
