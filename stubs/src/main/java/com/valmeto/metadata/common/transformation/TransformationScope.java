// Stand-in for the scopes of a transformation: which input rows it works over at once.
package com.valmeto.metadata.common.transformation;

public enum TransformationScope {
    allInput
}
