// Stand-in for the edit domain manager (also the mediator): opens and releases edit contexts, applies their
// queued commands, absorbs objects into resources and resolves handles to the objects they stand for.
package com.valmeto.platform.editfw.editdomain;

import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.platform.edit.mapping.mapplet.MappletHandle;
import com.valmeto.platform.editfw.editor.EditDomainMediator;
import com.valmeto.platform.editfw.resource.ResourceHandle;
import com.valmeto.platform.internal.edit.resourceentity.ResourceEntityHandle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EditDomainManager implements EditDomainMediator {
    private final Set<ContextHandle> openContexts = new HashSet<ContextHandle>();

    public ContextHandle createContext() {
        ContextHandle context = new ContextHandle();
        openContexts.add(context);
        return context;
    }

    /** applies the commands queued on the context, in the order they were queued, and takes them off it */
    public void evaluate(ContextHandle context) throws FailedCommandException {
        if (!openContexts.contains(context)) {
            throw new FailedCommandException("the edit context is not open");
        }
        List<EditCommand<?>> commands = new ArrayList<EditCommand<?>>(context.getQueuedCommands());
        context.getQueuedCommands().clear();
        for (EditCommand<?> command : commands) {
            command.apply();
        }
    }

    /** closes the context and drops what is still queued on it */
    public void releaseContext(ContextHandle context) {
        openContexts.remove(context);
        context.getQueuedCommands().clear();
    }

    /** puts the object into the resource; a mapping comes back as a mapplet handle */
    public ResourceEntityHandle absorbObject(Object object, ResourceHandle resource) {
        resource.getEntities().add(object);
        return object instanceof Mapping ? new MappletHandle((Mapping) object) : new ResourceEntityHandle(object);
    }

    public <T> T resolveResourceHandle(Class<T> type, ResourceEntityHandle handle) {
        return type.cast(handle.getEntity());
    }
}
