// Stand-in for the platform's sorter instance editor: creates sorter instances (one group), their fields and
// sort keys, and changes their settings.
package com.valmeto.platform.edit.mapping.instance.sorter;

import com.valmeto.metadata.common.transformation.TransformationDataInterface;
import com.valmeto.metadata.common.transformation.TransformationOfKind;
import com.valmeto.platform.edit.mapping.DetailedPartitionConfigCommand;
import com.valmeto.platform.edit.core.PlatformDataType;
import com.valmeto.platform.edit.mapping.FieldCommand;
import com.valmeto.platform.edit.mapping.MappingHandle;
import com.valmeto.platform.edit.mapping.TxInstanceCommand;
import com.valmeto.platform.edit.mapping.TxInstanceHandle;
import com.valmeto.platform.editfw.editdomain.ContextHandle;

public class SorterTxInstanceEditor {

    public TxInstanceCommand createTxInstance(ContextHandle context, MappingHandle mapping, String name) {
        TransformationOfKind tx = new TransformationOfKind("Sorter", name);
        tx.getTxInterfaces().add(new TransformationDataInterface(null, true, true));
        return new TxInstanceCommand(context, mapping, tx);
    }

    public FieldCommand createField(ContextHandle context, TxInstanceHandle instance, String name, PlatformDataType type) {
        return new FieldCommand(context, instance, null, name, type, false);
    }

    public ModifySorterTxInstanceBuilder modifyTxInstance(ContextHandle context, TxInstanceHandle instance) {
        return new ModifySorterTxInstanceBuilder(context, instance);
    }

    public DetailedPartitionConfigCommand createDetailedPartitionConfig(ContextHandle context, MappingHandle mapping, TxInstanceHandle instance) {
        return new DetailedPartitionConfigCommand(context, instance);
    }
}
