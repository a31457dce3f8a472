// Stand-in for a native Oracle connection.
package com.valmeto.metadata.relational.connectinfo;

public class OracleNativeConnectInfo extends RelationalConnectInfo {
}
