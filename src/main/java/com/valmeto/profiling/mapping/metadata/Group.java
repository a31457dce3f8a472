/*
 * Contract for a named set of ports owned by a transformation, marked as an input group, an output
 * group or both.
 */
package com.valmeto.profiling.mapping.metadata;

import java.util.List;

public interface Group  extends BaseMetaObject<Transformation>{
	public static enum GroupType{eInputOutputGroup,eInputGroup,eOutputGroup};
	public List<Port> getAllPorts();
	public Port addPort(Port col);
	
	public boolean isGroupType(GroupType type);
	public GroupType getGroupType();

}
