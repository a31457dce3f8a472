// Stand-in for the semantic layer's output transformation: one in interface over a platform "Output"
// transformation.
package com.valmeto.products.semanticlayer.transformation.impl;

import com.valmeto.metadata.common.transformation.TransformationOfKind;
import com.valmeto.products.semanticlayer.field.impl.SemanticOutputFieldImpl;
import com.valmeto.products.semanticlayer.interfaces.SemanticOutputField;
import com.valmeto.products.semanticlayer.interfaces.SemanticOutputTx;

public class SemanticOutputTxImpl extends SemanticTransformationImpl implements SemanticOutputTx {
    public SemanticOutputTxImpl(String name) {
        super(new TransformationOfKind("Output", name));
        addDataInterface(new SemanticTransformationDataInterfaceImpl(null, true, false));
    }

    public SemanticOutputTxImpl(TransformationOfKind adaptee) {
        super(adaptee);
        wrapInterfaces(dataInterface -> new SemanticTransformationDataInterfaceImpl(dataInterface, SemanticOutputFieldImpl::new));
    }

    public void addField(SemanticOutputField field) {
        addField(0, field);
    }
}
