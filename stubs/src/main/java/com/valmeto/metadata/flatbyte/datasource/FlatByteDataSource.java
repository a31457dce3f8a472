// Stand-in for the platform's flat-file data source kind.
package com.valmeto.metadata.flatbyte.datasource;

public class FlatByteDataSource {
}
