/*
 * Holds one port's metadata and is built only through the nested Builder, because the constructor
 * is private. Group, name, type, precision, scale and expression are fixed once built. The six
 * boolean flags can be changed later through setters. Building a port does not add it to its
 * group; callers such as MappingImpl pass the built port to Group.addPort themselves.
 */
package com.valmeto.profiling.mapping.metadata.impl;

import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Port;

public class PortImpl implements Port{
	/**
	 * The owning group as given to the Builder; GroupImpl.addPort does not change it.
	 */
	private final Group group;
	private final String name;
	private boolean isInput;
	private boolean isOutput;
	private boolean isVariable;
	private boolean isGroupBy;
	private boolean isSorted;
	private boolean isMaster;
	private final String portExpression;
	private final DataType type;
	private final int precision;
	private final int scale;
	
	/**
	 * Collects values for one port. Unset fields keep their defaults: every flag false, type and
	 * expression null, and precision and scale 0. Each setter returns the builder so calls can be
	 * chained.
	 */
	public static class Builder {
		private Group group;
		private String name;
		private boolean isInput;
		private boolean isOutput;
		private boolean isVariable = false;
		private boolean isGroupBy = false;
		private boolean isSorted = false;
		private boolean isMaster = false;
		private String portExpression = null;
		private DataType type;
		private int precision;
		private int scale = 0;

		/**
		 * Group and name are required up front; neither is checked for null.
		 */
		public Builder(Group group, String name) {
			this.group = group;
			this.name = name;
		}

		public Builder setPortExpression(String portExpression) {
			this.portExpression = portExpression;
			return this;
		}
		public Builder setIsInput(boolean isInput) {
			this.isInput = isInput;
			return this;
		}

		public Builder setIsOutput(boolean isOutput) {
			this.isOutput = isOutput;
			return this;
		}

		public Builder setIsVariable(boolean isVariable) {
			this.isVariable = isVariable;
			return this;
		}

		public Builder setIsGroupBy(boolean isGroupBy) {
			this.isGroupBy = isGroupBy;
			return this;
		}
		public Builder setIsSorted(boolean isSorted) {
			this.isSorted = isSorted;
			return this;
		}
		public Builder setType(DataType type) {
			this.type = type;
			return this;
		}

		public Builder setPrecision(int precision) {
			this.precision = precision;
			return this;
		}

		public Builder setScale(int scale) {
			this.scale = scale;
			return this;
		}
		public Builder setIsMaster(boolean isMaster) {
			this.isMaster = isMaster;
			return this;
		}
		/**
		 * Each call makes a new PortImpl from the current values, so one builder can produce
		 * several ports with the same settings.
		 */
		public Port build() {
			return new PortImpl(this);
		}
	}

	/**
	 * Copies every builder field, so later builder changes do not reach this port.
	 */
	private PortImpl(Builder builder) {
		this.group = builder.group;
		this.name = builder.name;
		this.isInput = builder.isInput;
		this.isOutput = builder.isOutput;
		this.isVariable = builder.isVariable;
		this.type = builder.type;
		this.precision = builder.precision;
		this.scale = builder.scale;
		this.portExpression = builder.portExpression;
		this.isGroupBy = builder.isGroupBy;
		this.isSorted = builder.isSorted;
		this.isMaster = builder.isMaster;
	}
	
	public DataType getDatatype() {
		return type;
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}

	public boolean isInput() {
		return isInput;
	}

	public boolean isOutput() {
		return isOutput;
	}

	public boolean isVariable() {
		return isVariable;
	}

	public boolean isGroupBy() {
		return isGroupBy;
	}
	public boolean isSorted() {
		return isSorted;
	}
	public Group getParent() {
		return group;
	}

	public String getName() {
		return name;
	}

	public String getPortExpression(){
		return this.portExpression;
	}
	public void setIsInput(boolean input) {
		this.isInput = input;
	}
	public void setIsOutput(boolean output) {
		this.isOutput = output;
	}
	public void setIsSorted(boolean sorted) {
		this.isSorted = sorted;
	}
	public void setIsVariable(boolean variable) {
		this.isVariable = variable;
	}
	public void setIsGroupBy(boolean groupBy) {
		this.isGroupBy = groupBy;
	}
	/**
	 * Returns only the name, so ports with the same name in different groups print the same.
	 */
	public String toString(){
		return this.name;
	}
	@Override
	public boolean isMaster() {
		return isMaster;
	}
	@Override
	public void setIsMaster(boolean isMasterPort) {
		this.isMaster = isMasterPort;		
	}

}
