// Stand-in for the platform's connect info: the named connection a data object is read from or written to.
package com.valmeto.metadata.common.connectinfo;

public class ConnectInfo {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
