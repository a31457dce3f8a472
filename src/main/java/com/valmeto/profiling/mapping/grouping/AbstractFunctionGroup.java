package com.valmeto.profiling.mapping.grouping;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.profiling.mapping.utils.IDPRuleSetBuilder;

/**
 * This class represents a process where function definitions together with
 * their corresponding field has done grouped into some categories. All these
 * function groups along with all columns are partitioned for parallel execution.
 * It was decided on following basis
 * 1. Number of parallel mappings needs to be executed
 * 2. Distribution of functions and columns into mappings.
 */
public abstract class AbstractFunctionGroup {

	/**
	 * Stays null until setType is called. BatchingCriteria compares it with == against enum
	 * constants, so a null type matches none of them.
	 */
	private FunctionGroup.FunctionGroupType type;
	/**
	 * Defaults to 1, so a group that is never regrouped reports one session.
	 */
	private int numSessions = 1;
	/**
	 * Must be set on any group that BatchingCriteria splits. Each batch builds its own builder
	 * from this one's repository name, parent identifier and originator name.
	 */
	private IDPRuleSetBuilder ruleSetBuilder;
	private ConnectInfo targetConnectInfo;
	/**
	 * Batched groups share this same task instance. It must be non-null for a group that is split,
	 * because the verbose-staging check reads it.
	 */
	private ProfileTask profileTask;
	
	/**
	 * Return the type of the function group
	 * 
	 * @return the type of function group
	 */
	public FunctionGroup.FunctionGroupType getType() {
		return this.type;
	}

	/**
	 * Set type of the function group.
	 * 
	 * @param type type of function group
	 */
	public void setType(FunctionGroup.FunctionGroupType type) {
		this.type = type;
	}
	
	/**
	 * Return the numSessions to which the IDP mapping or session
	 * is splitted.
	 * 
	 * @return the num of sessions in IDP Mapping 
	 */
	public int getNumSessions() {
		return this.numSessions;
	}

	/**
	 * Set num of mappings in IDP Mapping
	 * 
	 * @param numSessions num of mappings
	 */
	public void setNumSessions(int numSessions) {
		this.numSessions = numSessions;
	}	

	/**
	 * Return the rulesetBuilder that helps to identify which set  builder needs
	 * to be used during the generation.
	 * 
	 * @return the implementation of ruleset builder
	 */
	public IDPRuleSetBuilder getRuleSetBuilder() {
		return this.ruleSetBuilder;
	}

	/**
	 * Sets rule set builder
	 * 
	 * @param ruleSetBuilder rule set builder
	 */
	public void setRuleSetBuilder(IDPRuleSetBuilder ruleSetBuilder) {
		this.ruleSetBuilder = ruleSetBuilder;
	}
	
	/**
	 * Get's Target connection info.  
	 * 
	 * @return target connectinfo
	 */
	public ConnectInfo getTargetConnectInfo() {
		return this.targetConnectInfo;
	}
	
	/**
	 * Sets target connection info.
	 * 
	 * @param targetConnectInfo
	 */
	public void setTargetConnectInfo(ConnectInfo targetConnectInfo) {
		this.targetConnectInfo = targetConnectInfo;
	}
	
	/**
	 * Gets the profile task.
	 * 
	 * @return profile task
	 */
	public ProfileTask getProfileTask() {
		return this.profileTask;
	}
	
	/**
	 * Sets the profile task.
	 * 
	 * @param task profile task
	 */
	public void setProfileTask(ProfileTask task) {
		this.profileTask = task;
	}


}
