// Stand-in for the platform's target instance editor: creates, over an absorbed data source operation, target instances that write the operation: their input group is the operation's record type, a field per feature.
package com.valmeto.platform.internal.edit.mapping.instance.target;

import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.transformation.TransformationDataInterface;
import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.common.transformation.TransformationOfKind;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.platform.edit.mapping.MappingHandle;
import com.valmeto.platform.edit.mapping.TxInstanceCommand;
import com.valmeto.platform.editfw.editdomain.ContextHandle;
import com.valmeto.platform.internal.edit.resourceentity.ResourceEntityHandle;

public class TargetTxInstanceEditor {

    /** the operation is kept as the "dataSourceOperation" setting */
    public TxInstanceCommand createTxInstance(ContextHandle context, MappingHandle mapping, ResourceEntityHandle operation, String name) {
        DataSourceOperation dso = (DataSourceOperation) operation.getEntity();
        ComplexType recordType = (ComplexType) dso.getOwnedCapabilityTypes().get(0);
        TransformationOfKind tx = new TransformationOfKind("Target", name);
        tx.getSettings().put("dataSourceOperation", dso);
        TransformationDataInterface group = new TransformationDataInterface(recordType.getName(), true, false);
        for (StructuralFeature feature : recordType.getFeatures()) {
            group.getTxFields().add(new TransformationField(feature.getName(), feature.getType(), feature.getPrecision(), feature.getScale(), true, false));
        }
        tx.getTxInterfaces().add(group);
        return new TxInstanceCommand(context, mapping, tx);
    }
}
