/*
 * Builds a semantic expression transformation and adds it to the semantic mapping. Every port of
 * the transformation's first group becomes an expression field carrying its type, precision, scale
 * and input/output direction. MappingConverter later links ports to the instance returned here.
 */
package com.valmeto.profiling.mapping.semantic;

import com.valmeto.products.semanticlayer.field.impl.SemanticExpressionFieldImpl;
import com.valmeto.products.semanticlayer.interfaces.SemanticExpressionField;
import com.valmeto.products.semanticlayer.interfaces.SemanticInstance;
import com.valmeto.products.semanticlayer.interfaces.SemanticMapping;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticExpressionTxImpl;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;

import java.util.List;

/**
 * Converts the expression transformation.
 */
public class ExpressionTxHandler extends TransformationHandler
{

    @Override
    public SemanticInstance createInstanceHandle(SemanticMapping mapping, Transformation tx)
    {
        SemanticExpressionTxImpl impl = new SemanticExpressionTxImpl(tx.getName());
        List<Port> allColumns = tx.getGroups().get(0).getAllPorts();
        for (Port col : allColumns)
        {
            String expr = col.getPortExpression();
            SemanticExpressionField field = new SemanticExpressionFieldImpl(col.getName(), col.getDatatype(),
                    col.getPrecision(), col.getScale(),
                    col.isInput(), col.isOutput());
            // The variable flag is only ever switched on here, so non-variable ports keep whatever
            // default the field already has.
            if (col.isVariable())
            {
                field.setVariable(true);
            }
            // Ports without an expression keep the field's default expression.
            if (expr != null)
            {
                field.setExpression(expr);
            }
            impl.addField(field);
        }
        return mapping.addTransformation(impl);
    }

}
