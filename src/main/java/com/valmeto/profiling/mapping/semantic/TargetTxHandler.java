/*
 * Turns a target transformation into a semantic target transformation that writes through a data
 * source operation. If the property map holds a TARGET_TABLE, a relational write operation is
 * built from that table and its connect info; otherwise the stored DATA_SOURCE_OPERATION is used
 * as is. A field named OUT takes the operation's first capability type. A TargetTxHandlerConfig is
 * registered on the mapping's runtime characteristic and given the write capability's default
 * config, the new instance and a reject file name. Port lookups resolve by name through the OUT
 * field's type.
 */
package com.valmeto.profiling.mapping.semantic;

import com.valmeto.adapters.sdoadapter.relational.RelationalDSOAdapter;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.datasourceoperation.Capability;
import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.datasourceoperation.WriteCapability;
import com.valmeto.metadata.common.runtime.RuntimeCharacteristic;
import com.valmeto.metadata.common.txhandlerconfig.target.TargetTxHandlerConfig;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.relational.datasourceoperation.DatasourceoperationIFactory;
import com.valmeto.metadata.relational.datasourceoperation.LoadTypeEnum;
import com.valmeto.metadata.relational.datasourceoperation.WriteRelationalDataSourceOperation;
import com.valmeto.metadata.seed.odbc.ODBC;
import com.valmeto.products.semanticlayer.field.impl.SemanticTargetTxFieldImpl;
import com.valmeto.products.semanticlayer.interfaces.SemanticInstance;
import com.valmeto.products.semanticlayer.interfaces.SemanticMapping;
import com.valmeto.products.semanticlayer.interfaces.SemanticTargetTx;
import com.valmeto.products.semanticlayer.interfaces.SemanticTargetTxField;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformation;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformationField;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticTargetTxImpl;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;

import java.util.List;

/***
 * TransformationHandler for target transformations. A write operation is built from the
 * target table when one is given, otherwise the given data source operation is used.
 */
public class TargetTxHandler extends TransformationHandler {
    @Override
    SemanticInstance createInstanceHandle(SemanticMapping mapping, Transformation tx) {
        final SemanticTargetTx targetTx = new SemanticTargetTxImpl(tx.getName());
        
        final Table table = (Table)tx.getPropertyMap().get("TARGET_TABLE");
        DataSourceOperation dso = null;
        // The table takes precedence: DATA_SOURCE_OPERATION is read only when TARGET_TABLE is
        // absent.
        if (table != null) {
            final RelationalDSOAdapter dsoAdapter = new RelationalDSOAdapter();
            final WriteRelationalDataSourceOperation targetDSO = 
                DatasourceoperationIFactory.I_INSTANCE.createWriteRelationalDataSourceOperation();
            // The load type is set to Normal before the adapter fills the operation from the table
            // using the ODBC type system. The operation then takes the table's name.
            targetDSO.setLoadType(LoadTypeEnum.Normal);
            dsoAdapter.createWriteRelationalDataSourceOperation(targetDSO, table, ODBC.typesystem);
            targetDSO.setName(table.getName());
            
            final ConnectInfo tgtConnectInfo = (ConnectInfo)tx.getPropertyMap().get("TARGET_CONNECT_INFO");
            // This check runs only when assertions are enabled. The connect info is needed for the
            // runtime config created on the new operation.
            assert(tgtConnectInfo != null);
            dsoAdapter.createRuntimeConfig(tgtConnectInfo, targetDSO);
            dso = targetDSO;
        } else {
            dso = (DataSourceOperation)tx.getPropertyMap().get("DATA_SOURCE_OPERATION");
        }
        
        targetTx.setDso(dso);
        
        // If neither property is present, dso is null and this call throws.
        final ComplexType dsoType = (ComplexType) dso.getOwnedCapabilityTypes().get(0);
        final SemanticTargetTxField outputField = new SemanticTargetTxFieldImpl("OUT", dsoType, 0, 0);
        targetTx.addField(outputField);
        
        // As in the source handler, the first characteristic must be a RuntimeCharacteristic.
        final RuntimeCharacteristic rtCharacteristic = (RuntimeCharacteristic)mapping.getCharacteristics().get(0);
        final TargetTxHandlerConfig config = (TargetTxHandlerConfig)TargetTxHandlerConfig.ICLASS.create();

        // The loop does not stop at a match, so with several write capabilities the last one's
        // default config is kept. With none, the config's runtime config stays unset.
        for (Capability capability : dso.getOperations()) {
            if (capability instanceof WriteCapability) {
                config.setDsoRuntimeConfig(capability.getDefaultConfig());
            }
        }
        
        rtCharacteristic.getHandlers().add(config);
        // The config is already in the handler list before the instance exists, and it is linked
        // once addTransformation returns the instance.
        final SemanticInstance instance = mapping.addTransformation(targetTx);
        config.setTxInstance(instance);
        // A transformation named Orders gets the reject file Orders.bad.
        config.setRejectFile(tx.getName()+".bad");
        
        return instance;
    }

    @Override
    FieldPair getFieldPair(SemanticTransformation tx, Port port, boolean isSrc) {
        // This is the same name-based lookup as in the other handlers. The first field with a
        // matching feature wins, and each field type must be a ComplexType.
        final List<SemanticTransformationField> fields = tx.getAllSemanticFields();
        for (SemanticTransformationField field : fields) {
            StructuralFeature feature = getFeatureInFieldType((ComplexType) field.getType(), port.getName());
            if (feature != null) {
                return new FieldPair(field, feature);
            }
        }
        return null;
    }
    
    private StructuralFeature getFeatureInFieldType(ComplexType type, String name) {
        // The search is depth-first in declaration order, so a nested match in an earlier complex
        // feature is returned before a later direct match. It returns null when nothing matches.
        List<StructuralFeature> features = type.getFeatures();
        for (StructuralFeature feature : features) {
            if (feature.getName().equals(name)) {
                // Non-matching complex-typed features are descended into. A match found inside
                // one ends the search.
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
