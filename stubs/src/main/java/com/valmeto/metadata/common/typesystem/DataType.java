// Stand-in for a platform data type: a named type that belongs to one type system.
package com.valmeto.metadata.common.typesystem;

import com.valmeto.metadata.common.types.Type;

public class DataType implements Type {
    private final String name;
    private final TypeSystem typeSystem;

    /** creates the type and adds it to its type system */
    public DataType(String name, TypeSystem typeSystem) {
        this.name = name;
        this.typeSystem = typeSystem;
        typeSystem.getDataTypes().add(this);
    }

    public String getName() {
        return name;
    }

    public TypeSystem getTypeSystem() {
        return typeSystem;
    }

    public String toString() {
        return typeSystem.getName() + "." + name;
    }
}
