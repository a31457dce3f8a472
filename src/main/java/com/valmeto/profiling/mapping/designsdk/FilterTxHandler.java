/*
 * Creates a filter instance whose condition comes from FILTER_CONDITION@@@ and adds one plain
 * field per port of the single group. It adds a partition point when PARTITION_POINT_ENABLED@@@ is
 * "true", then evaluates the context and returns the handle.
 */
package com.valmeto.profiling.mapping.designsdk;

import com.valmeto.platform.edit.mapping.MappingHandle;
import com.valmeto.platform.edit.mapping.TxInstanceHandle;
import com.valmeto.platform.edit.mapping.instance.filter.FilterTxInstanceEditor;
import com.valmeto.platform.editfw.editdomain.ContextHandle;
import com.valmeto.platform.editfw.editdomain.FailedCommandException;
import com.valmeto.platform.editfw.resource.ResourceHandle;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;

import java.util.List;

/**
 * FilterTxHandler is the handler for filter transformation used in profiling
 */
public class FilterTxHandler extends TransformationHandler {

    @Override
    TxInstanceHandle createInstanceHandle(ContextHandle contextHandle, ResourceHandle fileHandle,
            MappingHandle mappingHandle, Transformation tx) throws FailedCommandException {
        // Create filter condition
        String filterCondition = (String) tx.getPropertyMap().get("FILTER_CONDITION@@@");

        // The assert only runs with assertions enabled; without them a null condition is passed
        // straight to filterCondition. A non-String value fails the cast above.
        assert (filterCondition != null);
        // create the filter transformation in the mapping flow.
        FilterTxInstanceEditor filterEditor =
                Initializer.getServiceRegistry().getService(FilterTxInstanceEditor.class);
        // The condition is set on the instance itself, before any fields exist.
        TxInstanceHandle filterInstanceHandle =
                filterEditor.createTxInstance(contextHandle, mappingHandle, tx.getName() + "_" + System.nanoTime())
                        .filterCondition(filterCondition).queue();
        assert tx.getGroups().size() == 1;
        List<Port> allColumns = tx.getGroups().get(0).getAllPorts();
        // create a field for each column and set its properties.
        for (Port col : allColumns) {
            // Fields carry name, mapped type, precision and scale only; port expressions and flags
            // are not copied.
            filterEditor.createField(contextHandle, filterInstanceHandle, col.getName(),
                    DATATYPE2PLATFORMTYPE.get(col.getDatatype())).precision(col.getPrecision()).scale(col.getScale())
                    .queue();
        }
        // Unlike the expression and generic handlers, no CDO-mapping check applies here.
        if ((tx.getPropertyMap().get("PARTITION_POINT_ENABLED@@@") != null)
                && ("true".equals((String) tx.getPropertyMap().get("PARTITION_POINT_ENABLED@@@")))) {
            Initializer.getMappingEditor()
                    .addDetailedPartitionPoint(contextHandle, mappingHandle, filterInstanceHandle, 1).queue();
        }

        Initializer.getDomainManager().evaluate(contextHandle);
        return filterInstanceHandle;
    }
}
