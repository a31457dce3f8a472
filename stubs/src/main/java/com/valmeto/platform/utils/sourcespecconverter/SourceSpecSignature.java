// Stand-in for the signature of a source spec: the fields the source gives out.
package com.valmeto.platform.utils.sourcespecconverter;

import com.valmeto.metadata.common.typesystem.DataType;

import java.util.LinkedHashSet;
import java.util.Set;

public class SourceSpecSignature {
    private final Set<SourceOutputField> sourceOutputFields = new LinkedHashSet<SourceOutputField>();

    public Set<SourceOutputField> getSourceOutputFields() {
        return sourceOutputFields;
    }

    /** a field the source gives out */
    public static class SourceOutputField {
        private final String name;
        private final DataType type;
        private final long precision;

        public SourceOutputField(String name, DataType type, long precision) {
            this.name = name;
            this.type = type;
            this.precision = precision;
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
    }
}
