// Stand-in for which rows a function stages for drill-down.
package com.valmeto.metadata.profile;

public enum VerbosePolicy {
    NO_ROW, ALL_ROWS, DUPLICATE_ROWS, INVALID_ROWS
}
