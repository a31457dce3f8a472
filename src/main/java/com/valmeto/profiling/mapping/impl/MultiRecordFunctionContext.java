/*
 * Holds one multi-record function as the definition of a FunctionContext.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.MultiRecordFunction;

public class MultiRecordFunctionContext extends AbstractMultiRecordFunctionContext implements FunctionContext {

	private MultiRecordFunction multiRecordFunction;

	public FunctionDefinition getFunctionDefinition() {
		return multiRecordFunction;
	}

	/**
	 * Casts on store, so any FunctionDefinition that is not a MultiRecordFunction throws
	 * ClassCastException here; null is stored as is.
	 */
	public void setFunctionDefinition(FunctionDefinition functionDefinition) {
		multiRecordFunction = (MultiRecordFunction) functionDefinition;
	}

}
