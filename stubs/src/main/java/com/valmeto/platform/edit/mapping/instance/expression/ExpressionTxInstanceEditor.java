// Stand-in for the platform's expression instance editor: creates expression instances (one group that takes
// and gives fields) with their fields and variables.
package com.valmeto.platform.edit.mapping.instance.expression;

import com.valmeto.metadata.common.transformation.TransformationDataInterface;
import com.valmeto.metadata.common.transformation.expression.ExpressionTx;
import com.valmeto.platform.edit.core.PlatformDataType;
import com.valmeto.platform.edit.mapping.FieldCommand;
import com.valmeto.platform.edit.mapping.MappingHandle;
import com.valmeto.platform.edit.mapping.TxInstanceCommand;
import com.valmeto.platform.edit.mapping.TxInstanceHandle;
import com.valmeto.platform.editfw.editdomain.ContextHandle;

public class ExpressionTxInstanceEditor {

    public TxInstanceCommand createTxInstance(ContextHandle context, MappingHandle mapping, String name) {
        ExpressionTx tx = new ExpressionTx(name);
        tx.getTxInterfaces().add(new TransformationDataInterface(null, true, true));
        return new TxInstanceCommand(context, mapping, tx);
    }

    public FieldCommand createField(ContextHandle context, TxInstanceHandle instance, String name, PlatformDataType type) {
        return new FieldCommand(context, instance, null, name, type, false);
    }

    public FieldCommand createVariable(ContextHandle context, TxInstanceHandle instance, String name, PlatformDataType type) {
        return new FieldCommand(context, instance, null, name, type, true);
    }
}
