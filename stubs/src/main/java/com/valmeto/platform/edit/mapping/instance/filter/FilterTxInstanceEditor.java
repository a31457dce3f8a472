// Stand-in for the platform's filter instance editor: creates filter instances (one group, the condition as a
// setting) and their fields.
package com.valmeto.platform.edit.mapping.instance.filter;

import com.valmeto.metadata.common.transformation.TransformationDataInterface;
import com.valmeto.metadata.common.transformation.TransformationOfKind;
import com.valmeto.platform.edit.core.PlatformDataType;
import com.valmeto.platform.edit.mapping.FieldCommand;
import com.valmeto.platform.edit.mapping.MappingHandle;
import com.valmeto.platform.edit.mapping.TxInstanceCommand;
import com.valmeto.platform.edit.mapping.TxInstanceHandle;
import com.valmeto.platform.editfw.editdomain.ContextHandle;

public class FilterTxInstanceEditor {

    public TxInstanceCommand createTxInstance(ContextHandle context, MappingHandle mapping, String name) {
        TransformationOfKind tx = new TransformationOfKind("Filter", name);
        tx.getTxInterfaces().add(new TransformationDataInterface(null, true, true));
        return new TxInstanceCommand(context, mapping, tx);
    }

    public FieldCommand createField(ContextHandle context, TxInstanceHandle instance, String name, PlatformDataType type) {
        return new FieldCommand(context, instance, null, name, type, false);
    }
}
