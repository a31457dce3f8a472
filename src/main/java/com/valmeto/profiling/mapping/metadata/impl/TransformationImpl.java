/*
 * Stores a transformation's kind, name, owning mapping, groups and properties. The group list and
 * the property map are created lazily, and both getters return the live collections, so callers
 * change the transformation through them. The constructor does not register the transformation
 * with its mapping; callers must call Mapping.addTransformation separately.
 */
package com.valmeto.profiling.mapping.metadata.impl;

import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Mapping;
import com.valmeto.profiling.mapping.metadata.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransformationImpl implements Transformation {
	private final Mapping mapping;
	private final Type type;
	private final String name; 			
	private List<Group> groups;
	private Map<String,Object> propertyMap;
	public TransformationImpl(Mapping mapping,Type type,String name) {
		this.mapping = mapping;
		this.type = type;
		this.name = name;		
	}
	public boolean isType(Type type) {
		return this.type == type;
	}

	public Type getType() {
		return this.type;
	}
	
	/**
	 * Sized for one group. GroupImpl's constructor appends to this list.
	 */
	public List<Group> getGroups(){
		if (this.groups == null){
			this.groups = new ArrayList<Group>(1);
		}
		return this.groups;
	}
	
	/**
	 * A repeated key replaces the previous value.
	 */
	public void setProperty(String key, Object value){
		if (this.propertyMap == null){
			this.propertyMap = new HashMap<String,Object>();
		}
		this.propertyMap.put(key, value);
	}

	/**
	 * Never returns null: an empty map is created if no property has been set.
	 */
	public Map<String,Object> getPropertyMap(){
		if (this.propertyMap == null){
			this.propertyMap = new HashMap<String,Object>();
		}
		return this.propertyMap;
	}
	
	public Mapping getParent(){
		return this.mapping;
	}
	@Override
	public String getName() {
		return name;
	}
}
