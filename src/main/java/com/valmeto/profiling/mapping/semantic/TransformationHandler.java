package com.valmeto.profiling.mapping.semantic;

import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.products.semanticlayer.interfaces.SemanticInstance;
import com.valmeto.products.semanticlayer.interfaces.SemanticMapping;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformation;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformationDataInterface;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformationField;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;

public abstract class TransformationHandler {
    /***
     * createInstanceHandle converts Transformation metadata into a SemanticInstance.
     * Also creates Characteristic and Handlers in Mapping to do the runtime connection
     * @param mapping Mapping to contain all semantic entities
     * @param tx Transformation metadata to convert
     * @return SemanticInstance instance
     */
    abstract SemanticInstance createInstanceHandle(SemanticMapping mapping, Transformation tx);
    
    /***
     * Returns the field at the same group and column index as the port.
     * @param tx SemanticTransformation to search in
     * @param port Port to get field for
     * @param isSrc true if the port is a source, false if it is a target
     * @return pair of SemanticTransformationField and StructuralFeature
     */
    FieldPair getFieldPair(SemanticTransformation tx, Port port, boolean isSrc) {
        // Maps by position: the second port of the third group gives field 1 of data interface 2.
        // Assumes data interfaces and their fields follow group and port order.
        final Group grp = port.getParent();
        final int groupIndex = grp.getParent().getGroups().indexOf(grp);
        final int colIndex = port.getParent().getAllPorts().indexOf(port);
        // The feature is always null here. Only subclasses that search by name fill it in.
        return new FieldPair((SemanticTransformationField)((SemanticTransformationDataInterface)tx.getAllSemanticTransformationDataInterfaces().
                get(groupIndex)).getAllSemanticFields().get(colIndex), null);
    }

    /**
     * Immutable pair of a semantic field and the feature inside its type that matches a port. The
     * feature may be null.
     */
    protected static class FieldPair {
        private final SemanticTransformationField field;
        private final StructuralFeature feature;
        public FieldPair(SemanticTransformationField field, StructuralFeature feature) {
            this.field = field;
            this.feature = feature;
        }
        
        public SemanticTransformationField getField() {
            return field;
        }

        public StructuralFeature getFeature() {
            return feature;
        }
    }
        
}
