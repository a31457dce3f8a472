// Stand-in for a field of a relational read: the column it reads and the feature it gives.
package com.valmeto.metadata.relational.datasourceoperation;

import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.relational.datarecord.Column;

public class RelationalField {
    private final Column column;
    private final StructuralFeature feature;

    public RelationalField(Column column, StructuralFeature feature) {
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
