// Stand-in for the data object of a canonical data object: the structured type of its records.
package com.valmeto.metadata.canonical.datarecord;

import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;

public class DataObject {
    private ComplexType dataObjectType;

    public ComplexType getDataObjectType() {
        return dataObjectType;
    }

    public void setDataObjectType(ComplexType dataObjectType) {
        this.dataObjectType = dataObjectType;
    }
}
