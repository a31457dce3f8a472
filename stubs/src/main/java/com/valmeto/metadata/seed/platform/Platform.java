// Stand-in for the seed of the platform's own type system and its data types.
package com.valmeto.metadata.seed.platform;

import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.TypeSystem;

public final class Platform {
    public static final TypeSystem typesystem = new TypeSystem("Platform");
    public static final DataType anyDT = new DataType("any", typesystem);
    public static final DataType integerDT = new DataType("integer", typesystem);
    public static final DataType bigIntegerDT = new DataType("bigint", typesystem);
    public static final DataType decimalDT = new DataType("decimal", typesystem);
    public static final DataType doubleDT = new DataType("double", typesystem);
    public static final DataType stringDT = new DataType("string", typesystem);
    public static final DataType textDT = new DataType("text", typesystem);
    public static final DataType dateDT = new DataType("date/time", typesystem);
    public static final DataType binaryDT = new DataType("binary", typesystem);

    private Platform() {
    }
}
