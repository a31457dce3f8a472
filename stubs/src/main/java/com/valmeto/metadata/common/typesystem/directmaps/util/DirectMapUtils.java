// Stand-in for the platform's direct type maps: the closest type of another type system for a data type.
package com.valmeto.metadata.common.typesystem.directmaps.util;

import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.TypeSystem;
import com.valmeto.metadata.seed.odbc.ODBC;
import com.valmeto.metadata.seed.platform.Platform;

import java.util.HashMap;
import java.util.Map;

public class DirectMapUtils {
    public static final DirectMapUtils INSTANCE = new DirectMapUtils();

    private final Map<DataType, DataType> map = new HashMap<DataType, DataType>();

    private DirectMapUtils() {
        both(Platform.integerDT, ODBC.integerDT);
        both(Platform.bigIntegerDT, ODBC.bigintDT);
        both(Platform.decimalDT, ODBC.decimalDT);
        both(Platform.doubleDT, ODBC.doubleDT);
        both(Platform.stringDT, ODBC.varcharDT);
        both(Platform.dateDT, ODBC.timestampDT);
        both(Platform.binaryDT, ODBC.binaryDT);
        map.put(Platform.textDT, ODBC.varcharDT);
        map.put(Platform.anyDT, ODBC.varcharDT);
        map.put(ODBC.bitDT, Platform.integerDT);
        map.put(ODBC.numericDT, Platform.decimalDT);
        map.put(ODBC.nvarcharDT, Platform.stringDT);
    }

    private void both(DataType a, DataType b) {
        map.put(a, b);
        map.put(b, a);
    }

    /** the type itself when it already belongs to the target type system, else the mapped type */
    public DataType findBestDataType(TypeSystem from, DataType type, TypeSystem to) {
        if (type.getTypeSystem() == to) return type;
        DataType mapped = map.get(type);
        if (mapped == null || mapped.getTypeSystem() != to) {
            throw new IllegalArgumentException("No " + to + " type for " + type);
        }
        return mapped;
    }
}
