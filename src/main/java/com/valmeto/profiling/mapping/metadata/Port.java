/*
 * Contract for one port of a group: its data type, precision and scale, its input and output
 * direction, role flags (variable, group-by, sorted, master) and an optional expression. Type,
 * precision and scale have no setters, while each flag can be changed after creation.
 */
package com.valmeto.profiling.mapping.metadata;

import com.valmeto.metadata.common.typesystem.DataType;

public interface Port extends BaseMetaObject<Group> {

	public abstract DataType getDatatype();
	public abstract int getPrecision();
	public abstract int getScale();
	public abstract boolean isInput();
	public abstract boolean isOutput();
	public abstract boolean isVariable();
	public abstract boolean isGroupBy();
	public abstract boolean isSorted();
	public abstract boolean isMaster();
	public abstract String getPortExpression();
	
	public void setIsInput(boolean isInput);
	public void setIsOutput(boolean isOutput);
	public void setIsSorted(boolean isSorted);
	public void setIsVariable(boolean isVariable);
	public void setIsGroupBy(boolean isGroupBy);
	public void setIsMaster(boolean isMaster);
}
