// Stand-in for a named set of fields a source spec derives from its source fields (expressions or a rule).
package com.valmeto.metadata.common.sourcespec;

public abstract class DerivedFieldSet {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
