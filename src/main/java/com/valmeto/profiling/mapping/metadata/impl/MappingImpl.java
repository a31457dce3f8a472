/*
 * Holds a mapping's transformations and two link indexes: one keyed by the group a link leaves,
 * and one keyed by the group it enters. linkColumn is the only method here that creates links. It
 * writes each link into both indexes, so getOutputLinks and getInputLinks return the same object.
 * createAndLink and link build new ports in a target group from source ports, add them to that
 * group and then link each pair. Weight, test rows and the flags are plain fields, and their
 * setters do not check values.
 */
package com.valmeto.profiling.mapping.metadata.impl;

import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Link;
import com.valmeto.profiling.mapping.metadata.Mapping;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MappingImpl implements Mapping {
	private final List<Transformation> transformations;
	/**
	 * GroupImpl does not override equals, so groups match as keys by identity. LinkedHashMap keeps
	 * groups in the order they were first linked.
	 */
	private final Map<Group,List<Link>> inputLinks;
	private final Map<Group,List<Link>> outputLinks;
	private final String name;
	private boolean synchronous;
	/**
	 * -1 when the mapping is built with the one-argument constructor.
	 */
	private int weight;
	private int dtmTestRows;
	private boolean isSQLOffloadMapping;
	private boolean isCDOMapping;
	private boolean isDQOverrideRequired;
	private boolean isHiveMapping;
	public MappingImpl(String name){
		// Defaults to not synchronous and weight -1.
		this(name, false, -1);
	}
	public MappingImpl(String name, boolean synchronous, int weight){
		this.name = name;
		this.transformations = new ArrayList<Transformation>();
		this.inputLinks = new LinkedHashMap<Group, List<Link>>();
		this.outputLinks = new LinkedHashMap<Group, List<Link>>();
		this.synchronous = synchronous;
		this.weight = weight;
		this.dtmTestRows = 0;
		this.isDQOverrideRequired = false;
	}
	/**
	 * Returns null, not an empty list, for a group that no link has left.
	 */
	public List<Link> getOutputLinks(Group group){
		return outputLinks.get(group);
	}
	/**
	 * Returns null for a group that no link has entered.
	 */
	public List<Link> getInputLinks(Group group){
		return this.inputLinks.get(group);
	}
	public List<Transformation> getAllTransformation(){
		return this.transformations;
	}
	public void addTransformation(Transformation transformation){
		this.transformations.add(transformation);
	}
	/**
	 * The mapping is the root, so code walking up parents stops when getParent returns the same
	 * object.
	 */
	public Mapping getParent(){
		return this;
	}
	public String getName(){
		return this.name;
	} 
	/**
	 * Each port's parent group must be set. The link is filed under the source port's group in
	 * outputLinks and under the target port's group in inputLinks, and each list is created on
	 * first use. Calling this twice for the same pair records two links.
	 */
	public void linkColumn(Port fromCol,Port toCol){
		List<Link> outLinks = this.outputLinks.get(fromCol.getParent());
		if (outLinks == null){
			outLinks = new ArrayList<Link>();
			this.outputLinks.put(fromCol.getParent(), outLinks);
		}
		List<Link> inLinks = this.inputLinks.get(toCol.getParent());
		if (inLinks == null){
			inLinks = new ArrayList<Link>();
			this.inputLinks.put(toCol.getParent(), inLinks);
		}
		// One object shared by both lists.
		Link link = new LinkImpl(this,fromCol,toCol);
		outLinks.add(link);
		inLinks.add(link);
	}
	/**
	 * Copies the port named fromColName into toGroup as toColumnName, keeping its type, precision
	 * and scale, and links the two. fromGroup must be a GroupImpl that already holds a port with
	 * that name.
	 */
	public Port createAndLink(Group fromGroup,Group toGroup,String fromColName,String toColumnName){
		// Assertions are checked only when the JVM runs with -ea, so callers must ensure the
		// groups differ and the name exists.
		assert(fromGroup != toGroup);
		Port fromCol = ((GroupImpl)fromGroup).getPortMap().get(fromColName);
		assert(fromCol!= null);
		boolean enableOutput = false;
		// The new port is always an input. It is also an output only in an input-output group, and
		// only output ports are copied by a later link call from that group.
		if (Group.GroupType.eInputOutputGroup == toGroup.getGroupType()){
			enableOutput = true;
		}
		Port toCol = new PortImpl.Builder(toGroup, toColumnName).setIsInput(true).setIsOutput(enableOutput).setType(fromCol.getDatatype())
		 .setPrecision(fromCol.getPrecision()).setScale(fromCol.getScale()).build();
		toGroup.addPort(toCol);
		linkColumn(fromCol, toCol);
		return toCol;		
	}
	/**
	 * Copies every output port of fromGroup into toGroup under the same name and skips the others.
	 * For example, ports A (output) and B (input only) give one new port A in toGroup and one
	 * link.
	 */
	public void link(Group fromGroup,Group toGroup){
		assert(fromGroup != toGroup);
		List<Port> fromCols = fromGroup.getAllPorts();
		assert(fromCols.size() > 0);
		for(Port fromCol:fromCols){
			this.createAndProjectOutColumn(fromCol, toGroup);
		}
	}
	/**
	 * Returns the new port, or null when fromCol is not an output.
	 */
	protected Port createAndProjectOutColumn(Port fromCol,Group toGroup){
		Port toCol = null;
		if (fromCol.isOutput()){
			boolean enableOutput = false;
			if (Group.GroupType.eInputOutputGroup == toGroup.getGroupType()){
				enableOutput = true;
			}
			toCol = new PortImpl.Builder(toGroup, fromCol.getName()).setIsInput(true).setIsOutput(enableOutput).setType(fromCol.getDatatype())
						.setPrecision(fromCol.getPrecision()).setScale(fromCol.getScale()).build();			
			toGroup.addPort(toCol);
			linkColumn(fromCol, toCol);
		}
		return toCol;
	}
	@Override
	public boolean isSynchronousMapping() {
		return this.synchronous;
	}
	@Override
	public int getWeight() {
		return this.weight;
	}
	/**
	 * Always eUnknown, whatever the weight or flags.
	 */
	@Override
	public ExecutionType getExecutionType() {
		return ExecutionType.eUnknown;
	}
	@Override
	public void setSynchronous(boolean synchronous) {
		this.synchronous = synchronous;
	}
	@Override
	public void setWeight(int weight) {
		this.weight = weight;
	}
	@Override
	public boolean isSQLOffloadMapping() {
		return this.isSQLOffloadMapping;
	}
	@Override
	public void setSQLOffloadMapping(boolean sqlOffloadMapping) {
		this.isSQLOffloadMapping = sqlOffloadMapping;
	}
	@Override
	public void setDtmTestRows(int testRows) {
		this.dtmTestRows = testRows;		
	}
	@Override
	public int getDtmTestRows() {
		return this.dtmTestRows;
	}
	@Override
	public void setCDOMapping(boolean isCDOMapping) {
		this.isCDOMapping = isCDOMapping;		
	}
	@Override
	public boolean isCDOMapping() {
		return this.isCDOMapping;
	}
	@Override
	public void setDQOverrideLicense(boolean flag) {
		this.isDQOverrideRequired = flag;
	}
	@Override
	public boolean getDQOverrideLicense() {
		return isDQOverrideRequired;
	}
	@Override
	public void setHiveMapping(boolean flag) {
		isHiveMapping = flag;
	}
	@Override
	public boolean isHiveMapping(){
		return isHiveMapping;
	}
}
