/*
 * Mutable holder for a function key, a record key, a field key and a FieldRecordFunction
 * definition. Each field is null until set, and no setter checks its argument.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.profile.FieldRecordFunction;

public class FieldRecordFunctionContext implements FunctionContext{

	/**
	 * Only functionKey belongs to the FunctionContext contract; the other fields are reachable
	 * only through this concrete type.
	 */
	private String functionKey;
	private String recordKey;
	private String fieldkey;
	private FieldRecordFunction functionDefinition;
	
	public FieldRecordFunction getFunctionDefinition() {
		return functionDefinition;
	}
	public void setFunctionDefinition(FieldRecordFunction functionDefinition) {
		this.functionDefinition = functionDefinition;
	}
	public String getFunctionKey() {
		return functionKey;
	}
	public void setFunctionKey(String functionKey) {
		this.functionKey = functionKey;
	}

	public String getFieldkey() {
		return fieldkey;
	}
	public void setFieldkey(String fieldkey) {
		this.fieldkey = fieldkey;
	}
	public String getRecordKey() {
		return recordKey;
	}
	public void setRecordKey(String recordKey) {
		this.recordKey = recordKey;
	}
	

	
	
}
