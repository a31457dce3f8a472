// Stand-in for the semantic layer's field of a generic (custom) transformation: a new platform field, or a view
// of an existing one.
package com.valmeto.products.semanticlayer.field.impl;

import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.common.types.Type;
import com.valmeto.products.semanticlayer.interfaces.SemanticGenericField;

public class SemanticGenericFieldImpl extends SemanticTransformationFieldImpl implements SemanticGenericField {
    public SemanticGenericFieldImpl(String name, Type type, long precision, int scale, boolean input, boolean output) {
        this(new TransformationField(name, type, precision, scale, input, output));
    }

    public SemanticGenericFieldImpl(TransformationField adaptee) {
        super(adaptee);
    }
}
