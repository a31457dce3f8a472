/*
 * Stores a group's ports twice: in a list that keeps insertion order and in a map keyed by port
 * name. Constructing a GroupImpl adds it to its parent transformation's group list, so every group
 * appears there as soon as it exists. The parent must not be null.
 */
package com.valmeto.profiling.mapping.metadata.impl;

import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupImpl implements Group {
	private final GroupType groupType;
	private final String name;
	private final Transformation transformation;
	private final List<Port> columns;
	/**
	 * Created on the first addPort call. A later port with the same name replaces the earlier
	 * entry here, while the list keeps both ports.
	 */
	private Map<String,Port> stringColumnMap;
	public GroupImpl(GroupType groupType,String name,Transformation parent){	
		this.groupType = groupType;
		this.name = name;
		this.transformation = parent;
		this.columns = new ArrayList<Port>();
		// Relies on getGroups returning the parent's live list; TransformationImpl does this.
		this.transformation.getGroups().add(this);
	}
	public List<Port> getAllPorts(){
		return this.columns;
	}
	public boolean isGroupType(GroupType type){
		return this.groupType == type;
	}		
	public GroupType getGroupType(){
		return this.groupType;
	}
	public Transformation getParent(){
		return this.transformation;
	}
	public String getName(){
		return this.name;
	}
	public Port addPort(Port col){	
		if (this.stringColumnMap == null){
			this.stringColumnMap = new HashMap<String,Port>();
		}
		this.stringColumnMap.put(col.getName(), col);
		this.columns.add(col);
		return col;
	}
	/**
	 * Returns null until the first addPort call.
	 */
	public Map<String,Port> getPortMap(){
		return this.stringColumnMap;
	}
	/**
	 * Exact-name lookup; at least one port must have been added before this is called.
	 */
	public Port getPort(String columnName){
		return this.stringColumnMap.get(columnName);
	}
}
