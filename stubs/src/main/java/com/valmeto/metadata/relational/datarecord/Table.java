// Stand-in for a relational table; a table built for results keeps the connection it is written to.
package com.valmeto.metadata.relational.datarecord;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;

public class Table extends RelationalRecord {
    private ConnectInfo connection;

    public ConnectInfo getConnection() {
        return connection;
    }

    public void setConnection(ConnectInfo connection) {
        this.connection = connection;
        setConnectionName(connection == null ? null : connection.getName());
    }
}
