// Stand-in for the semantic layer's instance view: a platform instance and the view of its transformation.
package com.valmeto.products.semanticlayer.impl;

import com.valmeto.metadata.common.mapping.Instance;
import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.products.semanticlayer.interfaces.SemanticInstance;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformation;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformationField;

import java.util.List;

public class SemanticInstanceImpl implements SemanticInstance {
    private final Instance instance;
    private final SemanticTransformation semanticTransformation;

    public SemanticInstanceImpl(Instance instance, SemanticTransformation semanticTransformation) {
        this.instance = instance;
        this.semanticTransformation = semanticTransformation;
    }

    public Instance getInstance() {
        return instance;
    }

    public Object getAdaptee() {
        return instance;
    }

    public AbstractTransformation getTransformation() {
        return instance.getTransformation();
    }

    public SemanticTransformation getSemanticTransformation() {
        return semanticTransformation;
    }

    public List<SemanticTransformationField> getAllSemanticFields() {
        return semanticTransformation.getAllSemanticFields();
    }
}
