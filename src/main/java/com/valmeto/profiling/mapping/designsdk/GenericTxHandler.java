/*
 * Creates an active generic instance backed by a C implementation whose module and function names
 * come from MODULE_NAME@@@ and FUNCTION_NAME@@@. Every group of the Transformation becomes a group
 * on the instance, flagged as input only for eInputGroup, with one field per port. The instance is
 * then set to input-based output order and ScopeKind.all, and each remaining property is copied
 * onto it. A partition point is added when enabled outside a CDO mapping, and the context is
 * evaluated last.
 */
package com.valmeto.profiling.mapping.designsdk;

import com.valmeto.platform.edit.mapping.MappingHandle;
import com.valmeto.platform.edit.mapping.TxInstanceHandle;
import com.valmeto.platform.edit.mapping.instance.generic.GenericTxInstanceEditor;
import com.valmeto.platform.edit.mapping.instance.generic.ModifyGenericTxInstanceBuilder;
import com.valmeto.platform.edit.transformation.ScopeKind;
import com.valmeto.platform.editfw.editdomain.ContextHandle;
import com.valmeto.platform.editfw.editdomain.FailedCommandException;
import com.valmeto.platform.editfw.resource.ResourceHandle;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;

import java.util.Iterator;
import java.util.List;

/**
 * GenericTxHandler is the handler for any generic transformation like UDT ,used in
 * profiling
 */
public class GenericTxHandler extends TransformationHandler {
    @Override
    TxInstanceHandle createInstanceHandle(ContextHandle contextHandle, ResourceHandle fileHandle,
            MappingHandle mappingHandle, Transformation tx) throws FailedCommandException {

        GenericTxInstanceEditor genericTxEditor =
                Initializer.getServiceRegistry().getService(GenericTxInstanceEditor.class);
        TxInstanceHandle genericInstanceHandle =
                genericTxEditor
                        .createTxInstance(contextHandle, mappingHandle, tx.getName() + "_" + System.nanoTime())
                        .active()
                        .cImplementation((String) tx.getPropertyMap().get("MODULE_NAME@@@"),
                                (String) tx.getPropertyMap().get("FUNCTION_NAME@@@"), null).queue();
        // Remove them so they are not set as properties below
        tx.getPropertyMap().remove("MODULE_NAME@@@");
        // This changes the caller's Transformation: a second call with the same object would read
        // null for both names.
        tx.getPropertyMap().remove("FUNCTION_NAME@@@");
        // Create group
        for (Group group : tx.getGroups()) {
            // All groups are processed, and fields are created under the group name just passed to
            // createGroup, so the group must be created before its fields.
            List<Port> allColumns = group.getAllPorts();

            // Create generic group
            genericTxEditor.createGroup(contextHandle, genericInstanceHandle, group.getName(),
                    group.getGroupType() == Group.GroupType.eInputGroup);
            // save column name and type
            for (Port col : allColumns) {
                genericTxEditor.createField(contextHandle, genericInstanceHandle, group.getName(), col.getName(),
                        DATATYPE2PLATFORMTYPE.get(col.getDatatype())).precision(col.getPrecision())
                        .scale(col.getScale()).queue();
            }
        }
        ModifyGenericTxInstanceBuilder genericTxBuilder =
                genericTxEditor.modifyTxInstance(contextHandle, genericInstanceHandle);
        genericTxBuilder.inputBasedOutputOrder().queue();
        genericTxBuilder.scope(ScopeKind.all).queue();
        // Values must be Strings or the cast below fails; any other key, such as SORTED_INPUT@@@,
        // is copied as a property too.
        Iterator<String> itr = tx.getPropertyMap().keySet().iterator();
        // Setting other properties to Generic/UDT
        while (itr.hasNext()) {
            String key = itr.next();
            // Skipped here because it becomes a partition point below rather than a property.
            if ("PARTITION_POINT_ENABLED@@@".equals(key)) {
                continue; // will set partition separately.
            }
            genericTxBuilder.setProperty(key, (String) tx.getPropertyMap().get(key));
        }
        genericTxBuilder.queue();
        // Only the exact String "true" outside a CDO mapping adds the point, as in the expression
        // handler.
        if (!tx.getParent().isCDOMapping()
                && (tx.getPropertyMap().get("PARTITION_POINT_ENABLED@@@") != null)
                && ("true".equals((String) tx.getPropertyMap().get("PARTITION_POINT_ENABLED@@@")))) {
            Initializer.getMappingEditor()
                    .addDetailedPartitionPoint(contextHandle, mappingHandle, genericInstanceHandle, 1).queue();
        }
        Initializer.getDomainManager().evaluate(contextHandle);
        return genericInstanceHandle;
    }
}
