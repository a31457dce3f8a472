/*
 * Builds a semantic aggregator transformation from a profiling transformation and registers it
 * with the semantic mapping. Each port of the first group is copied into an aggregator field along
 * with its type, precision, scale, direction, variable and group-by flags. MappingConverter calls
 * this once for each aggregator, before any linking, and later links attach to the instance
 * returned here.
 */
package com.valmeto.profiling.mapping.semantic;

import com.valmeto.products.semanticlayer.field.impl.SemanticAggregatorFieldImpl;
import com.valmeto.products.semanticlayer.interfaces.SemanticAggregatorField;
import com.valmeto.products.semanticlayer.interfaces.SemanticAggregatorTx;
import com.valmeto.products.semanticlayer.interfaces.SemanticInstance;
import com.valmeto.products.semanticlayer.interfaces.SemanticMapping;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticAggregatorTxImpl;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;

import java.util.List;

/**
 * Converts the aggregator transformation.
 */
public class AggregateTxHandler extends TransformationHandler
{

    @Override
    @SuppressWarnings("deprecation")
    SemanticInstance createInstanceHandle(SemanticMapping mapping, Transformation tx)
    {
        SemanticAggregatorTx aggTx = new SemanticAggregatorTxImpl(tx.getName());
        // The cache directory is stored as the literal text $PMCacheDir; nothing here substitutes
        // a path for it.
        aggTx.setCacheDir("$PMCacheDir");

        // Only the first group is read, so every aggregator port must sit in that one group; an
        // empty group list makes this call throw.
        List<Port> allColumns = tx.getGroups().get(0).getAllPorts();
        for (Port col : allColumns)
        {
            String expr = col.getPortExpression();
            boolean isGroupBy = col.isGroupBy();

            SemanticAggregatorField field = new SemanticAggregatorFieldImpl(col.getName());
            field.setPrecision(col.getPrecision());
            field.setScale(col.getScale());
            field.setType(col.getDatatype());
            field.setVariable(col.isVariable());
            field.setInput(col.isInput());
            field.setOutput(col.isOutput());

            // A null port expression leaves the field's expression unset instead of passing null
            // through.
            if (expr != null)
            {
                field.setExpression(expr);
            }
            field.setGroupBy(isGroupBy);
            aggTx.addField(field);
        }
        return mapping.addTransformation(aggTx);
    }

}
