// Stand-in for the handle of an operation (a mapping with its outputs) held in an edit resource.
package com.valmeto.platform.edit.mapping.operation;

import com.valmeto.platform.internal.edit.resourceentity.ResourceEntityHandle;

public class OperationHandle extends ResourceEntityHandle {
    public OperationHandle(Object entity) {
        super(entity);
    }
}
