// Stand-in for the semantic layer's field of an aggregator transformation: a new platform field, or a view of
// an existing one; the group-by flag is a setting of the platform field.
package com.valmeto.products.semanticlayer.field.impl;

import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.products.semanticlayer.interfaces.SemanticAggregatorField;

public class SemanticAggregatorFieldImpl extends SemanticTransformationFieldImpl implements SemanticAggregatorField {
    public SemanticAggregatorFieldImpl(String name) {
        this(new TransformationField(name, null, 0, 0, false, false));
    }

    public SemanticAggregatorFieldImpl(TransformationField adaptee) {
        super(adaptee);
    }

    public void setGroupBy(boolean groupBy) {
        if (groupBy) {
            getAdaptee().getSettings().put("groupBy", true);
        } else {
            getAdaptee().getSettings().remove("groupBy");
        }
    }
}
