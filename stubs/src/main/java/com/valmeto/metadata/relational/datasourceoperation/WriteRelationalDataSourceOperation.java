// Stand-in for a relational write, with its load type.
package com.valmeto.metadata.relational.datasourceoperation;

public class WriteRelationalDataSourceOperation extends RelationalDataSourceOperation {
    private LoadTypeEnum loadType;

    public LoadTypeEnum getLoadType() {
        return loadType;
    }

    public void setLoadType(LoadTypeEnum loadType) {
        this.loadType = loadType;
    }
}
