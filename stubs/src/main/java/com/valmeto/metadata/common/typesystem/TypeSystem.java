// Stand-in for a platform type system: a named set of data types.
package com.valmeto.metadata.common.typesystem;

import java.util.ArrayList;
import java.util.List;

public class TypeSystem {
    private final String name;
    private final List<DataType> dataTypes = new ArrayList<DataType>();

    public TypeSystem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<DataType> getDataTypes() {
        return dataTypes;
    }

    public String toString() {
        return name;
    }
}
