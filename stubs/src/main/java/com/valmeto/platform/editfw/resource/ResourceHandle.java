// Stand-in for the handle of an edit resource (a file of the edit domain): the objects absorbed or created in it.
package com.valmeto.platform.editfw.resource;

import java.util.ArrayList;
import java.util.List;

public class ResourceHandle {
    private final List<Object> entities = new ArrayList<Object>();

    public List<Object> getEntities() {
        return entities;
    }
}
