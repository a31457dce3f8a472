// Stand-in for the platform's relational data source kind.
package com.valmeto.metadata.relational.datasource;

public class RelationalDataSource {
}
