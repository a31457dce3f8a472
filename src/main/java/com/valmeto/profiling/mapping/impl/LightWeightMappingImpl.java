/*
 * Wraps one function group behind a name, a weight and scheduling flags, and builds the real
 * mapping only when generateMapping is first called, then caches it. Building first has the
 * group's rule-set builder create a rule set, choosing the overload by group kind and function
 * count. The group then goes to MappingHandler, or to MasterMappingHandler when marked master, and
 * MappingConverter turns the result into the returned Mapping. setMasterMapping and
 * setProfilingRunDetail only take effect if called before the first generateMapping, because later
 * calls return the cached mapping.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.profiling.common.ProfilingRunDetail;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.LightWeightMapping;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.designsdk.MappingConverter;
import com.valmeto.profiling.mapping.grouping.AbstractFunctionGroup;
import com.valmeto.profiling.mapping.grouping.ColumnFunctionGroup;
import com.valmeto.profiling.mapping.grouping.DataDomainFunctionGroup;
import com.valmeto.profiling.mapping.grouping.FunctionGroup;
import com.valmeto.profiling.mapping.grouping.RecordFunctionGroup;
import com.valmeto.profiling.mapping.grouping.VirtualFunctionGroup;
import com.valmeto.profiling.mapping.grouping.VirtualRecordFunctionGroup;
import com.valmeto.profiling.mapping.utils.VirtualProfileRuleSetBuilder;
import com.valmeto.profiling.services.util.ProfilingLogger;

import java.util.Collections;
import java.util.List;

/**
 * Lightweight handle on a function group that computes the mapping weight and
 * lazily generates the actual mapping.
 */
public class LightWeightMappingImpl implements LightWeightMapping {
	private static ProfilingLogger log = ProfilingLogger.getLogger(LightWeightMappingImpl.class);

	private final AbstractFunctionGroup abstractFunctionGroup;
	/**
	 * Null until the first generateMapping call. Once set, it is returned unchanged by every later
	 * call on either path.
	 */
	private Mapping mapping = null;
	private boolean isMasterMapping = false;
	private String mappingName;
	private List<MappingTableHint> mappingHints;
	private ProfilingRunDetail runDetail;

	public LightWeightMappingImpl(AbstractFunctionGroup functionGroup, List<MappingTableHint> mappingHints) {
		this.abstractFunctionGroup = functionGroup;
		this.mappingHints = mappingHints;
		if (functionGroup.getType() == FunctionGroup.FunctionGroupType.eVerbose) {
			// The name is the task name plus a nanoTime suffix, e.g. task "T" gives
			// "T_DrilldownStaging_123456". The suffix normally keeps names apart for handles made
			// on the same task.
			mappingName = functionGroup.getProfileTask().getName() + "_DrilldownStaging" + "_" + System.nanoTime();
		} else {
			mappingName = functionGroup.getProfileTask().getName() + "_" + System.nanoTime();
		}
	}

	/**
	 * Generates the mapping once and caches it; the generation path depends on
	 * whether the function group is virtual.
	 */
	@Override
	public Mapping generateMapping() {
		// The runtime type of the group picks the path: virtual groups need the
		// VirtualProfileRuleSetBuilder cast and the virtual task and functions.
		if (abstractFunctionGroup instanceof VirtualFunctionGroup) {
			return generateMappingOffVirtualFuncGroup();
		}
		return generateMappingOffNonVirtualFuncGroup();

	}

