// Stand-in for the semantic layer's aggregator transformation: one in-out interface over a platform "Aggregator"
// transformation, which keeps its cache directory as a setting.
package com.valmeto.products.semanticlayer.transformation.impl;

import com.valmeto.metadata.common.transformation.TransformationOfKind;
import com.valmeto.products.semanticlayer.field.impl.SemanticAggregatorFieldImpl;
import com.valmeto.products.semanticlayer.interfaces.SemanticAggregatorField;
import com.valmeto.products.semanticlayer.interfaces.SemanticAggregatorTx;

public class SemanticAggregatorTxImpl extends SemanticTransformationImpl implements SemanticAggregatorTx {
    public SemanticAggregatorTxImpl(String name) {
        super(new TransformationOfKind("Aggregator", name));
        addDataInterface(new SemanticTransformationDataInterfaceImpl(null, true, true));
    }

    public SemanticAggregatorTxImpl(TransformationOfKind adaptee) {
        super(adaptee);
        wrapInterfaces(dataInterface -> new SemanticTransformationDataInterfaceImpl(dataInterface, SemanticAggregatorFieldImpl::new));
    }

    public void setCacheDir(String cacheDir) {
        getAdaptee().getSettings().put("cacheDir", cacheDir);
    }

    public void addField(SemanticAggregatorField field) {
        addField(0, field);
    }
}
