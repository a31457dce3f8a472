/*
 * Adds a mapplet instance to a mapping from the mapplet Mapping stored under "MAPPLET" in the
 * transformation's property map. It absorbs the mapplet into the resource, creates an instance
 * referencing it, and evaluates after each of the two steps.
 */
package com.valmeto.profiling.mapping.designsdk;

import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.platform.edit.mapping.MappingHandle;
import com.valmeto.platform.edit.mapping.TxInstanceHandle;
import com.valmeto.platform.edit.mapping.instance.mapplet.MappletTxInstanceEditor;
import com.valmeto.platform.edit.mapping.mapplet.MappletHandle;
import com.valmeto.platform.editfw.editdomain.ContextHandle;
import com.valmeto.platform.editfw.editdomain.FailedCommandException;
import com.valmeto.platform.editfw.editor.EditDomainMediator;
import com.valmeto.platform.editfw.resource.ResourceHandle;
import com.valmeto.profiling.mapping.metadata.Transformation;

public class MappletTxHandler extends TransformationHandler {

    @Override
    TxInstanceHandle createInstanceHandle(ContextHandle contextHandle, ResourceHandle fileHandle,
            MappingHandle mappingHandle, Transformation tx) throws FailedCommandException {
        Mapping sourceMapplet = null;
        // The stored object must be a Mapping; any other type throws ClassCastException here.
        sourceMapplet = (Mapping)tx.getPropertyMap().get("MAPPLET");
        assert sourceMapplet != null;

        EditDomainMediator domainMediator = Initializer.getDomainMediator();

        // Absorbing returns the handle that the instance creation below needs, so it must precede
        // it.
        MappletHandle ruleMappletHandle = (MappletHandle)domainMediator.absorbObject(sourceMapplet,
                fileHandle);
        Initializer.getDomainManager().evaluate(contextHandle);

        MappletTxInstanceEditor mappletTxEditor = Initializer.getMappletTxEditor();
        TxInstanceHandle ruleMappletInstanceHandle = mappletTxEditor.createTxInstance(contextHandle,
                mappingHandle,
                ruleMappletHandle, sourceMapplet.getName() + "_" + System.nanoTime()).queue();
        Initializer.getDomainManager().evaluate(contextHandle);

        return ruleMappletInstanceHandle;
    }
}
