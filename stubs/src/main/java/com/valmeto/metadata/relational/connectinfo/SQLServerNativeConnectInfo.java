// Stand-in for a native SQL Server connection, with the schema its tables are in.
package com.valmeto.metadata.relational.connectinfo;

public class SQLServerNativeConnectInfo extends RelationalConnectInfo {
    private String schemaName;

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }
}
