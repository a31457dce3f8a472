// Stand-in for the platform's data source operation utilities: finds the read capability of an operation.
package com.valmeto.metadata.common.datasourceoperation.util.impl;

import com.valmeto.metadata.common.datasourceoperation.Capability;
import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.datasourceoperation.ReadCapability;

public class DSOUtilsImpl {
    private static final DSOUtilsImpl INSTANCE = new DSOUtilsImpl();

    public static DSOUtilsImpl getInstance() {
        return INSTANCE;
    }

    /** the first read capability of the operation, or null when it cannot be read */
    public ReadCapability getReadSignature(DataSourceOperation dso) {
        for (Capability capability : dso.getOperations()) {
            if (capability instanceof ReadCapability) return (ReadCapability) capability;
        }
        return null;
    }
}
