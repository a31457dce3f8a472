// Stand-in for a relational table.
package com.valmeto.metadata.relational.datarecord;

public class Table extends RelationalRecord {
}
