// Stand-in for the semantic layer's field of a joiner transformation: a new platform input field, or a view of
// an existing one.
package com.valmeto.products.semanticlayer.field.impl;

import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.common.types.Type;
import com.valmeto.products.semanticlayer.interfaces.SemanticJoinerField;

public class SemanticJoinerFieldImpl extends SemanticTransformationFieldImpl implements SemanticJoinerField {
    public SemanticJoinerFieldImpl(String name, Type type, long precision, int scale) {
        this(new TransformationField(name, type, precision, scale, true, false));
    }

    public SemanticJoinerFieldImpl(TransformationField adaptee) {
        super(adaptee);
    }
}
