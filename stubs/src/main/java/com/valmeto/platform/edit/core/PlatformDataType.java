// Stand-in for the edit framework's names of the platform data types, each standing for a type of the platform's type system.
package com.valmeto.platform.edit.core;

import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.seed.platform.Platform;

public enum PlatformDataType {
    anyDT(Platform.anyDT),
    bigintDT(Platform.bigIntegerDT),
    binaryDT(Platform.binaryDT),
    dateDT(Platform.dateDT),
    decimalDT(Platform.decimalDT),
    doubleDT(Platform.doubleDT),
    integerDT(Platform.integerDT),
    stringDT(Platform.stringDT),
    textDT(Platform.textDT);

    private final DataType dataType;

    PlatformDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    /** the name of the platform type it stands for */
    public String getName() {
        return dataType.getName();
    }

    /** the constant standing for the platform type of that name */
    public static PlatformDataType getByName(String name) {
        for (PlatformDataType type : values()) {
            if (type.dataType.getName().equals(name)) return type;
        }
        throw new IllegalArgumentException("No platform data type " + name);
    }
}
