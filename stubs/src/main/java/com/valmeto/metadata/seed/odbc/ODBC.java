// Stand-in for the seed of the ODBC type system and its data types.
package com.valmeto.metadata.seed.odbc;

import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.TypeSystem;

public final class ODBC {
    public static final TypeSystem typesystem = new TypeSystem("ODBC");
    public static final DataType integerDT = new DataType("integer", typesystem);
    public static final DataType bigintDT = new DataType("bigint", typesystem);
    public static final DataType bitDT = new DataType("bit", typesystem);
    public static final DataType decimalDT = new DataType("decimal", typesystem);
    public static final DataType numericDT = new DataType("numeric", typesystem);
    public static final DataType doubleDT = new DataType("double", typesystem);
    public static final DataType varcharDT = new DataType("varchar", typesystem);
    public static final DataType nvarcharDT = new DataType("nvarchar", typesystem);
    public static final DataType timestampDT = new DataType("timestamp", typesystem);
    public static final DataType binaryDT = new DataType("binary", typesystem);

    private ODBC() {
    }
}
