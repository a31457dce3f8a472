/*
 * Builds a generic transformation instance in the edit mapping from a Transformation's metadata.
 * It creates the instance from a C implementation named by two reserved properties, adds one group
 * per metadata group with its typed fields, and then copies the remaining properties onto the
 * instance. The property map is changed in place. A partition point may be added before the edit
 * context is evaluated.
 */
package com.valmeto.profiling.mapping.designsdk;

import com.valmeto.platform.edit.mapping.MappingHandle;
import com.valmeto.platform.edit.mapping.TxInstanceHandle;
import com.valmeto.platform.edit.mapping.instance.generic.GenericTxInstanceEditor;
import com.valmeto.platform.edit.mapping.instance.generic.ModifyGenericTxInstanceBuilder;
import com.valmeto.platform.editfw.editdomain.ContextHandle;
import com.valmeto.platform.editfw.editdomain.FailedCommandException;
import com.valmeto.platform.editfw.resource.ResourceHandle;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;

import java.util.Iterator;
import java.util.List;

public class UnionTxHandler extends TransformationHandler{

	@Override
	TxInstanceHandle createInstanceHandle(ContextHandle contextHandle,
			ResourceHandle fileHandle, MappingHandle mappingHandle,
			Transformation tx) throws FailedCommandException {
		GenericTxInstanceEditor genericTxEditor = (GenericTxInstanceEditor) Initializer.getServiceRegistry().getService(GenericTxInstanceEditor.class);
		// The nanoTime suffix gives each created instance a distinct name even when the same
		// transformation is built twice, for example "U1_123456789".
		TxInstanceHandle genericInstanceHandle = genericTxEditor
				.createTxInstance(contextHandle, mappingHandle, tx.getName()+"_"+System.nanoTime())
				.active().cImplementation((String) tx.getPropertyMap().get("MODULE_NAME@@@"), (String) tx.getPropertyMap().get("FUNCTION_NAME@@@"), null).queue();
		
		// These entries are removed so that the property copy loop below does not set them again
		// as ordinary instance properties.
		tx.getPropertyMap().remove("MODULE_NAME@@@");
		tx.getPropertyMap().remove("FUNCTION_NAME@@@");
		
        for (Group group : tx.getGroups()) {
            List<Port> allColumns = group.getAllPorts();
            // The boolean is true only for input groups, so every other group type is created as a
            // non-input group.
            genericTxEditor
                .createGroup(contextHandle, genericInstanceHandle, group.getName(),
                             group.getGroupType() == Group.GroupType.eInputGroup);
            for (Port col : allColumns) {
                // The field datatype is looked up in the shared table. Precision and scale are
                // copied unchanged from the port.
                genericTxEditor
                    .createField(contextHandle, genericInstanceHandle, group.getName(),
                                 col.getName(),
                                 DATATYPE2PLATFORMTYPE.get(col.getDatatype()))
                    .precision(col.getPrecision()).scale(col.getScale()).queue();
            }
        }
        ModifyGenericTxInstanceBuilder genericTxBuilder =
            genericTxEditor.modifyTxInstance(contextHandle, genericInstanceHandle);
        genericTxBuilder.inputBasedOutputOrder().queue();
        
        Iterator<String> itr = tx.getPropertyMap().keySet().iterator();
        while(itr.hasNext()){
        	String key = itr.next();
        	// The partition flag is skipped here because it is handled on its own below rather
        	// than stored as a property.
        	if("PARTITION_POINT_ENABLED@@@".equals(key))
        		continue;
			genericTxBuilder.setProperty(key, (String) tx.getPropertyMap().get(key)).queue();
        }
        
        // Only the exact string "true" adds the partition point. A missing entry or any other
        // value adds nothing.
        if(tx.getPropertyMap().get("PARTITION_POINT_ENABLED@@@")!=null && "true".equals((String) tx.getPropertyMap().get("PARTITION_POINT_ENABLED@@@"))){
        	Initializer.getMappingEditor().addDetailedPartitionPoint(contextHandle, mappingHandle, genericInstanceHandle, 1).queue();
        }
        // This is called once, after all the edits above have been queued.
        Initializer.getDomainManager().evaluate(contextHandle);
		return genericInstanceHandle;

	}
	
}
