// Stand-in for the join types of a joiner.
package com.valmeto.platform.edit.transformation.joiner;

public enum JoinType {
    inner,
    fullOuter
}
