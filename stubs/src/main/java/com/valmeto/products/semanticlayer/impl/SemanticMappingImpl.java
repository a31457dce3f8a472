// Stand-in for the semantic layer's mapping: a new platform mapping, or a view of an existing one, whose
// instances it keeps as semantic instances.
package com.valmeto.products.semanticlayer.impl;

import com.valmeto.metadata.common.mapping.Instance;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.metadata.common.transformation.expression.ExpressionTx;
import com.valmeto.products.semanticlayer.interfaces.SemanticInstance;
import com.valmeto.products.semanticlayer.interfaces.SemanticMapping;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformation;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticExpressionTxImpl;

import java.util.ArrayList;
import java.util.List;

public class SemanticMappingImpl implements SemanticMapping {
    private final Mapping mapping;
    private final List<SemanticInstance> instances = new ArrayList<SemanticInstance>();

    public SemanticMappingImpl(String name) {
        this.mapping = new Mapping(name);
    }

    /** a view of an existing mapping: each instance gets the view of its transformation */
    public SemanticMappingImpl(Mapping mapping) {
        this.mapping = mapping;
        for (Instance instance : mapping.getInstances()) {
            instances.add(new SemanticInstanceImpl(instance, wrap(instance.getTransformation())));
        }
    }

    private static SemanticTransformation wrap(AbstractTransformation tx) {
        if (tx instanceof ExpressionTx) return new SemanticExpressionTxImpl((ExpressionTx) tx);
        return null;
    }

    public String getName() {
        return mapping.getName();
    }

    public Object getAdaptee() {
        return mapping;
    }

    public List<SemanticInstance> getAllSemanticInstances() {
        return instances;
    }

    public SemanticInstance addTransformation(SemanticTransformation transformation) {
        SemanticInstance instance = new SemanticInstanceImpl(mapping.addInstance(transformation.getAdaptee()), transformation);
        instances.add(instance);
        return instance;
    }
}
