// Stand-in for the operation characteristic of a platform mapping: the type of the rows the mapping gives out.
package com.valmeto.metadata.common.mapping.operation;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.common.mapping.Characteristic;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;

public class OperationCharacteristic extends Characteristic {
    public static final IClass ICLASS = new IClass(OperationCharacteristic::new);

    private ComplexType outputType;

    public ComplexType getOutputType() {
        return outputType;
    }

    public void setOutputType(ComplexType outputType) {
        this.outputType = outputType;
    }
}
