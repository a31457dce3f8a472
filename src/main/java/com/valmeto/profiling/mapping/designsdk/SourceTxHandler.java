/*
 * Adds a source instance to a mapping from the data source operation stored under
 * "DATA_SOURCE_OPERATION". When an SQL override is present, the query is set on that operation
 * first. The operation is then absorbed into the resource and instantiated under a name made
 * unique by time.
 */
package com.valmeto.profiling.mapping.designsdk;

import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.platform.edit.mapping.MappingHandle;
import com.valmeto.platform.edit.mapping.TxInstanceHandle;
import com.valmeto.platform.editfw.editdomain.ContextHandle;
import com.valmeto.platform.editfw.editdomain.FailedCommandException;
import com.valmeto.platform.editfw.editor.EditDomainMediator;
import com.valmeto.platform.editfw.resource.ResourceHandle;
import com.valmeto.platform.internal.edit.resourceentity.ResourceEntityHandle;
import com.valmeto.profiling.mapping.metadata.Transformation;

public class SourceTxHandler extends TransformationHandler {

    @Override
    TxInstanceHandle createInstanceHandle(ContextHandle contextHandle, ResourceHandle fileHandle,
                                          MappingHandle mappingHandle, Transformation tx) throws FailedCommandException {
        // Guards that only source transformations are routed here, as TXHANDLER_MAP does.
        assert tx.getType() == Transformation.Type.eDataSource;
        assert tx.getPropertyMap() != null;

        DataSourceOperation dso = (DataSourceOperation) tx.getPropertyMap().get("DATA_SOURCE_OPERATION");
        String sqlOverride = (String) tx.getPropertyMap().get("SQL_OVERRIDE@@@");
        // The override mutates the stored operation itself; a non-relational-read operation throws
        // ClassCastException here.
        if(sqlOverride != null) {
            ((ReadRelationalDataSourceOperation)dso).setSqlQuery(sqlOverride);
        }
        // Absorbing yields the entity handle that the instance below references, so it must come
        // first.
        ResourceEntityHandle entityHandle = (ResourceEntityHandle) ((EditDomainMediator)Initializer.getDomainManager()).absorbObject(dso, fileHandle);

        // Instance name is the transformation name plus "_" and nanoTime.
        TxInstanceHandle srcInstanceHandle = Initializer.getSrcInstEditor().createTxInstance(contextHandle,
                                                                                             mappingHandle,
                                                                                             entityHandle,
                                                                                             tx.getName() + "_" + System.nanoTime()).queue();
        Initializer.getDomainManager().evaluate(contextHandle);
        return srcInstanceHandle;
    }

}