	/**
	 * The null check makes generation happen once. Changing the master flag or run detail after
	 * that has no effect on the returned mapping.
	 */
	private Mapping generateMappingOffVirtualFuncGroup() {
		if (null == mapping) {
			VirtualFunctionGroup virtualFunctionGroup = (VirtualFunctionGroup) abstractFunctionGroup;
			long t1 = System.currentTimeMillis();
			// The assert runs only with assertions enabled. Otherwise a null builder surfaces as a
			// NullPointerException at the createRuleSet call.
			assert virtualFunctionGroup.getRuleSetBuilder() != null;
			if (!isMasterMapping) {
				VirtualProfileRuleSetBuilder virtualRuleSetBuilder = (VirtualProfileRuleSetBuilder) virtualFunctionGroup.getRuleSetBuilder();
				// Record groups pass their own mapping hints. Other groups pass an empty hint
				// list, or use the one-argument overload when they have no virtual functions.
				if (virtualFunctionGroup instanceof VirtualRecordFunctionGroup) {
					virtualRuleSetBuilder.createRuleSet(virtualFunctionGroup.getVirtualProfileTask(),
							virtualFunctionGroup.getVirtualFunctions(), virtualFunctionGroup.getProfileTask().getProfileTunings(),
							virtualFunctionGroup.getProfileTask().getSamplingPolicy(), ((VirtualRecordFunctionGroup) virtualFunctionGroup).getMappingHints());
				} else {
					if (virtualFunctionGroup.getVirtualFunctions().size() == 0) {
						virtualRuleSetBuilder.createRuleSet(virtualFunctionGroup.getVirtualProfileTask());
					} else {
						virtualRuleSetBuilder.createRuleSet(virtualFunctionGroup.getVirtualProfileTask(),
								virtualFunctionGroup.getVirtualFunctions(), virtualFunctionGroup.getProfileTask().getProfileTunings(),
								virtualFunctionGroup.getProfileTask().getSamplingPolicy(), Collections.<MappingTableHint>emptyList());
					}
				}
				// The rule set is created before MappingHandler runs. The handler also receives
				// the hints given to the constructor and whatever run detail was set.
				mapping = MappingConverter.convert(MappingHandler.generateMapping(virtualFunctionGroup, mappingName, mappingHints, runDetail));
			} else {
				// The master path skips rule-set creation entirely, and neither mappingHints nor
				// runDetail reach it.
				mapping = MappingConverter.convert(MasterMappingHandler.generateMasterMapping(abstractFunctionGroup, mappingName));
			}

			// Elapsed milliseconds divided by 1000.0 gives seconds with a fraction, e.g. 2500 ms
			// logs as "2.5(s)".
			LightWeightMappingImpl.log.info("Time taken for generating actual mapping "
					+ mappingName
					+ " for task "
					+ abstractFunctionGroup.getProfileTask().getName()
					+ " = " + ((System.currentTimeMillis() - t1) / 1000.0) + "(s)");
		}

		return mapping;
	}

	private Mapping generateMappingOffNonVirtualFuncGroup() {

		if (null == mapping) {

			FunctionGroup functionGroup = (FunctionGroup) abstractFunctionGroup;

			long t1 = System.currentTimeMillis();
			assert functionGroup.getRuleSetBuilder() != null;

			// The fully qualified name is needed because the imported Mapping type has the same
			// simple name. This is the handler's output before conversion.
			com.valmeto.profiling.mapping.metadata.Mapping profileMapping;
			if (!isMasterMapping) {

				if (functionGroup instanceof RecordFunctionGroup) {
					functionGroup.getRuleSetBuilder().createRuleSet(functionGroup.getProfileTask(), functionGroup.getFunctions(),
							functionGroup.getProfileTask().getProfileTunings(), functionGroup.getProfileTask().getSamplingPolicy(),
							((RecordFunctionGroup) functionGroup).getMappingHints());
				} else {
					// The empty-functions test comes first, so a data domain group with no
					// functions still uses the one-argument overload.
					if (functionGroup.getFunctions().size() == 0) {
						functionGroup.getRuleSetBuilder().createRuleSet(functionGroup.getProfileTask());
					} else if (functionGroup instanceof DataDomainFunctionGroup) {
						// Data domain functions always run without sampling
						final SamplingPolicy samplingPolicy = (SamplingPolicy) SamplingPolicy.ICLASS.create();
						samplingPolicy.setSamplingType("No Sampling");
						functionGroup.getRuleSetBuilder().createRuleSet(functionGroup.getProfileTask(), functionGroup.getFunctions(),
								functionGroup.getProfileTask().getProfileTunings(), samplingPolicy, Collections.<MappingTableHint>emptyList());
					} else
						functionGroup.getRuleSetBuilder().createRuleSet(functionGroup.getProfileTask(), functionGroup.getFunctions(),
								functionGroup.getProfileTask().getProfileTunings(), functionGroup.getProfileTask().getSamplingPolicy(),
								Collections.<MappingTableHint>emptyList());
				}
				profileMapping = MappingHandler.generateMapping(functionGroup, mappingName, mappingHints, runDetail);
				mapping = MappingConverter.convert(profileMapping);
				// DTM optimization is enabled when the task's sampling type is "No Sampling", or
				// when the profile mapping is CDO and the type is "First N Sampling". This reads
				// the task's policy, not the one built for data domain groups, so a data domain
				// group under any other task sampling type does not qualify.
				if (((profileMapping.isCDOMapping() &&
						functionGroup.getProfileTask().getSamplingPolicy().getSamplingType().equals("First N Sampling"))
						|| (functionGroup.getProfileTask().getSamplingPolicy().getSamplingType().equals("No Sampling")))){
					ProfileCommonUtility.enableDTMOptimization(mapping);
				}

			} else {
				mapping = MappingConverter.convert(MasterMappingHandler.generateMasterMapping(functionGroup, mappingName));
			}

			LightWeightMappingImpl.log.info("Time taken for generating actual mapping "
					+ mappingName
					+ " for task "
					+ abstractFunctionGroup.getProfileTask().getName()
					+ " = " + ((System.currentTimeMillis() - t1) / 1000.0) + "(s)");
		}

		return mapping;
	}

