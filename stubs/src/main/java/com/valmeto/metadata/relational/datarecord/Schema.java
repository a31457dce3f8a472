// Stand-in for the schema a relational record belongs to.
package com.valmeto.metadata.relational.datarecord;

public class Schema {
    private final String physicalName;

    public Schema(String physicalName) {
        this.physicalName = physicalName;
    }

    public String getPhysicalName() {
        return physicalName;
    }
}
