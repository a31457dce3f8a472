// Stand-in for the semantic layer's view of the data interface of a mapplet instance.
package com.valmeto.products.semanticlayer.transformation.impl;

import com.valmeto.metadata.common.mapping.mapplet.MappletInterface;
import com.valmeto.metadata.common.transformation.TransformationDataInterface;
import com.valmeto.products.semanticlayer.field.impl.SemanticMappletFieldImpl;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformationField;

import java.util.List;

public class SemanticMappletInterfaceImpl extends SemanticTransformationDataInterfaceImpl implements MappletInterface {
    public SemanticMappletInterfaceImpl(String name, boolean input, boolean output) {
        super(name, input, output);
    }

    public SemanticMappletInterfaceImpl(TransformationDataInterface adaptee) {
        super(adaptee, SemanticMappletFieldImpl::new);
    }

    public List<SemanticTransformationField> getTxFields() {
        return getAllSemanticFields();
    }

    public void setInput(boolean input) {
        getAdaptee().setInput(input);
    }
}
