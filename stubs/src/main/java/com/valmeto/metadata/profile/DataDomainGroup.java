// Stand-in for a named group of data domains.
package com.valmeto.metadata.profile;

public class DataDomainGroup {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
