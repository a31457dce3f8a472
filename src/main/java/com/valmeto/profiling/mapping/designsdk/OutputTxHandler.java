/*
 * Adds the mapping's output instance and declares an array output field named "resultSet". The
 * field name matches the inputFieldRoot that convert links into.
 */
package com.valmeto.profiling.mapping.designsdk;

import com.valmeto.platform.edit.mapping.MappingHandle;
import com.valmeto.platform.edit.mapping.TxInstanceHandle;
import com.valmeto.platform.edit.mapping.operation.OperationHandle;
import com.valmeto.platform.editfw.editdomain.ContextHandle;
import com.valmeto.platform.editfw.editdomain.FailedCommandException;
import com.valmeto.platform.editfw.resource.ResourceHandle;
import com.valmeto.profiling.mapping.metadata.Transformation;

import java.util.Arrays;

public class OutputTxHandler extends TransformationHandler {

    TxInstanceHandle createInstanceHandle(ContextHandle contextHandle,
                                           ResourceHandle fileHandle,
                                           MappingHandle mappingHandle,
                                           Transformation tx) throws FailedCommandException {
        // The mapping handle is cast to OperationHandle, since both editor calls take an
        // operation.
        TxInstanceHandle outInstanceHandle = Initializer.getMappingEditor().addOutputInstance(contextHandle, (OperationHandle) mappingHandle);
        Initializer.getMappingEditor().addOutputField(contextHandle, (OperationHandle) mappingHandle, Arrays.asList("resultSet")).array().queue();
        // The returned handle is the output instance, not the field added on the line above.
        return outInstanceHandle;
    }
}
