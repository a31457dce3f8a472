// Stand-in for the semantic layer's field of a filter transformation: a new platform field that rows pass
// through (in and out), or a view of an existing one.
package com.valmeto.products.semanticlayer.field.impl;

import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.common.types.Type;
import com.valmeto.products.semanticlayer.interfaces.SemanticFilterField;

public class SemanticFilterFieldImpl extends SemanticTransformationFieldImpl implements SemanticFilterField {
    public SemanticFilterFieldImpl(String name) {
        this(new TransformationField(name, null, 0, 0, true, true));
    }

    public SemanticFilterFieldImpl(String name, Type type, long precision, int scale) {
        this(new TransformationField(name, type, precision, scale, true, true));
    }

    public SemanticFilterFieldImpl(TransformationField adaptee) {
        super(adaptee);
    }
}
