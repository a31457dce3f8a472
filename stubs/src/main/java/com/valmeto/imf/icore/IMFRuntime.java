// Stand-in for the platform's model runtime: gives each model object a stable identity.
package com.valmeto.imf.icore;

import java.util.IdentityHashMap;
import java.util.Map;

public class IMFRuntime {
    private static final IMFRuntime INSTANCE = new IMFRuntime();

    private final Map<Object, IObjectInfo> infos = new IdentityHashMap<Object, IObjectInfo>();

    public static IMFRuntime getInstance() {
        return INSTANCE;
    }

    /** the object's information; its identity is given on the first call and kept after */
    public synchronized IObjectInfo getIObjectInfo(Object object) {
        IObjectInfo info = infos.get(object);
        if (info == null) {
            info = new IObjectInfo(object.getClass().getSimpleName() + ":" + (infos.size() + 1));
            infos.put(object, info);
        }
        return info;
    }

    public String identityToString(Object identity) {
        return String.valueOf(identity);
    }
}
