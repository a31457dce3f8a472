/*
 * Declares a builder that creates a rule set from a ProfileTask. It also declares lookups that map
 * a function definition, field or record to an int index, and read-only accessors for extension,
 * repository and parent identifier. Only the originator name can be set.
 */
package com.valmeto.profiling.mapping.utils;

import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileTuning;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.profiling.mapping.MappingTableHint;

import java.util.List;

public interface IDPRuleSetBuilder {
	public void createRuleSet(ProfileTask task);

	/**
	 * This overload takes the functions, tunings, sampling policy and table hints as separate
	 * arguments alongside the task.
	 */
	public void createRuleSet(ProfileTask task,
			List<FunctionDefinition> functions, List<ProfileTuning> tunings,
			SamplingPolicy samplingPolicy, List<MappingTableHint> tableHints);

	public String getOriginatorName();

	public void setOriginatorName(String originatorName);

	public int getFunctionIndex(FunctionDefinition functionDefinition);

	public int getColumnIndex(ProfileableField field);

	public int getRecordIndex(ProfileableRecord record);

	public String getMetedataExtension();

	public String getRepositoryName();

	public String getParentIdentifier();

}
