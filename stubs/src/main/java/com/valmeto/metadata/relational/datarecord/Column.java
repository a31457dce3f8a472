// Stand-in for a column of a relational record.
package com.valmeto.metadata.relational.datarecord;

import com.valmeto.metadata.common.types.Type;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.directmaps.util.DirectMapUtils;
import com.valmeto.metadata.seed.odbc.ODBC;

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

    /** the column's type in the ODBC type system */
    public Type getOdbcType() {
        if (!(type instanceof DataType) || ((DataType) type).getTypeSystem() == ODBC.typesystem) return type;
        return DirectMapUtils.INSTANCE.findBestDataType(((DataType) type).getTypeSystem(), (DataType) type, ODBC.typesystem);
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
