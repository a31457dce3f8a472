/*
 * Keeps a shared lookup from seed-platform data types to edit-layer platform data types and
 * declares the single factory step that each concrete handler implements to build a transformation
 * instance inside a mapping. Handlers such as the union handler read this table when they create
 * typed fields.
 */
package com.valmeto.profiling.mapping.designsdk;

import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.platform.edit.core.PlatformDataType;
import com.valmeto.platform.edit.mapping.MappingHandle;
import com.valmeto.platform.edit.mapping.TxInstanceHandle;
import com.valmeto.platform.editfw.editdomain.ContextHandle;
import com.valmeto.platform.editfw.editdomain.FailedCommandException;
import com.valmeto.platform.editfw.resource.ResourceHandle;
import com.valmeto.profiling.mapping.metadata.Transformation;

import java.util.HashMap;

/**
 * Abstract class to define template for creating various kinds of transformation, 
 * for example source, target, generic, expression etc.
 *
 */
public abstract class TransformationHandler {
	   
    /**
     * The static block below fills this once, with nine one-to-one pairs. A type with no entry
     * makes get return null. As a public static field, it is shared by every handler loaded by the
     * same class loader.
     */
    public static final HashMap<DataType, PlatformDataType> DATATYPE2PLATFORMTYPE = new HashMap<DataType, PlatformDataType>();
    static {

        DATATYPE2PLATFORMTYPE.put(Platform.anyDT, PlatformDataType.anyDT);
        // Every key maps to the value with the same name stem, except bigIntegerDT, which maps to
        // bigintDT.
        DATATYPE2PLATFORMTYPE.put(Platform.bigIntegerDT, PlatformDataType.bigintDT);
        DATATYPE2PLATFORMTYPE.put(Platform.binaryDT, PlatformDataType.binaryDT);
        DATATYPE2PLATFORMTYPE.put(Platform.dateDT, PlatformDataType.dateDT);
        DATATYPE2PLATFORMTYPE.put(Platform.decimalDT, PlatformDataType.decimalDT);
        DATATYPE2PLATFORMTYPE.put(Platform.doubleDT, PlatformDataType.doubleDT);
        DATATYPE2PLATFORMTYPE.put(Platform.integerDT, PlatformDataType.integerDT);
        DATATYPE2PLATFORMTYPE.put(Platform.stringDT, PlatformDataType.stringDT);
        DATATYPE2PLATFORMTYPE.put(Platform.textDT, PlatformDataType.textDT);
    }


    /**
     * Abstract method for creating instanceHandle for specific TransformationHandler.
     * 
     * @param contextHandle
     * @param fileHandle
     * @param mappingHandle
     * @param tx
     * @return TxInstanceHandle
     * @throws FailedCommandException
     */
	abstract TxInstanceHandle createInstanceHandle(ContextHandle contextHandle,
			ResourceHandle fileHandle, MappingHandle mappingHandle,
			Transformation tx) throws FailedCommandException;

}
