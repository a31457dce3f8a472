// Stand-in for the platform's mapping editor: links instances of a mapping, adds partition points and sets how
// the mapping's partitions are allocated.
package com.valmeto.platform.edit.mapping;

import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.platform.editfw.editdomain.ContextHandle;
import com.valmeto.platform.editfw.editdomain.EditCommand;

import java.util.LinkedHashMap;
import java.util.Map;

public class MappingEditor {

    /** recorded on the mapping as "partitionAllocationScheme" */
    public void setPartitionAllocationScheme(ContextHandle context, MappingHandle mapping, PartitionAllocationScheme scheme) {
        new EditCommand<MappingHandle>(context, mapping) {
            protected void apply() {
                ((Mapping) mapping.getEntity()).getProperties().put("partitionAllocationScheme", scheme);
            }
        }.queue();
    }

    public LinkCommand link(ContextHandle context, TxInstanceHandle from, TxInstanceHandle to, String links) {
        return new LinkCommand(context, from, to, links, false);
    }

    public LinkCommand createAndLink(ContextHandle context, TxInstanceHandle from, TxInstanceHandle to, String links) {
        return new LinkCommand(context, from, to, links, true);
    }

    /** recorded on the mapping under "partitionPoints", instance name to partition */
    public EditCommand<TxInstanceHandle> addDetailedPartitionPoint(ContextHandle context, MappingHandle mapping, TxInstanceHandle instance, int partition) {
        return new EditCommand<TxInstanceHandle>(context, instance) {
            @SuppressWarnings("unchecked")
            protected void apply() {
                Map<String, Object> properties = ((Mapping) mapping.getEntity()).getProperties();
                ((Map<String, Integer>) properties.computeIfAbsent("partitionPoints", key -> new LinkedHashMap<String, Integer>()))
                        .put(instance.getInstance().getName(), partition);
            }
        };
    }
}
