// Stand-in for the semantic layer's mapplet instance transformation over a platform "Mapplet" transformation:
// one interface showing the mapplet's fields, the mapplet named as a setting, and its cardinalities.
package com.valmeto.products.semanticlayer.transformation.impl;

import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.mapping.mapplet.MappletInterfaceCardinality;
import com.valmeto.metadata.common.transformation.TransformationOfKind;
import com.valmeto.products.semanticlayer.interfaces.SemanticMappletTx;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformationDataInterface;

import java.util.ArrayList;
import java.util.List;

public class SemanticMappletTxImpl extends SemanticTransformationImpl implements SemanticMappletTx {
    private final List<MappletInterfaceCardinality> interfaceCardinalities = new ArrayList<MappletInterfaceCardinality>();

    public SemanticMappletTxImpl(String name) {
        super(new TransformationOfKind("Mapplet", name));
        addDataInterface(new SemanticMappletInterfaceImpl(null, true, true));
    }

    public SemanticMappletTxImpl(TransformationOfKind adaptee) {
        super(adaptee);
        wrapInterfaces(SemanticMappletInterfaceImpl::new);
    }

    public void setMapplet(Mapping mapplet) {
        getAdaptee().getSettings().put("mapplet", mapplet.getName());
    }

    /** the views of its interfaces, which are mapplet interfaces */
    public List<SemanticTransformationDataInterface> getMappletInterfaces() {
        return getAllSemanticTransformationDataInterfaces();
    }

    public List<MappletInterfaceCardinality> getInterfaceCardinalities() {
        return interfaceCardinalities;
    }
}
