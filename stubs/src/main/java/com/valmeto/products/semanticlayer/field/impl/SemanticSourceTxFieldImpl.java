// Stand-in for the semantic layer's field of a read (source) transformation: a new platform field that flows
// out, or a view of an existing one.
package com.valmeto.products.semanticlayer.field.impl;

import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.common.types.Type;
import com.valmeto.products.semanticlayer.interfaces.SemanticSourceTxField;

public class SemanticSourceTxFieldImpl extends SemanticTransformationFieldImpl implements SemanticSourceTxField {
    public SemanticSourceTxFieldImpl(String name, Type type, long precision, int scale) {
        this(new TransformationField(name, type, precision, scale, false, true));
    }

    public SemanticSourceTxFieldImpl(TransformationField adaptee) {
        super(adaptee);
    }
}
