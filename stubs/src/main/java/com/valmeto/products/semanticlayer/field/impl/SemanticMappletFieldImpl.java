// Stand-in for the semantic layer's field of a mapplet instance: a new platform field, or a view of an existing
// one; the field inside the mapplet it stands for is named in the platform field's settings.
package com.valmeto.products.semanticlayer.field.impl;

import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.common.types.Type;
import com.valmeto.products.semanticlayer.interfaces.SemanticMappletField;

public class SemanticMappletFieldImpl extends SemanticTransformationFieldImpl implements SemanticMappletField {
    public SemanticMappletFieldImpl(String name, Type type, long precision, int scale, boolean input, boolean output) {
        this(new TransformationField(name, type, precision, scale, input, output));
    }

    public SemanticMappletFieldImpl(TransformationField adaptee) {
        super(adaptee);
    }

    public void setMappletField(TransformationField mappletField) {
        getAdaptee().getSettings().put("mappletField", mappletField.getName());
    }
}
