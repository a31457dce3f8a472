// Stand-in for the platform's information on a model object: its identity and the annotations put on it.
package com.valmeto.imf.icore;

import java.util.LinkedHashMap;
import java.util.Map;

public class IObjectInfo {
    private final Object identity;
    private final Map<String, String> annotations = new LinkedHashMap<String, String>();

    public IObjectInfo(Object identity) {
        this.identity = identity;
    }

    public Object getIdentity() {
        return identity;
    }

    /** puts the value under the name in the namespace */
    public void setAnnotation(String namespace, String name, String value) {
        annotations.put(namespace + ":" + name, value);
    }

    public String getAnnotation(String namespace, String name) {
        return annotations.get(namespace + ":" + name);
    }
}
