// Stand-in for the factory of relational records and columns.
package com.valmeto.metadata.relational.datarecord;

public class DatarecordIFactory {
    public static final DatarecordIFactory I_INSTANCE = new DatarecordIFactory();

    public Table createTable() {
        return new Table();
    }

    public Column createColumn() {
        return new Column();
    }
}
