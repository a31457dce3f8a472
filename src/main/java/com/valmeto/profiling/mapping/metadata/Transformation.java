/*
 * Contract for one node of a mapping graph: a typed transformation that owns groups of ports and a
 * free-form property map. The string constants are keys for setProperty and getPropertyMap. Values
 * are stored as Object, so each reader must know the type stored under a key. The Type enum lists
 * the kinds a transformation can be, and isType compares against one of them.
 */
package com.valmeto.profiling.mapping.metadata;

import java.util.List;
import java.util.Map;

public interface Transformation extends BaseMetaObject<Mapping> {	
	public static final String MODULE_NAME = "MODULE_NAME@@@";
	public static final String FUNCTION_NAME = "FUNCTION_NAME@@@";
	public static final String TARGET_TABLE = "TARGET_TABLE";
	public static final String TARGET_CONNECT_INFO = "TARGET_CONNECT_INFO";
	public static final String SORTED_INPUT = "SORTED_INPUT@@@";
	public static final String FILTER_CONDITION = "FILTER_CONDITION@@@";
	public static final String ROUTER_CONDITION = "ROUTER_CONDITION@@@";
	public static final String PARTITION_POINT_ENABLED = "PARTITION_POINT_ENABLED@@@";
	public static final String NSORT_MEM_SIZE = "NSORT_MEM_SIZE";
	public static final String TEMP_DISKS = "TEMP_DISKS";
	public static final String MAX_VAL_FREQ_TO_LOAD = "MAX_VAL_FREQ_TO_LOAD";
	public static final String DATA_SOURCE_OPERATION = "DATA_SOURCE_OPERATION";
	public static final String SQL_OVERRIDE = "SQL_OVERRIDE@@@";
	public static final String MAPPLET = "MAPPLET";
	public static final String LOW_VOLUME_FLAG = "LOW_VOLUME_FLAG@@@";
	public static enum Type{eDataSource,eMapplet,eAggregator,eExpression,eSorter,eFilter,eJoiner,eRouter,eUnionTransformation,eCustomTransformation,eTargetTransformation,eOutputTransformation};
	public boolean isType(Type type);	
	public Type getType();
	/**
	 * The list is live: GroupImpl's constructor adds the new group to it.
	 */
	public List<Group> getGroups();	
	/**
	 * Adds the value under key, or replaces the value already stored there.
	 */
	public void setProperty(String key,Object value);
	public Map<String,Object> getPropertyMap();
	
}
