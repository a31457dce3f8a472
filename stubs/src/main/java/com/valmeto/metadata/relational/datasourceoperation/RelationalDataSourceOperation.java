// Stand-in for a data source operation over relational records: the table definitions it reads or writes,
// the type system of its columns and its fields (a column and the feature it gives).
package com.valmeto.metadata.relational.datasourceoperation;

import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.typesystem.TypeSystem;
import com.valmeto.metadata.relational.datarecord.RelationalRecord;

import java.util.ArrayList;
import java.util.List;

public abstract class RelationalDataSourceOperation extends DataSourceOperation {
    private final List<RelationalRecord> tableDefinitions = new ArrayList<RelationalRecord>();
    private final List<RelationalField> relationalFields = new ArrayList<RelationalField>();
    private TypeSystem typeSystem;

    public List<RelationalRecord> getTableDefinitions() {
        return tableDefinitions;
    }

    public List<RelationalField> getRelationalFields() {
        return relationalFields;
    }

    public TypeSystem getTypeSystem() {
        return typeSystem;
    }

    public void setTypeSystem(TypeSystem typeSystem) {
        this.typeSystem = typeSystem;
    }
}
