/*
 * Builds a sorter instance with one field per port of the transformation's single group. Ports
 * flagged as sorted become ascending sort keys. It then sets the cache size from configuration and
 * optionally adds a partition point with its own cache directory.
 */
package com.valmeto.profiling.mapping.designsdk;

import com.valmeto.platform.edit.mapping.MappingEditor;
import com.valmeto.platform.edit.mapping.MappingHandle;
import com.valmeto.platform.edit.mapping.TxInstanceHandle;
import com.valmeto.platform.edit.mapping.instance.sorter.ModifySorterTxInstanceBuilder;
import com.valmeto.platform.edit.mapping.instance.sorter.SorterTxInstanceEditor;
import com.valmeto.platform.edit.transformation.sorter.SortDirection;
import com.valmeto.platform.editfw.editdomain.ContextHandle;
import com.valmeto.platform.editfw.editdomain.FailedCommandException;
import com.valmeto.platform.editfw.resource.ResourceHandle;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;
import com.valmeto.profiling.mapping.utils.PropertiesReader;

import java.util.List;

public class SorterTxHandler extends TransformationHandler {

  @Override
  TxInstanceHandle createInstanceHandle(ContextHandle contextHandle, ResourceHandle fileHandle,
          MappingHandle mappingHandle, Transformation tx) throws FailedCommandException {
    // The sorter editor comes from the service registry rather than a dedicated Initializer
    // getter.
    SorterTxInstanceEditor sorterEditor = (SorterTxInstanceEditor) Initializer.getServiceRegistry().getService(SorterTxInstanceEditor.class);
    TxInstanceHandle sorterInstanceHandle = sorterEditor.createTxInstance(contextHandle, mappingHandle,
            tx.getName() + "_" + System.nanoTime()).queue();

    // Only the first group is read below, so any further groups would be ignored.
    assert tx.getGroups().size() == 1;
    List<Port> allColumns = tx.getGroups().get(0).getAllPorts();
    for (Port col : allColumns){
      // Sorted ports become ascending keys; all other ports are plain pass-through fields with the
      // same precision and scale.
      if(col.isSorted()) {
        sorterEditor.createField(contextHandle, sorterInstanceHandle, col.getName(), DATATYPE2PLATFORMTYPE.get(col.getDatatype())).
        	precision(col.getPrecision()).
        	scale(col.getScale()).
        	keySortOrder(SortDirection.ascending).
        	queue();
      }else {
        sorterEditor.createField(contextHandle, sorterInstanceHandle, col.getName(), DATATYPE2PLATFORMTYPE.get(col.getDatatype())).
        	precision(col.getPrecision()).
        	scale(col.getScale()).
        	queue();
      }
    }

    ModifySorterTxInstanceBuilder sorterTxBuilder = sorterEditor.modifyTxInstance(contextHandle, sorterInstanceHandle);
    // Defaults to 64000000 when the property is absent; a non-integer value throws
    // NumberFormatException.
    int cacheSize = Integer.parseInt(PropertiesReader.getInstance().getProperty("SorterCacheSize", "64000000"));
    // Applied through a modify builder on the instance already created, after all fields are
    // queued.
    sorterTxBuilder.cacheSize(cacheSize).queue();

    MappingEditor mappingEditor = Initializer.getMappingEditor();

	// Only the exact string "true" enables partitioning; anything else, or no property, skips both
	// steps.
	if (tx.getPropertyMap().get("PARTITION_POINT_ENABLED@@@") != null
			&& 
			"true".equals((String)tx.getPropertyMap().get("PARTITION_POINT_ENABLED@@@"))) {
		// The directory "$PMCacheDir" is passed literally for partition 1, matching the partition
		// number used on the point below.
		sorterEditor.createDetailedPartitionConfig(
				contextHandle, 
				mappingHandle, 
				sorterInstanceHandle).
				setCacheDirForPartition(1, "$PMCacheDir").
				queue();
	
		// The partition point uses 1, the same partition the cache directory was configured for.
		mappingEditor.addDetailedPartitionPoint(contextHandle, mappingHandle, sorterInstanceHandle, 1).queue();	
	}
	
	Initializer.getDomainManager().evaluate(contextHandle);
    return sorterInstanceHandle;
  }

}
