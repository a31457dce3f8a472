/*
 * Builds a semantic filter transformation and adds it to the semantic mapping for later linking.
 * Its condition comes from the FILTER_CONDITION@@@ property, and its fields mirror the ports of
 * the first group.
 */
package com.valmeto.profiling.mapping.semantic;

import com.valmeto.products.semanticlayer.field.impl.SemanticFilterFieldImpl;
import com.valmeto.products.semanticlayer.interfaces.SemanticFilterField;
import com.valmeto.products.semanticlayer.interfaces.SemanticFilterTx;
import com.valmeto.products.semanticlayer.interfaces.SemanticInstance;
import com.valmeto.products.semanticlayer.interfaces.SemanticMapping;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticFilterTxImpl;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;

import java.util.List;

/**
 * Converts the filter transformation.
 */
public class FilterTxHandler extends TransformationHandler
{

    @Override
    SemanticInstance createInstanceHandle(SemanticMapping mapping, Transformation tx)
    {
        // If the property is absent, the condition is null and is passed to setFilterCondition
        // unchanged; a value that is not a String fails this cast.
        String filterCondition = (String) tx.getPropertyMap().get("FILTER_CONDITION@@@");

        SemanticFilterTx filterTx = new SemanticFilterTxImpl(tx.getName());
        filterTx.setFilterCondition(filterCondition);

        List<Port> allColumns = tx.getGroups().get(0).getAllPorts();
        for (Port col : allColumns)
        {
            // Filter fields carry only name, type, precision and scale; the port's input, output
            // and variable flags are not copied.
            SemanticFilterField field = new SemanticFilterFieldImpl(col.getName());
            field.setPrecision(col.getPrecision());
            field.setScale(col.getScale());
            field.setType(col.getDatatype());
            filterTx.addField(field);
        }
        return mapping.addTransformation(filterTx);
    }

}
