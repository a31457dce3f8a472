// Stand-in for the manager of transient (in-memory) resources of an edit context.
package com.valmeto.platform.editfw.resource;

import com.valmeto.platform.editfw.editdomain.ContextHandle;

public class TransientResourceManager {
    public SavableResourceHandle createResource(ContextHandle context) {
        return new SavableResourceHandle();
    }
}
