// Stand-in for a source spec that reads a relational table.
package com.valmeto.metadata.relational.sourcespec;

import com.valmeto.metadata.common.sourcespec.SourceSpec;
import com.valmeto.metadata.relational.datarecord.Table;

public class TableSourceSpec extends SourceSpec {
    private Table sourceTable;

    public Table getSourceTable() {
        return sourceTable;
    }

    public void setSourceTable(Table sourceTable) {
        this.sourceTable = sourceTable;
    }
}
