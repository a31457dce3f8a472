// Stand-in for a function of a virtual profile task, over virtual records.
package com.valmeto.metadata.profile;

import java.util.ArrayList;
import java.util.List;

public class VirtualFunctionDefinition {
    private String name;
    private String functionType;
    private boolean enabled;
    private final List<VirtualProfileableRecord> virtualProfileableRecords = new ArrayList<VirtualProfileableRecord>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFunctionType() {
        return functionType;
    }

    public void setFunctionType(String functionType) {
        this.functionType = functionType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<VirtualProfileableRecord> getVirtualProfileableRecords() {
        return virtualProfileableRecords;
    }
}
