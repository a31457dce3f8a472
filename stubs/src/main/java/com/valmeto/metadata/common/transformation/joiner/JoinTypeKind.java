// Stand-in for the join types of a joiner transformation.
package com.valmeto.metadata.common.transformation.joiner;

public enum JoinTypeKind {
    fullOuterJoin
}
