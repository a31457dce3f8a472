// Stand-in for the handle of a mapplet (a platform Mapping) absorbed into an edit resource.
package com.valmeto.platform.edit.mapping.mapplet;

import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.platform.internal.edit.resourceentity.ResourceEntityHandle;

public class MappletHandle extends ResourceEntityHandle {
    public MappletHandle(Mapping mapplet) {
        super(mapplet);
    }
}
