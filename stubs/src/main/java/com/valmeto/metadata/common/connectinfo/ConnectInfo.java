// Stand-in for the platform's connect info: the named connection a data object is read from or written to,
// and the type of that connection (Oracle, DB2, ODBC, Hive, ...).
package com.valmeto.metadata.common.connectinfo;

public class ConnectInfo {
    private String name;
    private String connectionType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }
}
