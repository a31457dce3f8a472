// Stand-in for a canonical data object: a name over a data object.
package com.valmeto.metadata.canonical.datarecord;

public class CanonicalDataObject {
    private String name;
    private DataObject dataObject;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataObject getDataObject() {
        return dataObject;
    }

    public void setDataObject(DataObject dataObject) {
        this.dataObject = dataObject;
    }
}
