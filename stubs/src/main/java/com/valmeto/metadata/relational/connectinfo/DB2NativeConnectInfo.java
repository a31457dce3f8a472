// Stand-in for a native DB2 connection.
package com.valmeto.metadata.relational.connectinfo;

public class DB2NativeConnectInfo extends RelationalConnectInfo {
}
