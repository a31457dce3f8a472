// Stand-in for the semantic layer's view of a data interface of a generic (custom) transformation.
package com.valmeto.products.semanticlayer.transformation.impl;

import com.valmeto.metadata.common.transformation.TransformationDataInterface;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.products.semanticlayer.field.impl.SemanticGenericFieldImpl;
import com.valmeto.products.semanticlayer.interfaces.SemanticGenericField;
import com.valmeto.products.semanticlayer.interfaces.SemanticGenericInterface;

public class SemanticGenericInterfaceImpl extends SemanticTransformationDataInterfaceImpl implements SemanticGenericInterface {
    public SemanticGenericInterfaceImpl(String name, boolean input, boolean output) {
        super(name, input, output);
    }

    public SemanticGenericInterfaceImpl(TransformationDataInterface adaptee) {
        super(adaptee, SemanticGenericFieldImpl::new);
    }

    public void addField(SemanticGenericField field) {
        getAllSemanticFields().add(field);
    }

    public SemanticGenericField addField(String name, DataType type, int precision, int scale, boolean input, boolean output) {
        SemanticGenericField field = new SemanticGenericFieldImpl(name, type, precision, scale, input, output);
        addField(field);
        return field;
    }
}
