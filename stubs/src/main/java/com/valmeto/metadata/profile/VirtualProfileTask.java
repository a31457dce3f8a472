// Stand-in for the platform's virtual profile task: functions over virtual records (selections of profileable records).
package com.valmeto.metadata.profile;

import java.util.ArrayList;
import java.util.List;

public class VirtualProfileTask extends ProfileTask {
    private final List<VirtualFunctionDefinition> virtualFunctionDefinitions = new ArrayList<VirtualFunctionDefinition>();

    public List<VirtualFunctionDefinition> getVirtualFunctionDefinitions() {
        return virtualFunctionDefinitions;
    }
}
