// Stand-in for the handle of a transformation instance in a mapping being edited: it stands for the instance
// once the command creating it has been evaluated.
package com.valmeto.platform.edit.mapping;

import com.valmeto.metadata.common.mapping.Instance;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.platform.edit.mapping.operation.OperationHandle;

public class TxInstanceHandle {
    private final OperationHandle mapping;
    private Instance instance;

    public TxInstanceHandle(OperationHandle mapping) {
        this.mapping = mapping;
    }

    /** the platform Mapping the instance is in */
    public Mapping getMapping() {
        return (Mapping) mapping.getEntity();
    }

    public Instance getInstance() {
        return instance;
    }

    public void setInstance(Instance instance) {
        this.instance = instance;
    }
}
