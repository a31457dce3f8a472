// Stand-in for a feature (named member) of a structured platform type: its type, precision, scale and upper bound.
package com.valmeto.metadata.common.typesystem.typelibrary;

import com.valmeto.metadata.common.types.Type;

public class StructuralFeature {
    private String name;
    private Type type;
    private long precision;
    private int scale;
    private int upper = 1;

    public StructuralFeature(String name, Type type, long precision, int scale) {
        this.name = name;
        this.type = type;
        this.precision = precision;
        this.scale = scale;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public long getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public int getUpper() {
        return upper;
    }

    public void setUpper(int upper) {
        this.upper = upper;
    }
}
