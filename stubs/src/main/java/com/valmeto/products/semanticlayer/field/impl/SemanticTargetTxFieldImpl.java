// Stand-in for the semantic layer's field of a write (target) transformation: a new platform field that flows
// in, or a view of an existing one.
package com.valmeto.products.semanticlayer.field.impl;

import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.common.types.Type;
import com.valmeto.products.semanticlayer.interfaces.SemanticTargetTxField;

public class SemanticTargetTxFieldImpl extends SemanticTransformationFieldImpl implements SemanticTargetTxField {
    public SemanticTargetTxFieldImpl(String name, Type type, long precision, int scale) {
        this(new TransformationField(name, type, precision, scale, true, false));
    }

    public SemanticTargetTxFieldImpl(TransformationField adaptee) {
        super(adaptee);
    }
}
