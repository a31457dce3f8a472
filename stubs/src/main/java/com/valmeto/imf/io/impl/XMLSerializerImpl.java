// Stand-in for the platform's XML serializer: writes each object as an element named after its class, with an
// attribute for each of its simple bean properties, to the stream it was given, in UTF-8.
package com.valmeto.imf.io.impl;

import com.valmeto.imf.io.XMLSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XMLSerializerImpl implements XMLSerializer {
    private final OutputStream out;

    public XMLSerializerImpl(OutputStream out) {
        this.out = out;
    }

    public void serialize(List<Object> objects) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><objects>");
        for (Object object : objects) {
            xml.append('<').append(object.getClass().getSimpleName());
            for (Map.Entry<String, Object> property : properties(object).entrySet()) {
                xml.append(' ').append(property.getKey()).append("=\"").append(escape(String.valueOf(property.getValue()))).append('"');
            }
            xml.append("/>");
        }
        out.write(xml.append("</objects>").toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static Map<String, Object> properties(Object object) throws IOException {
        Map<String, Object> properties = new TreeMap<String, Object>();
        for (Method method : object.getClass().getMethods()) {
            String name = method.getName();
            int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            if (prefix == 0 || name.length() == prefix || method.getParameterCount() != 0 || name.equals("getClass")) continue;
            Class<?> type = method.getReturnType();
            if (!(type.isPrimitive() || type == String.class || type.isEnum()) || type == void.class) continue;
            try {
                Object value = method.invoke(object);
                if (value != null) properties.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), value);
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }
        return properties;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
