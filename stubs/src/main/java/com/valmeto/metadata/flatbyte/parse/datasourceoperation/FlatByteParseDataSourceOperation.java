// Stand-in for a flat-file read: its columns mapped to the features it gives.
package com.valmeto.metadata.flatbyte.parse.datasourceoperation;

import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.flatbyte.datasourceoperation.ColumnFeature;

import java.util.ArrayList;
import java.util.List;

public class FlatByteParseDataSourceOperation extends DataSourceOperation {
    private final List<ColumnFeature> columnToInterfaceMap = new ArrayList<ColumnFeature>();

    public List<ColumnFeature> getColumnToInterfaceMap() {
        return columnToInterfaceMap;
    }
}
