// Stand-in for a field of a flat-file read: the column of the file and the feature it gives.
package com.valmeto.metadata.flatbyte.datasourceoperation;

import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.relational.datarecord.Column;

public class ColumnFeature {
    private final Column column;
    private final StructuralFeature feature;

    public ColumnFeature(Column column, StructuralFeature feature) {
        this.column = column;
        this.feature = feature;
    }

    public Column getColumn() {
        return column;
    }

    public StructuralFeature getFeature() {
        return feature;
    }
}
