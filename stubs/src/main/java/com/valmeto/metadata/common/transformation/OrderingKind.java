// Stand-in for the orderings of a generic transformation's output rows.
package com.valmeto.metadata.common.transformation;

public enum OrderingKind {
    inputDependent
}
