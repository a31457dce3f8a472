// Stand-in for the ways a mapping's partitions are allocated.
package com.valmeto.platform.edit.mapping;

public enum PartitionAllocationScheme {
    DETAILED
}
