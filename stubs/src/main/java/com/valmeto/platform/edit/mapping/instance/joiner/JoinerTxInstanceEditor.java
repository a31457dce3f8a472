// Stand-in for the platform's joiner instance editor: creates joiner instances with a "master" and a "detail"
// group (the group names the mappings link into), their fields, and join conditions.
package com.valmeto.platform.edit.mapping.instance.joiner;

import com.valmeto.metadata.common.transformation.TransformationDataInterface;
import com.valmeto.metadata.common.transformation.TransformationOfKind;
import com.valmeto.platform.edit.core.PlatformDataType;
import com.valmeto.platform.edit.mapping.FieldCommand;
import com.valmeto.platform.edit.mapping.MappingHandle;
import com.valmeto.platform.edit.mapping.TxInstanceCommand;
import com.valmeto.platform.edit.mapping.TxInstanceHandle;
import com.valmeto.platform.editfw.editdomain.ContextHandle;

public class JoinerTxInstanceEditor {

    public TxInstanceCommand createTxInstance(ContextHandle context, MappingHandle mapping, String name) {
        TransformationOfKind tx = new TransformationOfKind("Joiner", name);
        tx.getTxInterfaces().add(new TransformationDataInterface("master", true, true));
        tx.getTxInterfaces().add(new TransformationDataInterface("detail", true, true));
        return new TxInstanceCommand(context, mapping, tx);
    }

    public FieldCommand createMasterField(ContextHandle context, TxInstanceHandle instance, String name, PlatformDataType type) {
        return new FieldCommand(context, instance, "master", name, type, false);
    }

    public FieldCommand createDetailField(ContextHandle context, TxInstanceHandle instance, String name, PlatformDataType type) {
        return new FieldCommand(context, instance, "detail", name, type, false);
    }

    public ModifyJoinerTxInstanceBuilder modifyTxInstance(ContextHandle context, TxInstanceHandle instance) {
        return new ModifyJoinerTxInstanceBuilder(context, instance);
    }
}
