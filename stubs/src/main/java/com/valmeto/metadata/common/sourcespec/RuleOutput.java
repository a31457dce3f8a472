// Stand-in for an output field of a rule bound to a source: its name, type, precision and scale.
package com.valmeto.metadata.common.sourcespec;

import com.valmeto.metadata.common.typesystem.DataType;

public class RuleOutput {
    private final String name;
    private final DataType type;
    private final long precision;
    private final int scale;

    public RuleOutput(String name, DataType type, long precision, int scale) {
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
