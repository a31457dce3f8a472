// Stand-in for the platform's object cloner: a deep copy of a model object graph. Types, type systems and
// adapters are shared, not copied; the options are not used.
package com.valmeto.imf.utils;

import com.valmeto.metadata.common.datasourceoperation.DataAdapter;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.TypeSystem;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

public class ObjectCloner {

    public Object clone(Object object, int options) {
        return copy(object, new IdentityHashMap<Object, Object>());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object copy(Object object, Map<Object, Object> copies) {
        if (object == null || isShared(object)) return object;
        Object done = copies.get(object);
        if (done != null) return done;
        try {
            Object copy = newInstance(object.getClass());
            copies.put(object, copy);
            if (object instanceof Collection) {
                for (Object element : (Collection<?>) object) ((Collection) copy).add(copy(element, copies));
            } else if (object instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) object).entrySet()) {
                    ((Map) copy).put(copy(e.getKey(), copies), copy(e.getValue(), copies));
                }
            } else {
                for (Class<?> c = object.getClass(); c != Object.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers())) continue;
                        field.setAccessible(true);
                        field.set(copy, copy(field.get(object), copies));
                    }
                }
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot clone " + object.getClass().getName(), e);
        }
    }

    private static boolean isShared(Object object) {
        return object instanceof String || object instanceof Number || object instanceof Boolean
                || object instanceof Character || object instanceof Enum || object instanceof DataType
                || object instanceof TypeSystem || object instanceof DataAdapter || object instanceof Class;
    }

    /** a blank instance: made by its shortest constructor given zeros and nulls, whose fields are then overwritten */
    private static Object newInstance(Class<?> type) throws ReflectiveOperationException {
        Constructor<?> constructor = type.getDeclaredConstructors()[0];
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            if (c.getParameterCount() < constructor.getParameterCount()) constructor = c;
        }
        Object[] args = new Object[constructor.getParameterCount()];
        Class<?>[] parameters = constructor.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            if (parameters[i] == boolean.class) args[i] = false;
            else if (parameters[i] == long.class) args[i] = 0L;
            else if (parameters[i] == int.class) args[i] = 0;
            else if (parameters[i].isPrimitive()) throw new IllegalStateException("Cannot clone " + type.getName());
        }
        constructor.setAccessible(true);
        return constructor.newInstance(args);
    }
}
