// Stand-in for the platform's generic instance editor (custom transformations implemented by a module): creates
// instances, their named input or output groups and the fields of each group, and changes their settings.
package com.valmeto.platform.edit.mapping.instance.generic;

import com.valmeto.metadata.common.transformation.TransformationDataInterface;
import com.valmeto.metadata.common.transformation.TransformationOfKind;
import com.valmeto.platform.editfw.editdomain.EditCommand;
import com.valmeto.platform.edit.core.PlatformDataType;
import com.valmeto.platform.edit.mapping.FieldCommand;
import com.valmeto.platform.edit.mapping.MappingHandle;
import com.valmeto.platform.edit.mapping.TxInstanceCommand;
import com.valmeto.platform.edit.mapping.TxInstanceHandle;
import com.valmeto.platform.editfw.editdomain.ContextHandle;

public class GenericTxInstanceEditor {

    public TxInstanceCommand createTxInstance(ContextHandle context, MappingHandle mapping, String name) {
        return new TxInstanceCommand(context, mapping, new TransformationOfKind("Generic", name));
    }

    /** queues the group: it takes fields when it is an input group, gives them otherwise */
    public void createGroup(ContextHandle context, TxInstanceHandle instance, String group, boolean input) {
        new EditCommand<TxInstanceHandle>(context, instance) {
            protected void apply() {
                instance.getInstance().getTransformation().getTxInterfaces().add(new TransformationDataInterface(group, input, !input));
            }
        }.queue();
    }

    public FieldCommand createField(ContextHandle context, TxInstanceHandle instance, String group, String name, PlatformDataType type) {
        return new FieldCommand(context, instance, group, name, type, false);
    }

    public ModifyGenericTxInstanceBuilder modifyTxInstance(ContextHandle context, TxInstanceHandle instance) {
        return new ModifyGenericTxInstanceBuilder(context, instance);
    }
}
