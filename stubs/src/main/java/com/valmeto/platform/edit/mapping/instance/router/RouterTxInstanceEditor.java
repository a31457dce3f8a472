// Stand-in for the platform's router instance editor: creates router instances (an input group "router"), their output
// groups with the conditions that route rows to them, and fields, which every group carries.
package com.valmeto.platform.edit.mapping.instance.router;

import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.metadata.common.transformation.TransformationDataInterface;
import com.valmeto.metadata.common.transformation.TransformationOfKind;
import com.valmeto.platform.editfw.editdomain.EditCommand;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.valmeto.platform.edit.core.PlatformDataType;
import com.valmeto.platform.edit.mapping.FieldCommand;
import com.valmeto.platform.edit.mapping.MappingHandle;
import com.valmeto.platform.edit.mapping.TxInstanceCommand;
import com.valmeto.platform.edit.mapping.TxInstanceHandle;
import com.valmeto.platform.editfw.editdomain.ContextHandle;

public class RouterTxInstanceEditor {

    /** the router's input group is named "router": callers link into it by that name */
    public TxInstanceCommand createTxInstance(ContextHandle context, MappingHandle mapping, String name) {
        TransformationOfKind tx = new TransformationOfKind("Router", name);
        tx.getTxInterfaces().add(new TransformationDataInterface("router", true, false));
        return new TxInstanceCommand(context, mapping, tx);
    }

    /** the group's condition is kept in the "groupConditions" setting, by group name */
    public EditCommand<TxInstanceHandle> createOutputGroup(ContextHandle context, TxInstanceHandle instance, String condition, String group) {
        return new EditCommand<TxInstanceHandle>(context, instance) {
            @SuppressWarnings("unchecked")
            protected void apply() {
                AbstractTransformation tx = instance.getInstance().getTransformation();
                tx.getTxInterfaces().add(new TransformationDataInterface(group, false, true));
                ((Map<String, String>) tx.getSettings().computeIfAbsent("groupConditions", key -> new LinkedHashMap<String, String>()))
                        .put(group, condition);
            }
        };
    }

    public FieldCommand createField(ContextHandle context, TxInstanceHandle instance, String name, PlatformDataType type) {
        return new FieldCommand(context, instance, null, name, type, false) {
            protected List<TransformationDataInterface> groups(AbstractTransformation tx) {
                return tx.getTxInterfaces();
            }
        };
    }
}
