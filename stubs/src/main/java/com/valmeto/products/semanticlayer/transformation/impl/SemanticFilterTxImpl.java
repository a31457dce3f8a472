// Stand-in for the semantic layer's filter transformation: one in-out interface over a platform "Filter"
// transformation, which keeps its condition as a setting.
package com.valmeto.products.semanticlayer.transformation.impl;

import com.valmeto.metadata.common.transformation.TransformationOfKind;
import com.valmeto.products.semanticlayer.field.impl.SemanticFilterFieldImpl;
import com.valmeto.products.semanticlayer.interfaces.SemanticFilterField;
import com.valmeto.products.semanticlayer.interfaces.SemanticFilterTx;

public class SemanticFilterTxImpl extends SemanticTransformationImpl implements SemanticFilterTx {
    public SemanticFilterTxImpl(String name) {
        super(new TransformationOfKind("Filter", name));
        addDataInterface(new SemanticTransformationDataInterfaceImpl(null, true, true));
    }

    public SemanticFilterTxImpl(TransformationOfKind adaptee) {
        super(adaptee);
        wrapInterfaces(dataInterface -> new SemanticTransformationDataInterfaceImpl(dataInterface, SemanticFilterFieldImpl::new));
    }

    public void setFilterCondition(String condition) {
        getAdaptee().getSettings().put("filterCondition", condition);
    }

    public void addField(SemanticFilterField field) {
        addField(0, field);
    }
}
