// Stand-in for the semantic layer's expression transformation: one interface of fields, new or over an
// existing platform expression transformation.
package com.valmeto.products.semanticlayer.transformation.impl;

import com.valmeto.metadata.common.transformation.expression.ExpressionTx;
import com.valmeto.products.semanticlayer.field.impl.SemanticExpressionFieldImpl;
import com.valmeto.products.semanticlayer.interfaces.SemanticExpressionField;
import com.valmeto.products.semanticlayer.interfaces.SemanticExpressionTx;

public class SemanticExpressionTxImpl extends SemanticTransformationImpl implements SemanticExpressionTx {
    public SemanticExpressionTxImpl(String name) {
        super(new ExpressionTx(name));
        addDataInterface(new SemanticTransformationDataInterfaceImpl(null, true, true));
    }

    public SemanticExpressionTxImpl(ExpressionTx adaptee) {
        super(adaptee);
        wrapInterfaces(dataInterface -> new SemanticTransformationDataInterfaceImpl(dataInterface, SemanticExpressionFieldImpl::new));
    }

    public void addField(SemanticExpressionField field) {
        addField(0, field);
    }

    public void addField(SemanticExpressionField field, boolean output) {
        field.getAdaptee().setOutput(output);
        addField(0, field);
    }
}
