// Stand-in for the seed of the flat-file type system and its data types.
package com.valmeto.metadata.seed.flatbyte;

import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.TypeSystem;

public final class FlatFileTypeSystem {
    private static final TypeSystem typesystem = new TypeSystem("FlatFile");
    public static final DataType stringDT = new DataType("string", typesystem);
    public static final DataType intDT = new DataType("int", typesystem);

    private FlatFileTypeSystem() {
    }
}
