// Stand-in for a data source operation over relational records (the table definitions it reads or writes).
package com.valmeto.metadata.relational.datasourceoperation;

import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.relational.datarecord.RelationalRecord;

import java.util.ArrayList;
import java.util.List;

public abstract class RelationalDataSourceOperation extends DataSourceOperation {
    private final List<RelationalRecord> tableDefinitions = new ArrayList<RelationalRecord>();

    public List<RelationalRecord> getTableDefinitions() {
        return tableDefinitions;
    }
}
