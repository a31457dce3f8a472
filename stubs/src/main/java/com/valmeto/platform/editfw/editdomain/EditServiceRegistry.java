// Stand-in for the edit framework's service registry: the editors and managers, looked up by their class.
package com.valmeto.platform.editfw.editdomain;

import java.util.HashMap;
import java.util.Map;

public class EditServiceRegistry {
    private final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

    public <T> void addService(Class<T> type, T service) {
        services.put(type, service);
    }

    /** the service registered under that class, or null */
    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }
}
