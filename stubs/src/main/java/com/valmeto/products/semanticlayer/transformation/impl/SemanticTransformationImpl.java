// Stand-in for the semantic layer's base transformation view: keeps the field views of the platform
// transformation it wraps.
package com.valmeto.products.semanticlayer.transformation.impl;

import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.metadata.common.transformation.TransformationDataInterface;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformation;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformationField;

import java.util.ArrayList;
import java.util.List;

public abstract class SemanticTransformationImpl implements SemanticTransformation {
    private final AbstractTransformation adaptee;
    private final List<SemanticTransformationField> fields = new ArrayList<SemanticTransformationField>();

    protected SemanticTransformationImpl(AbstractTransformation adaptee) {
        this.adaptee = adaptee;
    }

    public String getName() {
        return adaptee.getName();
    }

    public AbstractTransformation getAdaptee() {
        return adaptee;
    }

    public List<SemanticTransformationField> getAllSemanticFields() {
        return fields;
    }

    /** adds the field view and its platform field to the interface */
    protected void addField(TransformationDataInterface dataInterface, SemanticTransformationField field) {
        fields.add(field);
        dataInterface.getTxFields().add(field.getAdaptee());
    }
}
