/*
 * Turns a profiling Transformation with one group into an aggregator instance in the given
 * mapping. SORTED_INPUT@@@ picks sorted or unsorted mode, each port of the first group becomes a
 * field with precision, scale and group-by flag, and any port expressions are then set on those
 * fields. When PARTITION_POINT_ENABLED@@@ is "true" it also adds a partition configuration and a
 * partition point on the new instance, then evaluates the context and returns the handle.
 */
package com.valmeto.profiling.mapping.designsdk;

import com.valmeto.platform.edit.mapping.MappingEditor;
import com.valmeto.platform.edit.mapping.MappingHandle;
import com.valmeto.platform.edit.mapping.TxInstanceHandle;
import com.valmeto.platform.edit.mapping.instance.aggregator.AggregatorTxInstanceEditor;
import com.valmeto.platform.edit.mapping.instance.aggregator.ModifyAggregatorTxInstanceFieldBuilder;
import com.valmeto.platform.editfw.editdomain.ContextHandle;
import com.valmeto.platform.editfw.editdomain.FailedCommandException;
import com.valmeto.platform.editfw.resource.ResourceHandle;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;

import java.util.List;

/**
 * AggregatorTxHandler is the handler for aggregator transformation used in
 * profiling
 */
public class AggregatorTxHandler extends TransformationHandler {
    /**
     * Every edit is queued against contextHandle; fileHandle is not read here.
     */
    @Override
    TxInstanceHandle createInstanceHandle(ContextHandle contextHandle, ResourceHandle fileHandle,
            MappingHandle mappingHandle, Transformation tx) throws FailedCommandException {
        // Only checked when assertions are enabled; otherwise groups after the first are ignored,
        // and an empty group list fails at get(0) below.
        assert tx.getGroups().size() == 1;
        // create aggregator.
        AggregatorTxInstanceEditor aggEditor =
                Initializer.getServiceRegistry().getService(AggregatorTxInstanceEditor.class);
        TxInstanceHandle aggInstanceHandle = null;
        // Sorted mode needs the exact String "true"; a missing value, other text or other case
        // gives an unsorted aggregator, and a non-String value fails the cast. The nanoTime
        // suffix, e.g. "agg_48213399", keeps repeated instances of one transformation from sharing
        // a name.
        if ((tx.getPropertyMap().get("SORTED_INPUT@@@") != null)
                && ("true".equals((String) tx.getPropertyMap().get("SORTED_INPUT@@@")))) {
            // If input is pre-sorted , create a sorted input Agg

            aggInstanceHandle =
                    aggEditor.createTxInstance(contextHandle, mappingHandle,
                            tx.getName() + "_" + System.nanoTime()).sorted().queue();
        } else {
            aggInstanceHandle =
                    aggEditor.createTxInstance(contextHandle, mappingHandle,
                            tx.getName() + "_" + System.nanoTime()).queue();
        }

        List<Port> allColumns = tx.getGroups().get(0).getAllPorts();
        // save column name and type
        for (Port col : allColumns) {
            // Group-by ports become grouping keys; all other ports are plain fields.
            if (col.isGroupBy()) {
                aggEditor.createField(contextHandle, aggInstanceHandle, col.getName(),
                        DATATYPE2PLATFORMTYPE.get(col.getDatatype())).precision(col.getPrecision())
                        .scale(col.getScale()).groupBy().queue();
            } else {
                aggEditor.createField(contextHandle, aggInstanceHandle, col.getName(),
                        DATATYPE2PLATFORMTYPE.get(col.getDatatype())).precision(col.getPrecision())
                        .scale(col.getScale()).queue();
            }
            // The field must already exist, so the expression is applied through modifyField after
            // createField above.
            if (col.getPortExpression() != null) {
                ModifyAggregatorTxInstanceFieldBuilder fieldBuilder =
                        aggEditor.modifyField(contextHandle, aggInstanceHandle, col.getName());
                fieldBuilder.expression(col.getPortExpression()).queue();
                // Ports with an expression that are not group by
                // are explicitly unmarked as group by
                if (!col.isGroupBy()) {
                    fieldBuilder.groupBy(false).queue();
                }
            }
        }
        MappingEditor mappingEditor = Initializer.getMappingEditor();
        // Add Partition Point at the end of the aggregator
        if ((tx.getPropertyMap().get("PARTITION_POINT_ENABLED@@@") != null)
                && ("true".equals((String) tx.getPropertyMap().get("PARTITION_POINT_ENABLED@@@")))) {
            // Partition 1 gets the literal "$PMCacheDir" as its cache directory, and the partition
            // point added next uses the same partition number 1.
            aggEditor.createDetailedPartitionConfig(contextHandle, mappingHandle, aggInstanceHandle)
                    .setCacheDirForPartition(1, "$PMCacheDir").queue();
            mappingEditor.addDetailedPartitionPoint(contextHandle, mappingHandle, aggInstanceHandle, 1).queue();
        }
        // Runs only after every field, expression and partition command for this instance has been
        // queued.
        Initializer.getDomainManager().evaluate(contextHandle);
        return aggInstanceHandle;
    }
}
