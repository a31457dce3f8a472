// Stand-in for the platform's aggregator instance editor: creates aggregator instances (one group), their
// group-by and aggregate fields, and changes fields by name.
package com.valmeto.platform.edit.mapping.instance.aggregator;

import com.valmeto.metadata.common.transformation.TransformationDataInterface;
import com.valmeto.metadata.common.transformation.TransformationOfKind;
import com.valmeto.platform.edit.mapping.DetailedPartitionConfigCommand;
import com.valmeto.platform.edit.core.PlatformDataType;
import com.valmeto.platform.edit.mapping.FieldCommand;
import com.valmeto.platform.edit.mapping.MappingHandle;
import com.valmeto.platform.edit.mapping.TxInstanceCommand;
import com.valmeto.platform.edit.mapping.TxInstanceHandle;
import com.valmeto.platform.editfw.editdomain.ContextHandle;

public class AggregatorTxInstanceEditor {

    public TxInstanceCommand createTxInstance(ContextHandle context, MappingHandle mapping, String name) {
        TransformationOfKind tx = new TransformationOfKind("Aggregator", name);
        tx.getTxInterfaces().add(new TransformationDataInterface(null, true, true));
        return new TxInstanceCommand(context, mapping, tx);
    }

    public FieldCommand createField(ContextHandle context, TxInstanceHandle instance, String name, PlatformDataType type) {
        return new FieldCommand(context, instance, null, name, type, false);
    }

    public ModifyAggregatorTxInstanceFieldBuilder modifyField(ContextHandle context, TxInstanceHandle instance, String fieldName) {
        return new ModifyAggregatorTxInstanceFieldBuilder(context, instance, fieldName);
    }

    public DetailedPartitionConfigCommand createDetailedPartitionConfig(ContextHandle context, MappingHandle mapping, TxInstanceHandle instance) {
        return new DetailedPartitionConfigCommand(context, instance);
    }
}
