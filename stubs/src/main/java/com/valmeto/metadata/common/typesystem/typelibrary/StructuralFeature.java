// Stand-in for a feature (named member) of a structured platform type: its type, precision, scale and bounds.
package com.valmeto.metadata.common.typesystem.typelibrary;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.common.types.Type;

public class StructuralFeature {
    public static final IClass ICLASS = new IClass(StructuralFeature::new);

    private String name;
    private Type type;
    private int precision;
    private int scale;
    private int lower;
    private int upper = 1;

    public StructuralFeature() {
    }

    public StructuralFeature(String name, Type type, long precision, int scale) {
        this.name = name;
        this.type = type;
        this.precision = (int) precision;
        this.scale = scale;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getLower() {
        return lower;
    }

    public void setLower(int lower) {
        this.lower = lower;
    }

    public int getUpper() {
        return upper;
    }

    public void setUpper(int upper) {
        this.upper = upper;
    }
}
