/*
 * Builds an expression instance in the mapping from a profiling Transformation, using only the
 * ports of its first group. Each port becomes an output field with its expression, a variable with
 * its expression, or a plain field. A partition point is added when PARTITION_POINT_ENABLED@@@ is
 * "true" and the parent mapping is not a CDO mapping; the context is then evaluated and the handle
 * returned.
 */
package com.valmeto.profiling.mapping.designsdk;

import com.valmeto.platform.edit.mapping.MappingEditor;
import com.valmeto.platform.edit.mapping.MappingHandle;
import com.valmeto.platform.edit.mapping.TxInstanceHandle;
import com.valmeto.platform.editfw.editdomain.ContextHandle;
import com.valmeto.platform.editfw.editdomain.FailedCommandException;
import com.valmeto.platform.editfw.resource.ResourceHandle;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;

import java.util.List;

/**
 * ExpressionTxHandler is the handler for expression transformation used in
 * profiling
 */
public class ExpressionTxHandler extends TransformationHandler {
    @Override
    TxInstanceHandle createInstanceHandle(ContextHandle contextHandle, ResourceHandle fileHandle,
            MappingHandle mappingHandle, Transformation tx) throws FailedCommandException {

        // create expression.
        TxInstanceHandle exprInstanceHandle =
                Initializer.getExprEditor()
                        .createTxInstance(contextHandle, mappingHandle, tx.getName() + "_" + System.nanoTime()).queue();
        // There is no group-count assert here: extra groups are ignored and an empty group list
        // throws at get(0).
        List<Port> allColumns = tx.getGroups().get(0).getAllPorts();

        // create a field for each column and set its properties.
        for (Port col : allColumns) {
            String portExpression = col.getPortExpression();
            // The output test comes first, so a port that is both output and variable with an
            // expression becomes a field, not a variable.
            if ((col.isOutput() && portExpression != null)) {

                Initializer
                        .getExprEditor()
                        .createField(contextHandle, exprInstanceHandle, col.getName(),
                                DATATYPE2PLATFORMTYPE.get(col.getDatatype())).precision(col.getPrecision())
                        .scale(col.getScale()).expression(portExpression).queue();
            } else if (col.isVariable() && portExpression != null) {
                Initializer
                        .getExprEditor()
                        .createVariable(contextHandle, exprInstanceHandle, col.getName(),
                                DATATYPE2PLATFORMTYPE.get(col.getDatatype())).precision(col.getPrecision())
                        .scale(col.getScale()).expression(portExpression).queue();

            } else {
                // Reached for ports without an expression and for ports with one that are neither
                // output nor variable; in both cases no expression is set.
                Initializer
                        .getExprEditor()
                        .createField(contextHandle, exprInstanceHandle, col.getName(),
                                DATATYPE2PLATFORMTYPE.get(col.getDatatype())).precision(col.getPrecision())
                        .scale(col.getScale()).queue();
            }
        }

        MappingEditor mappingEditor = Initializer.getMappingEditor();
        // Add a partition point when enabled, except in a CDO mapping.
        if (!tx.getParent().isCDOMapping()
                && (tx.getPropertyMap().get("PARTITION_POINT_ENABLED@@@") != null)
                && ("true".equals((String) tx.getPropertyMap().get("PARTITION_POINT_ENABLED@@@")))) {
            mappingEditor.addDetailedPartitionPoint(contextHandle, mappingHandle, exprInstanceHandle, 1).queue();
        }
        // Evaluated once every field, variable and optional partition point has been queued.
        Initializer.getDomainManager().evaluate(contextHandle);
        return exprInstanceHandle;
    }
}
