/*
 * Contract for a mapping graph. It holds transformations, records port-to-port links indexed by
 * group, and carries run settings: synchronous mode, weight, test row count and several boolean
 * flags. A mapping sits at the top of the parent chain, so it is its own parent.
 */
package com.valmeto.profiling.mapping.metadata;

import java.util.List;

public interface Mapping extends BaseMetaObject<Mapping>{
	public static enum ExecutionType {
		eShort,
		eMedium,
		eLong,
		eUnknown
	}
	public List<Transformation> getAllTransformation();		
	public List<Link> getOutputLinks(Group group);
	public List<Link>getInputLinks(Group group);
	public void addTransformation(Transformation transformation);
	/**
	 * In MappingImpl this copies each output port of fromGroup into toGroup and links each pair.
	 */
	public void link(Group fromGroup,Group toGroup);
	public boolean isSynchronousMapping();		
	public void setSynchronous(boolean isSynchronous);	
	public int getWeight();
	public void setWeight(int weight);
	public ExecutionType getExecutionType();	
	public boolean isSQLOffloadMapping();	
	public void setSQLOffloadMapping(boolean isSQLOffloadMapping);
	public void setDtmTestRows(int testRows);
	public int getDtmTestRows();
	public void setCDOMapping(boolean isCDOMapping);
	public boolean isCDOMapping();
	public void setDQOverrideLicense(boolean value);
	public boolean getDQOverrideLicense();
	public boolean isHiveMapping();
	public void setHiveMapping(boolean value);
}
