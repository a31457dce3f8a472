// Stand-in for the handle of a mapping being edited: it stands for the platform Mapping once the command
// creating it has been evaluated.
package com.valmeto.platform.edit.mapping;

import com.valmeto.platform.edit.mapping.operation.OperationHandle;

public class MappingHandle extends OperationHandle {
    public MappingHandle() {
        super(null);
    }
}
