/*
 * Builds a semantic generic transformation with one interface per group and registers it with the
 * mapping. It then copies the remaining transformation properties onto it. Finally it adds a
 * handler config to the mapping's first characteristic, naming the C function and module to run.
 * The function and module names are read and removed from the property map before the copy, so
 * they appear only in the config. The config points at the instance returned by addTransformation,
 * so it has to be built after that call.
 */
package com.valmeto.profiling.mapping.semantic;

import com.valmeto.metadata.common.runtime.RuntimeCharacteristic;
import com.valmeto.metadata.common.transformation.LanguageKind;
import com.valmeto.metadata.common.transformation.OrderingKind;
import com.valmeto.metadata.common.txhandlerconfig.generic.GenericTxHandlerConfig;
import com.valmeto.products.semanticlayer.field.impl.SemanticGenericFieldImpl;
import com.valmeto.products.semanticlayer.interfaces.SemanticGenericField;
import com.valmeto.products.semanticlayer.interfaces.SemanticGenericInterface;
import com.valmeto.products.semanticlayer.interfaces.SemanticGenericTx;
import com.valmeto.products.semanticlayer.interfaces.SemanticInstance;
import com.valmeto.products.semanticlayer.interfaces.SemanticMapping;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticGenericTxImpl;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;

import java.util.Iterator;
import java.util.List;

/**
 * Converts the generic (custom) transformation.
 */
public class GenericTxHandler extends TransformationHandler
{

    @Override
    SemanticInstance createInstanceHandle(SemanticMapping mapping, Transformation tx)
    {
        SemanticGenericTx genericTx = new SemanticGenericTxImpl(tx.getName(), true);
        mapping.getRuntimeCharacteristic(true);

        SemanticInstance instance = null;
        String functionName = (String) tx.getPropertyMap().get("FUNCTION_NAME@@@");
        String moduleName = (String) tx.getPropertyMap().get("MODULE_NAME@@@");

        // These removals change the source transformation's own property map, so converting the
        // same transformation a second time would find no function or module name.
        tx.getPropertyMap().remove("MODULE_NAME@@@");
        tx.getPropertyMap().remove("FUNCTION_NAME@@@");

        for (Group group : tx.getGroups())
        {
            List<Port> allColumns = group.getAllPorts();

            // A group that is neither an input group nor an output group gets an interface with
            // both flags false.
            boolean isInput = (group.getGroupType() == Group.GroupType.eInputGroup);
            boolean isOutput = (group.getGroupType() == Group.GroupType.eOutputGroup);

            SemanticGenericInterface genericInterface = genericTx.addGenericInterface(group.getName(), isInput, isOutput);

            for (Port col : allColumns)
            {
                // Each field takes its direction from its group's type, not from the port's own
                // input or output flags.
                SemanticGenericField genericField = new SemanticGenericFieldImpl(col.getName(),
                        col.getDatatype(), col.getPrecision(), col.getScale(), isInput, isOutput);
                genericInterface.addField(genericField);
            }
        }

        instance = mapping.addTransformation(genericTx);
        Iterator<String> itr = tx.getPropertyMap().keySet().iterator();
        while (itr.hasNext())
        {
            String key = itr.next();

            // The partition-point key is not copied as a transformation property; every other
            // remaining key is copied, cast to String.
            if ("PARTITION_POINT_ENABLED@@@".equals(key))
            {
                continue;
            }

            genericTx.setTransformationProperty(key, (String) tx.getPropertyMap().get(key));
        }

        // MappingConverter.convert adds a RuntimeCharacteristic as the mapping's first
        // characteristic before any handler runs, and the cast that follows relies on that order.
        GenericTxHandlerConfig config = (GenericTxHandlerConfig) GenericTxHandlerConfig.ICLASS.create();
        config.setTxInstance(instance);
        config.setFunctionName(functionName);
        config.setLanguage(LanguageKind.c);
        config.setModuleName(moduleName);
        config.setOutputOrdering(OrderingKind.inputDependent);

        ((RuntimeCharacteristic) mapping.getCharacteristics().get(0)).getHandlers().add(config);
        return instance;
    }

}