	/**
	 * Drilldown (verbose) mappings are executed separately from the other mappings.
	 *
	 * @return true, if the mapping needs to be scheduled synchronously, false otherwise.
	 */
	@Override
	public boolean isSynchronousMapping() {
		// Only verbose (drilldown) groups return false. Every other group type is scheduled
		// synchronously.
		return abstractFunctionGroup.getType() != FunctionGroup.FunctionGroupType.eVerbose;
	}

	boolean isLastMapping() {
		// This is true for exactly the two types ePKFKAnalysisFunction and eRAFunction and false
		// for all others; it is visible only within the package.
		return abstractFunctionGroup.getType() == FunctionGroup.FunctionGroupType.ePKFKAnalysisFunction
				|| abstractFunctionGroup.getType() == FunctionGroup.FunctionGroupType.eRAFunction;
	}

	/**
	 * Returns the number of columns for column function groups, zero otherwise.
	 */
	public int getWeight() {
		int weight = 0;

		// The cast below assumes both column function types are always carried by a
		// ColumnFunctionGroup.
		switch (abstractFunctionGroup.getType()) {
			case eColumnFunction:
			case eColumnFunctionSQL:
				// The weight is the column count, e.g. a column group over 12 columns weighs 12;
				// all other types weigh 0.
				weight = ((ColumnFunctionGroup) abstractFunctionGroup).getColumns().size();
				break;

			default:
				break;
		}

		return weight;
	}

	/**
	 * @return true only if the function group is a SQL offload column function group
	 */
	public boolean isSQLOffloadMapping() {
		return abstractFunctionGroup.getType() == FunctionGroup.FunctionGroupType.eColumnFunctionSQL;
	}

	/**
	 * This must be called before the first generateMapping to change which handler builds the
	 * mapping.
	 */
	public void setMasterMapping(boolean bMasterMapping) {
		this.isMasterMapping = bMasterMapping;
	}

	public AbstractFunctionGroup getFunctionGroup() {
		return this.abstractFunctionGroup;
	}

	@Override
	public String getName() {
		// The name is fixed at construction and matches the name passed to the handlers.
		return mappingName;
	}

	public ProfilingRunDetail getProfilingRunDetail() {
		return runDetail;
	}

	/**
	 * The run detail is read only during generation on the non-master path, so it must be set
	 * before the first generateMapping.
	 */
	public void setProfilingRunDetail(ProfilingRunDetail runDetail) {
		this.runDetail = runDetail;
	}
}
