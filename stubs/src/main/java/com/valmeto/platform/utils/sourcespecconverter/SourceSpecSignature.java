// Stand-in for the signature of a source spec: the fields the source gives out, and for each derived field
// set a processor with the source fields it reads and the fields it gives.
package com.valmeto.platform.utils.sourcespecconverter;

import com.valmeto.metadata.common.typesystem.DataType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SourceSpecSignature {
    private final Set<SourceOutputField> sourceOutputFields = new LinkedHashSet<SourceOutputField>();
    private final Set<FieldProcessor> derivedFieldSets = new LinkedHashSet<FieldProcessor>();

    public Set<SourceOutputField> getSourceOutputFields() {
        return sourceOutputFields;
    }

    /** one processor per derived field set of the spec, in the spec's order */
    public Set<FieldProcessor> getDerivedFieldSets() {
        return derivedFieldSets;
    }

    /** the source output field of that name, or null */
    public SourceOutputField getSourceOutputField(String name) {
        for (SourceOutputField field : sourceOutputFields) {
            if (field.getName().equals(name)) return field;
        }
        return null;
    }

    /** a field the source gives out, under its name and the physical name it has in the source */
    public static class SourceOutputField {
        private final String name;
        private final String physicalName;
        private final DataType type;
        private final long precision;
        private final int scale;

        public SourceOutputField(String name, DataType type, long precision) {
            this(name, name, type, precision, 0);
        }

        public SourceOutputField(String name, String physicalName, DataType type, long precision, int scale) {
            this.name = name;
            this.physicalName = physicalName;
            this.type = type;
            this.precision = precision;
            this.scale = scale;
        }

        public String getName() {
            return name;
        }

        public String getPhysicalName() {
            return physicalName;
        }

        public DataType getType() {
            return type;
        }

        public long getPrecision() {
            return precision;
        }

        public int getScale() {
            return scale;
        }
    }

    /** a derived field set: the source fields it reads and the fields it gives */
    public static class FieldProcessor {
        private final List<ProcessorInputBinding> inputBindings = new ArrayList<ProcessorInputBinding>();
        private final List<ProcessorOutputField> outputFields = new ArrayList<ProcessorOutputField>();

        public List<ProcessorInputBinding> getInputBindings() {
            return inputBindings;
        }

        public List<ProcessorOutputField> getOutputFields() {
            return outputFields;
        }
    }

    /** a source field a processor reads */
    public static class ProcessorInputBinding {
        private final SourceOutputField outputField;

        public ProcessorInputBinding(SourceOutputField outputField) {
            this.outputField = outputField;
        }

        public SourceOutputField getOutputField() {
            return outputField;
        }
    }

    /** a field a processor gives */
    public static class ProcessorOutputField {
        private final String name;
        private final DataType type;
        private final long precision;
        private final int scale;

        public ProcessorOutputField(String name, DataType type, long precision, int scale) {
            this.name = name;
            this.type = type;
            this.precision = precision;
            this.scale = scale;
        }

        public String getName() {
            return name;
        }

        public DataType getType() {
            return type;
        }

        public long getPrecision() {
            return precision;
        }

        public int getScale() {
            return scale;
        }
    }
}
