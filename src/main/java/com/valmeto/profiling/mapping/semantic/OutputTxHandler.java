/*
 * Turns an output transformation's metadata into a semantic output transformation. It is backed by
 * two new complex types in the mapping's type library: an outer type named after the
 * transformation, and a subtype that holds one feature per column. The two are linked through a
 * single wrapper feature. The outer type is also recorded as the output type on the mapping's
 * operation characteristic, and the transformation's one field is typed with it. Port lookups
 * later resolve by name, descending from that field through the wrapper into the subtype.
 */
package com.valmeto.profiling.mapping.semantic;

import com.valmeto.metadata.common.mapping.Characteristic;
import com.valmeto.metadata.common.mapping.operation.OperationCharacteristic;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.common.typesystem.typelibrary.TypeLibrary;
import com.valmeto.products.semanticlayer.field.impl.SemanticOutputFieldImpl;
import com.valmeto.products.semanticlayer.interfaces.SemanticInstance;
import com.valmeto.products.semanticlayer.interfaces.SemanticMapping;
import com.valmeto.products.semanticlayer.interfaces.SemanticOutputField;
import com.valmeto.products.semanticlayer.interfaces.SemanticOutputTx;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformation;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformationField;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticOutputTxImpl;
import com.valmeto.products.semanticlayer.utils.SemanticUtils;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;

import java.util.List;

/***
 * TransformationHandler for output transformations. All columns of the first group
 * are nested in a single complex field of the output type.
 */
public class OutputTxHandler extends TransformationHandler {
    @Override
    SemanticInstance createInstanceHandle(SemanticMapping mapping, Transformation tx) {
        // create typesystem
        TypeLibrary typeLib = mapping.getDefinedLibraries();
        // The mapping's library is created once and named after the mapping; later calls reuse it,
        // so types from several transformations collect in the same library.
        if (typeLib == null) {
            typeLib = (TypeLibrary)TypeLibrary.ICLASS.create();
            typeLib.setName(mapping.getName());
            mapping.setDefinedLibraries(typeLib);
        }
        
        ComplexType outputType = (ComplexType)ComplexType.ICLASS.create();
        outputType.setName(tx.getName());
        typeLib.getTypes().add(outputType);

        List<StructuralFeature> outputTypeFeatures = outputType.getFeatures();

        ComplexType complexType = (ComplexType)ComplexType.ICLASS.create();
        // For a transformation named Out1 the two types are Out1 and Out1Subtype, and both are
        // added to the library.
        complexType.setName(tx.getName() + "Subtype");
        typeLib.getTypes().add(complexType);
        final StructuralFeature complexFeature = SemanticUtils.createStructuralFeature(FIELD_NAME, complexType, 0, 0);
        // The upper value is set separately after creation. The last two arguments of
        // createStructuralFeature carry precision and scale, as the column loop below shows.
        complexFeature.setUpper(1000000);
        outputTypeFeatures.add(complexFeature);

        List<StructuralFeature> complexTypeFeatures = complexType.getFeatures();

        // Only group 0 is read, and a transformation with no groups throws
        // IndexOutOfBoundsException here. Each port gives a feature with its name, datatype,
        // precision and scale.
        final List<Port> allColumns = tx.getGroups().get(0).getAllPorts();
        for (Port col : allColumns) {
            complexTypeFeatures.add(SemanticUtils.createStructuralFeature(col.getName(), col.getDatatype(), col.getPrecision(), col.getScale()));
        }
        
        // add outputType to Operation Characteristic
        OperationCharacteristic opChar = null;
        final List<Characteristic> chars = mapping.getCharacteristics();
        // The first OperationCharacteristic in the list is reused. When there is none, a new one
        // is appended at the end, which leaves index 0 in place; the source and target handlers
        // read index 0 as the runtime characteristic.
        for (Characteristic characteristic : chars) {
            if (characteristic instanceof OperationCharacteristic) {
                opChar = (OperationCharacteristic) characteristic;
                break;
            }
        }
        if (opChar == null) {
            opChar = (OperationCharacteristic)OperationCharacteristic.ICLASS.create();
            mapping.getCharacteristics().add(opChar);
        }
        // This replaces any output type set by an earlier call on the same mapping.
        opChar.setOutputType(outputType);
        
        // connect to seed instance
        SemanticOutputTx outputTx = new SemanticOutputTxImpl(tx.getName());
        // The field shares the wrapper feature's name but is typed with the outer type, so lookups
        // start one level above the column features.
        SemanticOutputField field = new SemanticOutputFieldImpl(FIELD_NAME);
        field.setType(outputType);
        outputTx.addField(field);

        return mapping.addTransformation(outputTx);
    }

    @Override
    FieldPair getFieldPair(SemanticTransformation tx, Port port, boolean isSrc) {
        final List<SemanticTransformationField> fields = tx.getAllSemanticFields();
        for (SemanticTransformationField field : fields) {
            // Fields are searched by port name, not by group and column index as in the base
            // class, and the first field with a match wins. Each field type must be a ComplexType
            // or the cast throws. For a port named ID, the search goes from OUTPUT_FIELD's type
            // through the wrapper feature into its subtype, where ID is found.
            StructuralFeature feature = getFeatureInFieldType((ComplexType) field.getType(), port.getName());
            if (feature != null) {
                return new FieldPair(field, feature);
            }
        }
        // Null means no field type holds a feature with the port's name.
        return null;
    }

    /***
     * Finds the feature with the given name, descending into nested complex types
     * @param type complex type to search in
     * @param name feature name
     * @return matching feature, or null
     */
    private StructuralFeature getFeatureInFieldType(ComplexType type, String name) {
        List<StructuralFeature> features = type.getFeatures();
        // The search is depth-first in declaration order. With features [A, X], where A's complex
        // type also contains an X, the X inside A is returned. A port named OUTPUT_FIELD matches
        // the wrapper feature itself.
        for (StructuralFeature feature : features) {
            // Non-matching complex-typed features are descended into. A null result from one
            // lets the search go on with the next feature.
            if (feature.getName().equals(name)) {
                return feature;
            } else {
                if (feature.getType() instanceof ComplexType) {
                    StructuralFeature nested = getFeatureInFieldType((ComplexType)feature.getType(), name);
                    if (nested != null) {
                        return nested;
                    }
                }
            }
        }
        return null;
    }
    
    /***
     * Name of the complex field that holds all columns of the output
     */
    private static final String FIELD_NAME = "OUTPUT_FIELD";
    
}
