// Stand-in for the factory of relational data source operations.
package com.valmeto.metadata.relational.datasourceoperation;

public class DatasourceoperationIFactory {
    public static final DatasourceoperationIFactory I_INSTANCE = new DatasourceoperationIFactory();

    public ReadRelationalDataSourceOperation createReadRelationalDataSourceOperation() {
        return new ReadRelationalDataSourceOperation();
    }

    public WriteRelationalDataSourceOperation createWriteRelationalDataSourceOperation() {
        return new WriteRelationalDataSourceOperation();
    }
}
