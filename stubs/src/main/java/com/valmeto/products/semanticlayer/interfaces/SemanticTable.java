// Stand-in for the semantic layer's view of a relational table.
package com.valmeto.products.semanticlayer.interfaces;

import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.relational.datarecord.Table;

public interface SemanticTable {
    /** the platform table this view stands for */
    Table getAdaptee();

    void setOwnerName(String ownerName);

    void addColumn(String name, DataType type, int precision, int scale);
}
