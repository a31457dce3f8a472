/*
 * Holds fixed references to one source port and one target port. MappingImpl.linkColumn creates
 * each link, and the mapping's output and input link lists share the same object.
 */
package com.valmeto.profiling.mapping.metadata.impl;

import com.valmeto.profiling.mapping.metadata.Link;
import com.valmeto.profiling.mapping.metadata.Mapping;
import com.valmeto.profiling.mapping.metadata.Port;

public class LinkImpl implements Link {
	private final Mapping mapping;
	private final Port fromColumn;
	private final Port toColumn;
	public LinkImpl(Mapping parent,Port fromColumn,Port toColumn){
		this.mapping = parent;
		this.fromColumn = fromColumn;
		this.toColumn = toColumn;		
	}
	public Port getFromCol() {
		return fromColumn;
	}
	public Port getToCol() {
		return this.toColumn;
	}
	public Mapping getParent(){
		return this.mapping;
	}
	/**
	 * Joins the two port names, so ports CUST_ID and ID give "CUST_ID->ID".
	 */
	public String getName(){
		return this.fromColumn.getName() + "->" + this.toColumn.getName();
	}
}
