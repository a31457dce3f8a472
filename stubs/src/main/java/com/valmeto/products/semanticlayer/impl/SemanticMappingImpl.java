// Stand-in for the semantic layer's mapping: a new platform mapping, or a view of an existing one, whose
// instances it keeps as semantic instances.
package com.valmeto.products.semanticlayer.impl;

import com.valmeto.metadata.common.mapping.Characteristic;
import com.valmeto.metadata.common.mapping.Instance;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.runtime.RuntimeCharacteristic;
import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.common.transformation.TransformationOfKind;
import com.valmeto.metadata.common.transformation.expression.ExpressionTx;
import com.valmeto.metadata.common.types.Type;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.common.typesystem.typelibrary.TypeLibrary;
import com.valmeto.products.semanticlayer.interfaces.SemanticInstance;
import com.valmeto.products.semanticlayer.interfaces.SemanticMapping;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformation;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformationField;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticAggregatorTxImpl;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticExpressionTxImpl;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticFilterTxImpl;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticGenericTxImpl;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticJoinerTxImpl;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticMappletTxImpl;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticOutputTxImpl;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticSourceTxImpl;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticTargetTxImpl;

import java.util.ArrayList;
import java.util.List;

public class SemanticMappingImpl implements SemanticMapping {
    private final Mapping mapping;
    private final List<SemanticInstance> instances = new ArrayList<SemanticInstance>();

    public SemanticMappingImpl(String name) {
        this.mapping = new Mapping(name);
    }

    /** a view of an existing mapping: each instance gets the view of its transformation */
    public SemanticMappingImpl(Mapping mapping) {
        this.mapping = mapping;
        for (Instance instance : mapping.getInstances()) {
            instances.add(new SemanticInstanceImpl(instance, wrap(instance.getTransformation())));
        }
    }

    private static SemanticTransformation wrap(AbstractTransformation tx) {
        if (tx instanceof ExpressionTx) return new SemanticExpressionTxImpl((ExpressionTx) tx);
        if (!(tx instanceof TransformationOfKind)) return null;
        TransformationOfKind kindTx = (TransformationOfKind) tx;
        switch (kindTx.getKind()) {
            case "Source": return new SemanticSourceTxImpl(kindTx);
            case "Target": return new SemanticTargetTxImpl(kindTx);
            case "Filter": return new SemanticFilterTxImpl(kindTx);
            case "Aggregator": return new SemanticAggregatorTxImpl(kindTx);
            case "Joiner": return new SemanticJoinerTxImpl(kindTx);
            case "Generic": return new SemanticGenericTxImpl(kindTx);
            case "Mapplet": return new SemanticMappletTxImpl(kindTx);
            case "Output": return new SemanticOutputTxImpl(kindTx);
            default: return null;
        }
    }

    public String getName() {
        return mapping.getName();
    }

    public Object getAdaptee() {
        return mapping;
    }

    public List<SemanticInstance> getAllSemanticInstances() {
        return instances;
    }

    public SemanticInstance addTransformation(SemanticTransformation transformation) {
        SemanticInstance instance = new SemanticInstanceImpl(mapping.addInstance(transformation.getAdaptee()), transformation);
        instances.add(instance);
        return instance;
    }

    public List<Characteristic> getCharacteristics() {
        return mapping.getCharacteristics();
    }

    public RuntimeCharacteristic getRuntimeCharacteristic(boolean create) {
        for (Characteristic characteristic : mapping.getCharacteristics()) {
            if (characteristic instanceof RuntimeCharacteristic) return (RuntimeCharacteristic) characteristic;
        }
        if (!create) return null;
        RuntimeCharacteristic characteristic = (RuntimeCharacteristic) RuntimeCharacteristic.ICLASS.create();
        mapping.getCharacteristics().add(characteristic);
        return characteristic;
    }

    public TypeLibrary getDefinedLibraries() {
        return mapping.getDefinedLibraries();
    }

    public void setDefinedLibraries(TypeLibrary typeLibrary) {
        mapping.setDefinedLibraries(typeLibrary);
    }

    /** records the link on the platform mapping; every caller passes option false, to which the stand-in gives no meaning */
    public void createAndLinkPorts(SemanticInstance fromInstance, SemanticTransformationField fromField, StructuralFeature fromFeature,
                                   SemanticInstance toInstance, SemanticTransformationField toField, StructuralFeature toFeature,
                                   boolean option) {
        mapping.addLink(((SemanticInstanceImpl) fromInstance).getInstance(), fromFeature != null ? fromFeature.getName() : fromField.getName(),
                ((SemanticInstanceImpl) toInstance).getInstance(), toFeature != null ? toFeature.getName() : toField.getName());
    }

    /** every caller passes option false, to which the stand-in gives no meaning */
    public void linkTxByColIdx(SemanticInstance fromInstance, int fromIndex, SemanticInstance toInstance, int toIndex, boolean option) {
        List<String> from = columns(fromInstance);
        List<String> to = columns(toInstance);
        for (int i = 0; fromIndex + i < from.size() && toIndex + i < to.size(); i++) {
            mapping.addLink(((SemanticInstanceImpl) fromInstance).getInstance(), from.get(fromIndex + i),
                    ((SemanticInstanceImpl) toInstance).getInstance(), to.get(toIndex + i));
        }
    }

    public void linkTxByColIdx(SemanticInstance fromInstance, int fromIndex, SemanticInstance toInstance, int toIndex) {
        linkTxByColIdx(fromInstance, fromIndex, toInstance, toIndex, false);
    }

    private static List<String> columns(SemanticInstance instance) {
        List<String> columns = new ArrayList<String>();
        for (TransformationField field : instance.getTransformation().getAllFields()) {
            addColumns(field.getName(), field.getType(), columns);
        }
        return columns;
    }

    private static void addColumns(String name, Type type, List<String> columns) {
        if (!(type instanceof ComplexType)) {
            columns.add(name);
            return;
        }
        for (StructuralFeature feature : ((ComplexType) type).getFeatures()) {
            addColumns(feature.getName(), feature.getType(), columns);
        }
    }
}
