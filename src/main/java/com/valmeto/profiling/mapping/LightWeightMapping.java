package com.valmeto.profiling.mapping;

import com.valmeto.metadata.common.mapping.Mapping;

/** 
 * LightWeightMapping serves two purposes.
 * 
 * First, it is helper interface to wrap the mapping object created 
 * during drill down/ data enrichment/ statistic generation operation.
 * This is used in IMapping.execute() function for the specific mapping.
 * 
 * Second, it is used to create relation between multiple execution plan 
 * that can be constructed when using data enrichment function. In data
 * enrichment we have to create pipeline mapping first and then splitter mapping.
 * After pipeline mapping execution only splitter mapping create.
 * 
 * Currently two type of light weight mapping exist. First is synchronous mapping 
 * which are used during source to temp table jdbc transfer based drill down and 
 * regular drild down. The synchronous mapping here means it will generate mapping 
 * at standard mapping service, and then synchronous load the mapping in memory to 
 * service local mapping server for execution.
 * 
 *  Second is asynchronous mapping, which is generated entirely in local(in MDM), 
 *  and then for operation like drill down we will directly submit it to queue for 
 *  execution in remote machine.
 *  
 *  Currently asynchronous mapping is generated with mapping builder API.
 */
public interface LightWeightMapping {

	/**
	 * If the mapping is one of the attached mapping in the mmi/im file, we can
	 * directly return the one constructed.
	 * 
	 * @return
	 */
	public Mapping generateMapping();

	/**
	 * The mapping type can be one of two types. Synchronous and asynchronous.
	 * 
	 * @return
	 */
	public boolean isSynchronousMapping();

	/**
	 * Return name of the mapping.
	 * 
	 * @return
	 */
	public String getName();

}
