// Stand-in for the semantic layer's generic (custom) transformation over a platform "Generic" transformation:
// interfaces added by name, its properties kept as settings.
package com.valmeto.products.semanticlayer.transformation.impl;

import com.valmeto.metadata.common.transformation.TransformationOfKind;
import com.valmeto.metadata.common.transformation.TransformationScope;
import com.valmeto.products.semanticlayer.interfaces.SemanticGenericInterface;
import com.valmeto.products.semanticlayer.interfaces.SemanticGenericTx;

public class SemanticGenericTxImpl extends SemanticTransformationImpl implements SemanticGenericTx {
    /** active: whether the transformation may change the number of rows */
    public SemanticGenericTxImpl(String name, boolean active) {
        super(new TransformationOfKind("Generic", name));
        getAdaptee().getSettings().put("active", active);
    }

    public SemanticGenericTxImpl(TransformationOfKind adaptee) {
        super(adaptee);
        wrapInterfaces(SemanticGenericInterfaceImpl::new);
    }

    public SemanticGenericInterface addGenericInterface(String name, boolean input, boolean output) {
        return addDataInterface(new SemanticGenericInterfaceImpl(name, input, output));
    }

    public void setTransformationProperty(String name, String value) {
        getAdaptee().getSettings().put(name, value);
    }

    public void setScope(TransformationScope scope) {
        getAdaptee().getSettings().put("scope", scope);
    }
}
