package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.profile.VirtualFunctionDefinition;
import com.valmeto.profiling.mapping.VirtualRecordSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * Class: VirtualMultiRecordFunctionContext<br>
 * 
 */
public class VirtualMultiRecordFunctionContext extends AbstractMultiRecordFunctionContext implements FunctionContext {

	/**
	 * Created on first access, so getJoinConditions never returns null. Callers add conditions
	 * through the returned list.
	 */
	private List<VirtualCondition> joinConditions;

	private VirtualFunctionDefinition multiRecordFunction;

	/**
	 * @return the multiRecordFunction and its metadata
	 */
	public VirtualFunctionDefinition getVirtualFunctionDefinition() {
		return multiRecordFunction;
	}

	/**
	 * @param multiRecordFunction the virtual function definition
	 */
	public void setVirtualFunctionDefinition(VirtualFunctionDefinition multiRecordFunction) {
		this.multiRecordFunction = multiRecordFunction;
	}

	/** Get join conditions */
	public List<VirtualCondition> getJoinConditions() {
		if (null == joinConditions) {
			joinConditions = new ArrayList<VirtualCondition>();
		}
		return joinConditions;
	}

	/** Class effectively contains two field summaries which represent the join condition for two tables */
	public static class VirtualCondition {
		List<VirtualRecordSummary.FieldSummary> conditionFieldSummaries;

		/**
		 * Returns the field summaries
		 * 
		 * @return the field summaries of this condition
		 */
		public List<VirtualRecordSummary.FieldSummary> getConditionFieldSummaries() {
			if (null == conditionFieldSummaries) {
				conditionFieldSummaries = new ArrayList<VirtualRecordSummary.FieldSummary>(2);
			}
			return conditionFieldSummaries;
		}
	}
}
