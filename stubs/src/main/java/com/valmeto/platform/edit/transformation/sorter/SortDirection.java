// Stand-in for the directions of a sort key.
package com.valmeto.platform.edit.transformation.sorter;

public enum SortDirection {
    ascending
}
