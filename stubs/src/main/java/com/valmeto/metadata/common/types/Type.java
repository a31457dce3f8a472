// Stand-in for the platform's notion of a type: a data type of a type system or a structured type of a type library.
package com.valmeto.metadata.common.types;

public interface Type {
    String getName();
}
