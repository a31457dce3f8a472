/*
 * Contract for contexts that expose a readable and writable function key.
 */
package com.valmeto.profiling.mapping.impl;

public interface FunctionContext {
	
	public String getFunctionKey();
	public void setFunctionKey(String functionKey);

}
