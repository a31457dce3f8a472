/*
 * Turns a data-source transformation into a semantic source transformation that reads through the
 * data source operation stored in its property map. An SQL override, if present, is applied to
 * that operation first. The operation's first owned capability type becomes the type of a single
 * field named IN. A SourceTxHandlerConfig is registered on the mapping's runtime characteristic
 * and then pointed at the instance the mapping returns. Port lookups resolve by name through that
 * field's type.
 */
package com.valmeto.profiling.mapping.semantic;

import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.runtime.RuntimeCharacteristic;
import com.valmeto.metadata.common.txhandlerconfig.source.SourceTxHandlerConfig;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.products.semanticlayer.field.impl.SemanticSourceTxFieldImpl;
import com.valmeto.products.semanticlayer.interfaces.SemanticInstance;
import com.valmeto.products.semanticlayer.interfaces.SemanticMapping;
import com.valmeto.products.semanticlayer.interfaces.SemanticSourceTx;
import com.valmeto.products.semanticlayer.interfaces.SemanticSourceTxField;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformation;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformationField;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticSourceTxImpl;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;

import java.util.List;

/***
 * TransformationHandler for source transformations backed by a data source operation.
 */
public class SourceTxHandler extends TransformationHandler {
    @Override
    SemanticInstance createInstanceHandle(SemanticMapping mapping, Transformation tx) {
        final SemanticSourceTx sourceTx = new SemanticSourceTxImpl(tx.getName());

        // These checks run only when assertions are enabled. Without them, a missing property map
        // fails with a NullPointerException on the next line.
        assert (tx.getType() == Transformation.Type.eDataSource);
        assert (tx.getPropertyMap() != null);

        // connect to seed instance
        DataSourceOperation dso = (DataSourceOperation)tx.getPropertyMap().get("DATA_SOURCE_OPERATION");
        // When an override is present, the operation must be a ReadRelationalDataSourceOperation
        // or the cast throws. The query is changed on that same object before it is attached
        // below.
        String sqlOverride = (String)tx.getPropertyMap().get("SQL_OVERRIDE@@@");
        if (sqlOverride != null) {
            ((ReadRelationalDataSourceOperation) dso).setSqlQuery(sqlOverride);
        }
        sourceTx.setDso(dso);
        
        // A missing DATA_SOURCE_OPERATION entry leaves dso null, and this call fails. Only the
        // first capability type is used.
        final ComplexType dsoType = (ComplexType) dso.getOwnedCapabilityTypes().get(0);
        final SemanticSourceTxField inputField = new SemanticSourceTxFieldImpl("IN", dsoType, 0, 0);
        sourceTx.addField(inputField);
        
        final SourceTxHandlerConfig config = (SourceTxHandlerConfig)SourceTxHandlerConfig.ICLASS.create();
        // The mapping's first characteristic must be a RuntimeCharacteristic; an empty list or any
        // other type there throws.
        final RuntimeCharacteristic rtCharacteristic = (RuntimeCharacteristic)mapping.getCharacteristics().get(0);
        rtCharacteristic.getHandlers().add(config);
        // The instance exists only once addTransformation returns it, so the config, already in
        // the handler list, can be linked to it only after this call.
        final SemanticInstance instance = mapping.addTransformation(sourceTx);
        config.setTxInstance(instance);
        
        return instance;
    }

    @Override
    FieldPair getFieldPair(SemanticTransformation tx, Port port, boolean isSrc) {
        final List<SemanticTransformationField> fields = tx.getAllSemanticFields();
        for (SemanticTransformationField field : fields) {
            
            // This is the same name-based search as in the output handler. The first field whose
            // type holds a feature named like the port wins, and each field type must be a
            // ComplexType.
            StructuralFeature feature = getFeatureInFieldType((ComplexType) field.getType(), port.getName());
            if (feature != null) {
                
                return new FieldPair(field, feature);
            }
        }
        return null;
    }
    
    private StructuralFeature getFeatureInFieldType(ComplexType type, String name) {
        List<StructuralFeature> features = type.getFeatures();
        // The search is depth-first in declaration order, so a match nested in an earlier complex
        // feature beats a direct match later in the list.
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
    
}
