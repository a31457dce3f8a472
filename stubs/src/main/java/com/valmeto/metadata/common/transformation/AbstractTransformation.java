// Stand-in for the platform's transformation: its data interfaces (groups of fields) and its settings.
package com.valmeto.metadata.common.transformation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractTransformation {
    private String name;
    private final List<TransformationDataInterface> txInterfaces = new ArrayList<TransformationDataInterface>();
    private final Map<String, Object> settings = new LinkedHashMap<String, Object>();

    protected AbstractTransformation(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<TransformationDataInterface> getTxInterfaces() {
        return txInterfaces;
    }

    /** the transformation's settings by name (condition, join type, cache directory, ...) */
    public Map<String, Object> getSettings() {
        return settings;
    }

    /** the interface of that name, or null */
    public TransformationDataInterface getTxInterface(String interfaceName) {
        for (TransformationDataInterface dataInterface : txInterfaces) {
            if (interfaceName == null ? dataInterface.getName() == null : interfaceName.equals(dataInterface.getName())) {
                return dataInterface;
            }
        }
        return null;
    }

    /** all fields of all interfaces, in order */
    public List<TransformationField> getAllFields() {
        List<TransformationField> fields = new ArrayList<TransformationField>();
        for (TransformationDataInterface dataInterface : txInterfaces) {
            fields.addAll(dataInterface.getTxFields());
        }
        return fields;
    }

    /** the kind of transformation, e.g. ExpressionTx or Filter */
    public String getKind() {
        return getClass().getSimpleName();
    }

    /** the kind, settings, interfaces and fields, for a reader */
    public String describe() {
        StringBuilder sb = new StringBuilder(getKind());
        if (!settings.isEmpty()) sb.append(' ').append(settings);
        for (TransformationDataInterface dataInterface : txInterfaces) {
            sb.append("\n    ").append(dataInterface);
            for (TransformationField field : dataInterface.getTxFields()) {
                sb.append("\n      ").append(field);
            }
        }
        return sb.toString();
    }
}
