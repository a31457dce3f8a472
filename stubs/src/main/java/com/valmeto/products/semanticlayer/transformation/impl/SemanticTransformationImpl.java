// Stand-in for the semantic layer's base transformation view: keeps the views of the data interfaces (and
// through them of the fields) of the platform transformation it wraps.
package com.valmeto.products.semanticlayer.transformation.impl;

import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.metadata.common.transformation.TransformationDataInterface;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformation;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformationDataInterface;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformationField;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public abstract class SemanticTransformationImpl implements SemanticTransformation {
    private final AbstractTransformation adaptee;
    private final List<SemanticTransformationDataInterface> dataInterfaces = new ArrayList<SemanticTransformationDataInterface>();

    protected SemanticTransformationImpl(AbstractTransformation adaptee) {
        this.adaptee = adaptee;
    }

    public String getName() {
        return adaptee.getName();
    }

    public AbstractTransformation getAdaptee() {
        return adaptee;
    }

    /** the field views of all interfaces, in order */
    public List<SemanticTransformationField> getAllSemanticFields() {
        List<SemanticTransformationField> fields = new ArrayList<SemanticTransformationField>();
        for (SemanticTransformationDataInterface dataInterface : dataInterfaces) {
            fields.addAll(dataInterface.getAllSemanticFields());
        }
        return fields;
    }

    public SemanticTransformationField getSemanticField(String name) {
        for (SemanticTransformationField field : getAllSemanticFields()) {
            if (field.getName().equals(name)) return field;
        }
        return null;
    }

    public List<SemanticTransformationDataInterface> getAllSemanticTransformationDataInterfaces() {
        return dataInterfaces;
    }

    /** adds the interface view, and its platform interface to the platform transformation */
    protected <I extends SemanticTransformationDataInterfaceImpl> I addDataInterface(I dataInterface) {
        adaptee.getTxInterfaces().add(dataInterface.getAdaptee());
        dataInterfaces.add(dataInterface);
        return dataInterface;
    }

    /** makes a view of each interface the platform transformation already has */
    protected void wrapInterfaces(Function<TransformationDataInterface, SemanticTransformationDataInterfaceImpl> view) {
        for (TransformationDataInterface dataInterface : adaptee.getTxInterfaces()) {
            dataInterfaces.add(view.apply(dataInterface));
        }
    }

    /** adds the field view, and its platform field, to the interface of that index */
    protected void addField(int interfaceIndex, SemanticTransformationField field) {
        dataInterfaces.get(interfaceIndex).getAllSemanticFields().add(field);
    }
}
