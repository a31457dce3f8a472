// Stand-in for the platform's mapplet instance editor: creates an instance of an absorbed mapplet, whose groups
// are the mapplet's input groups (what its input transformations give) and output groups (what its output
// transformations take).
package com.valmeto.platform.edit.mapping.instance.mapplet;

import com.valmeto.metadata.common.mapping.Instance;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.mapping.mapplet.MappletInputTx;
import com.valmeto.metadata.common.mapping.mapplet.MappletOutputTx;
import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.metadata.common.transformation.TransformationDataInterface;
import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.common.transformation.TransformationOfKind;
import com.valmeto.platform.edit.mapping.MappingHandle;
import com.valmeto.platform.edit.mapping.TxInstanceCommand;
import com.valmeto.platform.edit.mapping.mapplet.MappletHandle;
import com.valmeto.platform.editfw.editdomain.ContextHandle;

public class MappletTxInstanceEditor {

    public TxInstanceCommand createTxInstance(ContextHandle context, MappingHandle mapping, MappletHandle mappletHandle, String name) {
        Mapping mapplet = (Mapping) mappletHandle.getEntity();
        TransformationOfKind tx = new TransformationOfKind("Mapplet", name);
        tx.getSettings().put("mapplet", mapplet.getName());
        for (Instance instance : mapplet.getInstances()) {
            AbstractTransformation inner = instance.getTransformation();
            boolean input = inner instanceof MappletInputTx;
            if (!input && !(inner instanceof MappletOutputTx)) continue;
            for (TransformationDataInterface group : inner.getTxInterfaces()) {
                TransformationDataInterface copy = new TransformationDataInterface(group.getName(), input, !input);
                for (TransformationField field : group.getTxFields()) {
                    copy.getTxFields().add(new TransformationField(field.getName(), field.getType(), field.getPrecision(), field.getScale(), input, !input));
                }
                tx.getTxInterfaces().add(copy);
            }
        }
        return new TxInstanceCommand(context, mapping, tx);
    }
}
