// Stand-in for the semantic layer's view of a data interface of a platform transformation: the views of its
// fields, kept in step with the platform interface's fields.
package com.valmeto.products.semanticlayer.transformation.impl;

import com.valmeto.metadata.common.transformation.TransformationDataInterface;
import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformationDataInterface;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformationField;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class SemanticTransformationDataInterfaceImpl implements SemanticTransformationDataInterface {
    private final TransformationDataInterface adaptee;
    private final List<SemanticTransformationField> views = new ArrayList<SemanticTransformationField>();
    private final List<SemanticTransformationField> fields = new AbstractList<SemanticTransformationField>() {
        public SemanticTransformationField get(int index) {
            return views.get(index);
        }

        public int size() {
            return views.size();
        }

        public void add(int index, SemanticTransformationField field) {
            adaptee.getTxFields().add(index, field.getAdaptee());
            views.add(index, field);
        }
    };

    /** a view of a new platform interface */
    public SemanticTransformationDataInterfaceImpl(String name, boolean input, boolean output) {
        this.adaptee = new TransformationDataInterface(name, input, output);
    }

    /** a view of an existing platform interface, with a view of each of its fields */
    public SemanticTransformationDataInterfaceImpl(TransformationDataInterface adaptee, Function<TransformationField, SemanticTransformationField> view) {
        this.adaptee = adaptee;
        for (TransformationField field : adaptee.getTxFields()) {
            views.add(view.apply(field));
        }
    }

    public TransformationDataInterface getAdaptee() {
        return adaptee;
    }

    public List<SemanticTransformationField> getAllSemanticFields() {
        return fields;
    }

    public SemanticTransformationField getSemanticField(String name) {
        for (SemanticTransformationField field : views) {
            if (field.getName().equals(name)) return field;
        }
        return null;
    }
}
