// Stand-in for the handle of an object held in an edit resource: it stands for that object once it exists.
package com.valmeto.platform.internal.edit.resourceentity;

public class ResourceEntityHandle {
    private Object entity;

    public ResourceEntityHandle(Object entity) {
        this.entity = entity;
    }

    public Object getEntity() {
        return entity;
    }

    public void setEntity(Object entity) {
        this.entity = entity;
    }
}
