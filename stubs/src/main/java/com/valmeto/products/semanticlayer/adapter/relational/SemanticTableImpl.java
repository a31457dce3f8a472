// Stand-in for the semantic layer's relational table: a new platform table of that name, to which columns are added.
package com.valmeto.products.semanticlayer.adapter.relational;

import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.relational.datarecord.Column;
import com.valmeto.metadata.relational.datarecord.DatarecordIFactory;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.products.semanticlayer.interfaces.SemanticTable;

public class SemanticTableImpl implements SemanticTable {
    private final Table table = DatarecordIFactory.I_INSTANCE.createTable();

    public SemanticTableImpl(String name) {
        table.setName(name);
    }

    public Table getAdaptee() {
        return table;
    }

    public void setOwnerName(String ownerName) {
        table.setOwnerName(ownerName);
    }

    public void addColumn(String name, DataType type, int precision, int scale) {
        Column column = DatarecordIFactory.I_INSTANCE.createColumn();
        column.setName(name);
        column.setType(type);
        column.setPrecision(precision);
        column.setScale(scale);
        table.getColumns().add(column);
    }
}
