// Stand-in for the platform expression language's value types.
package com.valmeto.platform.sdk.expression;

public enum Type {
    INT, BIGINT, FLOAT, HIPRECDECIMAL, STRING, UNISTRING, DATE, BINARY, BOOLEAN, NULL
}
