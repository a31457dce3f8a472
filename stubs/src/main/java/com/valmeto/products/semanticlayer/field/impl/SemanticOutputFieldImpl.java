// Stand-in for the semantic layer's field of an output transformation: a new platform input field, or a view of
// an existing one.
package com.valmeto.products.semanticlayer.field.impl;

import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.products.semanticlayer.interfaces.SemanticOutputField;

public class SemanticOutputFieldImpl extends SemanticTransformationFieldImpl implements SemanticOutputField {
    public SemanticOutputFieldImpl(String name) {
        this(new TransformationField(name, null, 0, 0, true, false));
    }

    public SemanticOutputFieldImpl(TransformationField adaptee) {
        super(adaptee);
    }
}
