// Stand-in for the semantic layer's expression field: a new platform field, or a view of an existing one.
package com.valmeto.products.semanticlayer.field.impl;

import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.common.types.Type;
import com.valmeto.products.semanticlayer.interfaces.SemanticExpressionField;

public class SemanticExpressionFieldImpl extends SemanticTransformationFieldImpl implements SemanticExpressionField {
    public SemanticExpressionFieldImpl(String name, Type type, long precision, int scale, boolean input, boolean output) {
        this(new TransformationField(name, type, precision, scale, input, output));
    }

    public SemanticExpressionFieldImpl(TransformationField adaptee) {
        super(adaptee);
    }
}
