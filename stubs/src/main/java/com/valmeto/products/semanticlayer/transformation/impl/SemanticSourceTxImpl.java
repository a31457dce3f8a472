// Stand-in for the semantic layer's read (source) transformation: one out interface over a platform "Source"
// transformation, which keeps its data source operation as a setting.
package com.valmeto.products.semanticlayer.transformation.impl;

import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.transformation.TransformationOfKind;
import com.valmeto.products.semanticlayer.field.impl.SemanticSourceTxFieldImpl;
import com.valmeto.products.semanticlayer.interfaces.SemanticSourceTx;
import com.valmeto.products.semanticlayer.interfaces.SemanticSourceTxField;

public class SemanticSourceTxImpl extends SemanticTransformationImpl implements SemanticSourceTx {
    public SemanticSourceTxImpl(String name) {
        super(new TransformationOfKind("Source", name));
        addDataInterface(new SemanticTransformationDataInterfaceImpl(null, false, true));
    }

    public SemanticSourceTxImpl(TransformationOfKind adaptee) {
        super(adaptee);
        wrapInterfaces(dataInterface -> new SemanticTransformationDataInterfaceImpl(dataInterface, SemanticSourceTxFieldImpl::new));
    }

    public void setDso(DataSourceOperation dso) {
        getAdaptee().getSettings().put("dataSourceOperation", dso);
    }

    public DataSourceOperation getDso() {
        return (DataSourceOperation) getAdaptee().getSettings().get("dataSourceOperation");
    }

    public void addField(SemanticSourceTxField field) {
        addField(0, field);
    }

    public void addField(SemanticSourceTxField field, boolean output) {
        field.getAdaptee().setOutput(output);
        addField(0, field);
    }
}
