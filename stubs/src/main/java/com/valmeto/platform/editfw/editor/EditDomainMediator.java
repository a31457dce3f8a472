// Stand-in for the edit domain's mediator between handles and objects: absorbs objects into a resource and
// resolves a handle to the object it stands for.
package com.valmeto.platform.editfw.editor;

import com.valmeto.platform.editfw.resource.ResourceHandle;
import com.valmeto.platform.internal.edit.resourceentity.ResourceEntityHandle;

public interface EditDomainMediator {
    ResourceEntityHandle absorbObject(Object object, ResourceHandle resource);

    <T> T resolveResourceHandle(Class<T> type, ResourceEntityHandle handle);
}
