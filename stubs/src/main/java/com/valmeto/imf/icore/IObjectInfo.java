// Stand-in for the platform's information on a model object: its identity.
package com.valmeto.imf.icore;

public class IObjectInfo {
    private final Object identity;

    public IObjectInfo(Object identity) {
        this.identity = identity;
    }

    public Object getIdentity() {
        return identity;
    }
}
