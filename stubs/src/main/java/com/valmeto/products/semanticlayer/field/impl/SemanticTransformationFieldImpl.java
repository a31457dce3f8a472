// Stand-in for the semantic layer's base field view: reads and writes the platform field it wraps.
package com.valmeto.products.semanticlayer.field.impl;

import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.common.types.Type;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformationField;

public abstract class SemanticTransformationFieldImpl implements SemanticTransformationField {
    private final TransformationField adaptee;

    protected SemanticTransformationFieldImpl(TransformationField adaptee) {
        this.adaptee = adaptee;
    }

    public TransformationField getAdaptee() {
        return adaptee;
    }

    public String getName() {
        return adaptee.getName();
    }

    public Type getType() {
        return adaptee.getType();
    }

    public void setType(Type type) {
        adaptee.setType(type);
    }

    public long getPrecision() {
        return adaptee.getPrecision();
    }

    public void setPrecision(long precision) {
        adaptee.setPrecision(precision);
    }

    public void setScale(int scale) {
        adaptee.setScale(scale);
    }

    public boolean isInput() {
        return adaptee.isInput();
    }

    public void setInput(boolean input) {
        adaptee.setInput(input);
    }

    public boolean isOutput() {
        return adaptee.isOutput();
    }

    public void setOutput(boolean output) {
        adaptee.setOutput(output);
    }

    public boolean isVariable() {
        return adaptee.isVariable();
    }

    public void setVariable(boolean variable) {
        adaptee.setVariable(variable);
    }

    public String getExpression() {
        return adaptee.getExpression();
    }

    public void setExpression(String expression) {
        adaptee.setExpression(expression);
    }
}
