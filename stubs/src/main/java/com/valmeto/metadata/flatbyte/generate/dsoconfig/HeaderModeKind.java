// Stand-in for the ways a flat-file write may start the file with a header row.
package com.valmeto.metadata.flatbyte.generate.dsoconfig;

public enum HeaderModeKind {
    headerFromTxFields
}
