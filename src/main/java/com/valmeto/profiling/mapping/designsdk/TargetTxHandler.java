/*
 * Adds a target instance to a mapping, building its data source operation in one of two ways. If a
 * table is stored under "TARGET_TABLE", a relational write operation is built with Normal load,
 * the ODBC type system, the table's name and runtime settings from "TARGET_CONNECT_INFO".
 * Otherwise the operation stored under "DATA_SOURCE_OPERATION" is used directly. The chosen
 * operation is absorbed and instantiated under a generated name.
 */
package com.valmeto.profiling.mapping.designsdk;

import com.valmeto.adapters.sdoadapter.relational.RelationalDSOAdapter;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.relational.datasourceoperation.DatasourceoperationIFactory;
import com.valmeto.metadata.relational.datasourceoperation.LoadTypeEnum;
import com.valmeto.metadata.relational.datasourceoperation.WriteRelationalDataSourceOperation;
import com.valmeto.metadata.seed.odbc.ODBC;
import com.valmeto.platform.edit.mapping.MappingHandle;
import com.valmeto.platform.edit.mapping.TxInstanceHandle;
import com.valmeto.platform.editfw.editdomain.ContextHandle;
import com.valmeto.platform.editfw.editdomain.FailedCommandException;
import com.valmeto.platform.editfw.editor.EditDomainMediator;
import com.valmeto.platform.editfw.resource.ResourceHandle;
import com.valmeto.platform.internal.edit.mapping.instance.target.TargetTxInstanceEditor;
import com.valmeto.platform.internal.edit.resourceentity.ResourceEntityHandle;
import com.valmeto.profiling.mapping.metadata.Transformation;

import java.util.concurrent.atomic.AtomicLong;

public class TargetTxHandler extends TransformationHandler {

    /**
     * Shared by all calls in the process and incremented once per target, so names differ even
     * when nanoTime repeats.
     */
    private static final AtomicLong nextId = new AtomicLong(0);

    @Override
    TxInstanceHandle createInstanceHandle(ContextHandle contextHandle, ResourceHandle fileHandle,
            MappingHandle mappingHandle, Transformation tx) throws FailedCommandException {
        assert tx.getPropertyMap() != null;

        Table table = (Table) tx.getPropertyMap().get("TARGET_TABLE");

        DataSourceOperation dso = null;
        // A table takes precedence, and any stored DATA_SOURCE_OPERATION is then ignored.
        if (table != null)
        {
            RelationalDSOAdapter dsoAdapter = new RelationalDSOAdapter();
            WriteRelationalDataSourceOperation targetDSO = DatasourceoperationIFactory.I_INSTANCE.createWriteRelationalDataSourceOperation();
            targetDSO.setLoadType(LoadTypeEnum.Normal);
            // convert the detected table to a table with ODBC typesystems
            dsoAdapter.createWriteRelationalDataSourceOperation(targetDSO, table, ODBC.typesystem);

            // rename the DSO based on table's name
            targetDSO.setName(table.getName());

            // Required on the table path only; the runtime configuration below is built from it.
            ConnectInfo tgtConnectInfo = (ConnectInfo) tx.getPropertyMap().get("TARGET_CONNECT_INFO");
            assert tgtConnectInfo != null;
            dsoAdapter.createRuntimeConfig(tgtConnectInfo, targetDSO);
            dso = targetDSO;
        }else {
            // Used as supplied, without any load type or connection changes.
            dso = (DataSourceOperation) tx.getPropertyMap().get("DATA_SOURCE_OPERATION");
        }

        // Absorbing yields the entity handle that the target instance references.
        ResourceEntityHandle targetEntityHandle = (ResourceEntityHandle) ((EditDomainMediator)Initializer.getDomainManager()).absorbObject(dso, fileHandle);

        TargetTxInstanceEditor targetEditor = Initializer.getTargetInstEditor();
        // A target named ORDERS on the first call gets a name of the form ORDERS_0_ followed by
        // the nanoTime value.
        TxInstanceHandle tgtInstanceHandle = targetEditor.createTxInstance(contextHandle, mappingHandle, targetEntityHandle,
                dso.getName() + "_" + TargetTxHandler.nextId.getAndIncrement() + "_" + System.nanoTime()).queue();
        return tgtInstanceHandle;
    }
}
