// Stand-in for the run-time engine's metadata utilities: default execution context and session.
package com.valmeto.powercenter.sdk.dtm;

import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.session.Session;
import com.valmeto.sdk.dtm.ExecutionContext;

public final class MetadataUtils {
    private MetadataUtils() {
    }

    public static ExecutionContext createDefaultExecutionContext() {
        return new ExecutionContext();
    }

    public static Session createDefaultSession(Mapping mapping) {
        return new Session(mapping);
    }
}
