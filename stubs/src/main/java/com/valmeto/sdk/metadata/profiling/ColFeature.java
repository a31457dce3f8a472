// Stand-in for the pairing of a source column with the feature a profile reads it as.
package com.valmeto.sdk.metadata.profiling;

import com.valmeto.metadata.flatbyte.datasourceoperation.ColumnFeature;
import com.valmeto.metadata.relational.datarecord.Column;

public class ColFeature {
    private final Column column;
    private final ColumnFeature columnFeature;

    public ColFeature(Column column, ColumnFeature columnFeature) {
        this.column = column;
        this.columnFeature = columnFeature;
    }

    public Column getColumn() {
        return column;
    }

    public ColumnFeature getColumnFeature() {
        return columnFeature;
    }
}
