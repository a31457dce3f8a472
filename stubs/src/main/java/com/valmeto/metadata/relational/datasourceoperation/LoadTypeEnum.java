// Stand-in for the load types of a relational write.
package com.valmeto.metadata.relational.datasourceoperation;

public enum LoadTypeEnum {
    Normal
}
