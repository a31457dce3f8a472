// Stand-in for a relational record (a table or a query): its names, owner or schema, connection and columns.
package com.valmeto.metadata.relational.datarecord;

import java.util.ArrayList;
import java.util.List;

public abstract class RelationalRecord {
    private String name;
    private String physicalName;
    private String connectionName;
    /** empty, not null, until an owner is set: callers test the owner with isEmpty() */
    private String ownerName = "";
    private Schema logicalSchema;
    private final List<Column> columns = new ArrayList<Column>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhysicalName() {
        return physicalName;
    }

    public void setPhysicalName(String physicalName) {
        this.physicalName = physicalName;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public Schema getLogicalSchema() {
        return logicalSchema;
    }

    public void setLogicalSchema(Schema logicalSchema) {
        this.logicalSchema = logicalSchema;
    }

    public List<Column> getColumns() {
        return columns;
    }
}
