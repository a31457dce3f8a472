// Stand-in for the semantic layer's expression transformation: one interface of fields, new or over an
// existing platform expression transformation.
package com.valmeto.products.semanticlayer.transformation.impl;

import com.valmeto.metadata.common.transformation.TransformationDataInterface;
import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.common.transformation.expression.ExpressionTx;
import com.valmeto.products.semanticlayer.field.impl.SemanticExpressionFieldImpl;
import com.valmeto.products.semanticlayer.interfaces.SemanticExpressionField;
import com.valmeto.products.semanticlayer.interfaces.SemanticExpressionTx;

public class SemanticExpressionTxImpl extends SemanticTransformationImpl implements SemanticExpressionTx {
    public SemanticExpressionTxImpl(String name) {
        super(new ExpressionTx(name));
        getAdaptee().getTxInterfaces().add(new TransformationDataInterface(null, true, true));
    }

    public SemanticExpressionTxImpl(ExpressionTx adaptee) {
        super(adaptee);
        for (TransformationField field : adaptee.getAllFields()) {
            getAllSemanticFields().add(new SemanticExpressionFieldImpl(field));
        }
    }

    public void addField(SemanticExpressionField field) {
        addField(getAdaptee().getTxInterfaces().get(0), field);
    }
}
