/*
 * Common contract for metadata nodes: each has a name and a parent node.
 */
package com.valmeto.profiling.mapping.metadata;

public interface BaseMetaObject<T> {		
	public T getParent();
	public String getName();		
}
