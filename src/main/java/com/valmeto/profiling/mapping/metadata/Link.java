/*
 * Contract for one directed connection from a source port to a target port.
 */
package com.valmeto.profiling.mapping.metadata;

public interface Link  extends BaseMetaObject<Mapping>{
	public Port getFromCol();
	public Port getToCol();
}
