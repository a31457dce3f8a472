// Stand-in for the semantic layer's write (target) transformation: one in interface over a platform "Target"
// transformation, which keeps its data source operation as a setting.
package com.valmeto.products.semanticlayer.transformation.impl;

import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.transformation.TransformationOfKind;
import com.valmeto.products.semanticlayer.field.impl.SemanticTargetTxFieldImpl;
import com.valmeto.products.semanticlayer.interfaces.SemanticTargetTx;
import com.valmeto.products.semanticlayer.interfaces.SemanticTargetTxField;

public class SemanticTargetTxImpl extends SemanticTransformationImpl implements SemanticTargetTx {
    public SemanticTargetTxImpl(String name) {
        super(new TransformationOfKind("Target", name));
        addDataInterface(new SemanticTransformationDataInterfaceImpl(null, true, false));
    }

    public SemanticTargetTxImpl(TransformationOfKind adaptee) {
        super(adaptee);
        wrapInterfaces(dataInterface -> new SemanticTransformationDataInterfaceImpl(dataInterface, SemanticTargetTxFieldImpl::new));
    }

    public void setDso(DataSourceOperation dso) {
        getAdaptee().getSettings().put("dataSourceOperation", dso);
    }

    public void addField(SemanticTargetTxField field) {
        addField(0, field);
    }
}
