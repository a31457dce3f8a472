// Stand-in for a column of a relational record.
package com.valmeto.metadata.relational.datarecord;

import com.valmeto.metadata.common.types.Type;

public class Column {
    private String name;
    private Type type;
    private long precision;
    private int scale;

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

    public long getPrecision() {
        return precision;
    }

    public void setPrecision(long precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
