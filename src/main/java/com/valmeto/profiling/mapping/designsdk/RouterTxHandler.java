/*
 * Builds a router instance from a model transformation: output groups with route conditions first,
 * then one field per port, then an optional partition point. Conditions come from a
 * name-to-condition map stored under "ROUTER_CONDITION@@@" in the property map.
 */
package com.valmeto.profiling.mapping.designsdk;

import com.valmeto.platform.edit.mapping.MappingHandle;
import com.valmeto.platform.edit.mapping.TxInstanceHandle;
import com.valmeto.platform.edit.mapping.instance.router.RouterTxInstanceEditor;
import com.valmeto.platform.editfw.editdomain.ContextHandle;
import com.valmeto.platform.editfw.editdomain.FailedCommandException;
import com.valmeto.platform.editfw.resource.ResourceHandle;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;

import java.util.HashMap;

public class RouterTxHandler extends TransformationHandler {

	@SuppressWarnings("unchecked")
	@Override
	TxInstanceHandle createInstanceHandle(ContextHandle contextHandle, ResourceHandle fileHandle,
			MappingHandle mappingHandle, Transformation tx) throws FailedCommandException{
		
		// create a router transformation instance in the mapping
		RouterTxInstanceEditor routerEditor = Initializer.getRouterTxEditor();
		// Named with a fixed prefix plus nanoTime, unlike the other handlers, which use the
		// transformation's own name.
		TxInstanceHandle routerTxInstanceHandle = routerEditor.createTxInstance(contextHandle, mappingHandle,
				"t_DP_ROUTER_" + System.nanoTime()).
				queue();
		
		//Create the ROUTE Groups with their conditions
		HashMap<String, String > groupConditions = (HashMap<String, String>) tx.getPropertyMap().get("ROUTER_CONDITION@@@");
		
		for(Group routerGroup:tx.getGroups()){
			// Unnamed groups and groups that are not output groups are skipped, so only named
			// output groups get a route.
			if(null != routerGroup.getName() && routerGroup.isGroupType(Group.GroupType.eOutputGroup)){
				// A group name with no key in the map yields a null condition, which is passed on
				// as is.
				String outputGroupRouteCondition = groupConditions.get(routerGroup.getName());
				routerEditor.createOutputGroup(contextHandle, routerTxInstanceHandle, outputGroupRouteCondition, routerGroup.getName()).queue();
			}
		}
		
		// Now add the columns having properties propagated from previous ports
		for (Port col : tx.getGroups().get(0).getAllPorts()){					
			// Fields come only from the first group's ports, with datatypes translated through
			// DATATYPE2PLATFORMTYPE.
			routerEditor.createField(contextHandle, routerTxInstanceHandle, col.getName(), DATATYPE2PLATFORMTYPE.get(col.getDatatype())).
												precision(col.getPrecision()).
												scale(col.getScale()).
												queue();
		}

		// Only the exact string "true" enables this; "TRUE" or a missing property adds no
		// partition point.
		if (tx.getPropertyMap().get("PARTITION_POINT_ENABLED@@@") != null
				&& 
				"true".equals((String)tx.getPropertyMap().get("PARTITION_POINT_ENABLED@@@"))) {
		// Adds a detailed partition point with count 1 on the router instance.
		Initializer.getMappingEditor().addDetailedPartitionPoint(contextHandle, mappingHandle, routerTxInstanceHandle, 1).queue();
		}
		
		Initializer.getDomainManager().evaluate(contextHandle);

		return routerTxInstanceHandle;
	}

}
