/*
 * Function group for virtual profile tasks that keeps its own lazily created list of virtual
 * function definitions and gives typed access to the inherited profile task and rule set builder.
 */
package com.valmeto.profiling.mapping.grouping;

import com.valmeto.metadata.profile.VirtualFunctionDefinition;
import com.valmeto.metadata.profile.VirtualProfileTask;
import com.valmeto.profiling.mapping.utils.VirtualProfileRuleSetBuilder;

import java.util.ArrayList;
import java.util.List;

public class VirtualFunctionGroup extends AbstractFunctionGroup
{
    private List<VirtualFunctionDefinition> virtualFunctions;

    public VirtualProfileTask getVirtualProfileTask()
    {
        // The profile task must have been set to a VirtualProfileTask, otherwise this cast throws
        // ClassCastException.
        return (VirtualProfileTask) getProfileTask();
    }

    public List<VirtualFunctionDefinition> getVirtualFunctions()
    {
        if (virtualFunctions == null)
        {
            virtualFunctions = new ArrayList<VirtualFunctionDefinition>();
        }
        return virtualFunctions;
    }

    public VirtualProfileRuleSetBuilder getVirtualProfileRuleSetBuilder()
    {
        // Likewise, the rule set builder must be a VirtualProfileRuleSetBuilder.
        return (VirtualProfileRuleSetBuilder)getRuleSetBuilder();
    }

 
}
