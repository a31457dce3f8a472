package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.common.codepage.CodePage;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.VirtualFunctionDefinition;
import com.valmeto.metadata.profile.VirtualProfileTask;
import com.valmeto.metadata.profile.VirtualProfileableRecord;
import com.valmeto.profiling.common.ProfilingRunDetail;
import com.valmeto.profiling.common.VerboseInternalFilter;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.LightWeightMapping;
import com.valmeto.profiling.mapping.MappingGenerator;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.VirtualRecordSummary;
import com.valmeto.profiling.mapping.designsdk.MappingConverter;
import com.valmeto.profiling.mapping.drilldown.DrilldownMappingGenerator;
import com.valmeto.profiling.mapping.export.ExportMappingGenerator;
import com.valmeto.profiling.mapping.export.ExportProfileResultsMappingGenerator;
import com.valmeto.profiling.mapping.grouping.AbstractFunctionGroup;
import com.valmeto.profiling.mapping.grouping.BatchingCriteria;
import com.valmeto.profiling.mapping.grouping.DataDomainFunctionCriteria;
import com.valmeto.profiling.mapping.grouping.FilterProcessCriteria;
import com.valmeto.profiling.mapping.grouping.FunctionGroup;
import com.valmeto.profiling.mapping.grouping.MultiRecordFunctionCriteria;
import com.valmeto.profiling.mapping.grouping.SQLOffloadCriteria;
import com.valmeto.profiling.mapping.grouping.SinlgeRecordFunctionCriteria;
import com.valmeto.profiling.mapping.grouping.SourceAndFunctionCriteria;
import com.valmeto.profiling.mapping.grouping.StatelessRuleCriteria;
import com.valmeto.profiling.mapping.grouping.ValidationRuleCriteria;
import com.valmeto.profiling.mapping.grouping.VirtualFunctionGroup;
import com.valmeto.profiling.mapping.grouping.VirtualMultiRecordFunctionCriteria;
import com.valmeto.profiling.mapping.grouping.VirtualSourceAndFunctionCriteria;
import com.valmeto.profiling.mapping.utils.ProfileDOMRuleSetBuilder;
import com.valmeto.profiling.mapping.utils.PropertiesReader;
import com.valmeto.profiling.mapping.utils.TargetUtil;
import com.valmeto.profiling.mapping.utils.VirtualProfileRuleSetBuilder;
import com.valmeto.profiling.mapping.utils.VirtualProfileUtil;
import com.valmeto.profiling.services.model.AbstractResultsDrilldownFilter;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.ResultsSummaryDetailFilter;
import com.valmeto.profiling.services.model.StagedResultsDrilldownFilter;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class MappingGeneratorImpl
	implements MappingGenerator
{
	private static ProfilingLogger log = ProfilingLogger.getLogger(MappingGeneratorImpl.class);
	/**
	 * Zero-length type witness for toArray. It is never written to, so one instance is shared.
	 */
	private static final Integer[] EMPTY_INT_ARRAY = new Integer[0];

	@Override
	public Map<LightWeightMapping, List<LightWeightMapping>> generateMapping(ProfileTask profileTask,
			Map<ProfileableRecord, String> sourceConnectionInfo,
			String repositoryName,
			String parentIdentifier,
			List<MappingTableHint> mappingHints,
			ProfilingRunDetail runDetail)
	{
		// This passes a null target connection.
		return generateMapping(profileTask, sourceConnectionInfo, null, repositoryName, parentIdentifier, mappingHints, runDetail);
	}

	@Override
	public Map<LightWeightMapping, List<LightWeightMapping>> generateMapping(VirtualProfileTask virtualProfileTask,
			ConnectInfo targetConnection, String repositoryName, String parentIdentifier,
			List<MappingTableHint> mappingHints, List<VirtualRecordSummary> virtualRecordSummaries)
	{
		long t1 = System.currentTimeMillis();
		log.debug(IdpMsg.MAPPING_GENERATION_STARTED.getInfaMessage().getMessageWithCode());
		// The returned instance is discarded. Only the call itself is needed before building.
		TargetUtil.getInstance(targetConnection);

		Map<LightWeightMapping, List<LightWeightMapping>> mappingGraph = null;
		try {
			VirtualProfileRuleSetBuilder profileRuleSetBuilder = new VirtualProfileRuleSetBuilder(repositoryName,
					parentIdentifier, virtualRecordSummaries);
			profileRuleSetBuilder.setOriginatorName(repositoryName);
			VirtualFunctionGroup vfg = new VirtualFunctionGroup();
			vfg.setType(FunctionGroup.FunctionGroupType.eNone);
			vfg.setProfileTask(virtualProfileTask);
			vfg.setRuleSetBuilder(profileRuleSetBuilder);
			vfg.setTargetConnectInfo(targetConnection);
			// add only enabled
			for (VirtualFunctionDefinition vfDefn : virtualProfileTask.getVirtualFunctionDefinitions()) {
				if (vfDefn.isEnabled())
				{
					vfg.getVirtualFunctions().add(vfDefn);
				}
			}

			// This runs after disabled functions are filtered out and before grouping, so grouping
			// sees only the pruned functions and records.
			dropNonProfilableFields(virtualProfileTask, vfg, virtualRecordSummaries);

			List<VirtualFunctionGroup> virtualFunctionGroups = new ArrayList<VirtualFunctionGroup>();
			virtualFunctionGroups.add(vfg);
			// Each criterion splits the output of the previous one. Changing the order changes the
			// resulting groups and therefore the mappings.
			virtualFunctionGroups = new VirtualSourceAndFunctionCriteria().grouping(virtualFunctionGroups, mappingHints, virtualRecordSummaries);
			virtualFunctionGroups = new VirtualMultiRecordFunctionCriteria().grouping(virtualFunctionGroups, mappingHints, virtualRecordSummaries);
			mappingGraph = constructMappingGraph(vfg, virtualFunctionGroups, mappingHints, null);
			virtualFunctionGroups.clear();

		} catch (Throwable t)
		{
			// Errors are caught too. Everything is logged and rethrown unchecked with the original
			// as cause.
			log.error(t);
			throw new RuntimeException(t);
		}

		log.debug(IdpMsg.MAPPING_GENERATION_COMPLETED.getInfaMessage().getMessageWithCode());
		long t2 = System.currentTimeMillis();
		log.debug(IdpMsg.TIME_MAPPING_GENERATION.getInfaMessage().getMessageWithCode() + (t2-t1) + "(ms)");
		return mappingGraph;

	}

	private void dropNonProfilableFields(VirtualProfileTask virtualProfileTask, VirtualFunctionGroup vfg,
			List<VirtualRecordSummary> virtualRecordSummaries)
	{
		List<VirtualFunctionDefinition> vfdsToBeRemoved = null;
		String droppedVfds = "";
		for (VirtualFunctionDefinition vfd : vfg.getVirtualFunctions())
		{
			List<VirtualProfileableRecord> vprsToBeRemoved = null;
			String droppedVprs = "";
			for (VirtualProfileableRecord vpr : vfd.getVirtualProfileableRecords())
			{
				// Records with an explicit column selection are left as they are. Only all-columns
				// records are checked.
				if (!vpr.isAllColumnsSelected())
				{
					continue;
				}
				VirtualRecordSummary vrs =
						VirtualProfileUtil.getInstance().getVirtualRecordSummary(vpr, virtualRecordSummaries);
				List<VirtualRecordSummary.FieldSummary> fieldSummaries =
						VirtualProfileUtil.getInstance().getFieldSummaries(vpr, vrs);
				// check for invalid field
				int nonProfileableFieldCount = 0;
				for (VirtualRecordSummary.FieldSummary fs : fieldSummaries)
				{
					if (excludeFieldFromVPT(fs))
					{
						nonProfileableFieldCount++;
					}
				}
				// An empty field summary list gives a count of 0, so the record is untouched.
				if (0 < nonProfileableFieldCount)
				{
					// If every field is excluded, the whole record is dropped. Otherwise the
					// record is switched to an explicit list of the valid fields below.
					if (nonProfileableFieldCount == fieldSummaries.size()) // mark the source for removal
					{
						if (null == vprsToBeRemoved)
						{
							vprsToBeRemoved = new ArrayList<VirtualProfileableRecord>();
						}
						vprsToBeRemoved.add(vpr);
						if (!droppedVprs.isEmpty())
						{
							droppedVprs = droppedVprs + ", ";
						}
						droppedVprs = droppedVprs + vrs.getRecordName();

					} else
					{
						String droppedFields = "";
						// Clearing the flag before adding names makes the selected columns the
						// only ones profiled. Names are appended to whatever list is already
						// there.
						vpr.setAllColumnsSelected(false);
						for (VirtualRecordSummary.FieldSummary fs : fieldSummaries)
						{
							if (excludeFieldFromVPT(fs))
							{
								if (!droppedFields.isEmpty())
								{
									droppedFields = droppedFields + ", ";
								}
								droppedFields = droppedFields + fs.getName();
								continue;
							}
							vpr.getSelectedColumns().add(fs.getName());
						}
						log.warn("For profileTask [" + virtualProfileTask.getName() + "], function [" + vfd.getName()
								+ "], source [" + vrs.getRecordName() + "] excluding invalid field(s) ["
								+ droppedFields + "].");
					}
				}
			}

			if (null != vprsToBeRemoved)
			{
				// Records are removed only if at least one remains. When all records of a function
				// fail, the function is marked instead and its records stay.
				if (vprsToBeRemoved.size() < vfd.getVirtualProfileableRecords().size())
				{
					vfd.getVirtualProfileableRecords().removeAll(vprsToBeRemoved);
					log.warn("For profileTask [" + virtualProfileTask.getName() + "], function [" + vfd.getName()
							+ "] excluding invalid source(s) [" + droppedVprs + "].");
				} else
				{
					if (null == vfdsToBeRemoved)
					{
						vfdsToBeRemoved = new ArrayList<VirtualFunctionDefinition>();
					}
					vfdsToBeRemoved.add(vfd);
					if (!droppedVfds.isEmpty())
					{
						droppedVfds = droppedVfds + ", ";
					}
					droppedVfds = droppedVfds + vfd.getName();
				}
			}
		}

		if (null != vfdsToBeRemoved)
		{
			// Functions are removed only if at least one remains. If all fail, nothing is removed
			// and generation continues with them after the warning.
			if (vfdsToBeRemoved.size() < vfg.getVirtualFunctions().size())
			{
				vfg.getVirtualFunctions().removeAll(vfdsToBeRemoved);
				log.warn("For profileTask [" + virtualProfileTask.getName() + "] excluding invalid function(s) ["
						+ droppedVfds + "].");
			} else
			{
				log.warn("For profileTask [" + virtualProfileTask.getName()
						+ "] all enabled functions are invalid!");
			}
		}
	}

	private boolean excludeFieldFromVPT(VirtualRecordSummary.FieldSummary fs)
	{
		// A field is excluded for an unsupported type or a precision above 255. Example: precision
		// 255 is kept and 256 is excluded.
		return !validateProfileableField(fs.getType().getName()) || fs.getPrecision() > 255;
	}

	private boolean validateProfileableField(String fieldType)
	{
		// The match is exact and case-sensitive, so "Binary" is treated as profileable.
		if (fieldType.equals("binary") || fieldType.equals("text")
				|| fieldType.equals("ntext"))
		{
			return false;
		}
		return true;
	}

	@Override
	public Map<LightWeightMapping, List<LightWeightMapping>> generateMapping(ProfileTask profileTask,
			Map<ProfileableRecord, String> sourceConnectionInfo,
			ConnectInfo targetConnection,
			String repositoryName,
			String parentIdentifier,
			List<MappingTableHint> mappingHints,
			ProfilingRunDetail runDetail)
	{
		// A VirtualProfileTask is also a ProfileTask, so it is rejected here. Such tasks have to
		// use the virtual overload.
		if (profileTask instanceof VirtualProfileTask)
		{
			throw new UnsupportedOperationException("Can't generate mapping for VirtualProfileTask");
		}

		long t1 = System.currentTimeMillis();
		log.debug(IdpMsg.MAPPING_GENERATION_STARTED.getInfaMessage().getMessageWithCode());
		// Verbose flags are cleared on the task's own fields before grouping, so grouping and the
		// mappings see them off.
		if (!profileTask.isStageVerbose())
		{
			disableVerbose(profileTask);
		}
		TargetUtil.getInstance(targetConnection);
		Map<LightWeightMapping, List<LightWeightMapping>> mappingGraph = null;
		try
		{
			ProfileDOMRuleSetBuilder profileRuleSetBuilder = new ProfileDOMRuleSetBuilder(repositoryName, parentIdentifier);
			profileRuleSetBuilder.setOriginatorName(repositoryName);
			FunctionGroup fg = new FunctionGroup();
			fg.setType(FunctionGroup.FunctionGroupType.eNone);
			fg.setProfileTask(profileTask);
			fg.setRuleSetBuilder(profileRuleSetBuilder);
			fg.setTargetConnectInfo(targetConnection);
			// The Hive flag is set on the root group before any split.
			fg.setHiveEnabled(ProfileCommonUtility.isHiveProfileTask(profileTask));
			// add only enabled
			for (FunctionDefinition fDefn : profileTask.getFunctionDefinitions()) {
				if (fDefn.isEnabled())
				{
					fg.getFunctions().add(fDefn);
				}
			}

			List<FunctionGroup> functionGroups = new ArrayList<FunctionGroup>();
			functionGroups.add(fg);
			// The criteria are chained in this order, each refining the previous split under the
			// same sampling policy and hints.
			List<FunctionGroup> functionGrps = new SourceAndFunctionCriteria().grouping(functionGroups, profileTask.getSamplingPolicy(), mappingHints);
			functionGrps = new ValidationRuleCriteria().grouping(functionGrps, profileTask.getSamplingPolicy(), mappingHints);
			functionGrps = new StatelessRuleCriteria().grouping(functionGrps, profileTask.getSamplingPolicy(), mappingHints);
			functionGrps = new FilterProcessCriteria().grouping(functionGrps, profileTask.getSamplingPolicy(), mappingHints);
			functionGrps = new SQLOffloadCriteria().grouping(functionGrps, profileTask.getSamplingPolicy(), mappingHints);
			functionGrps = new DataDomainFunctionCriteria().grouping(functionGrps, profileTask.getSamplingPolicy(), mappingHints);
			functionGrps = new BatchingCriteria().grouping(functionGrps, profileTask.getSamplingPolicy(), mappingHints);
			functionGrps = new SinlgeRecordFunctionCriteria().grouping(functionGrps, profileTask.getSamplingPolicy(), mappingHints);
			functionGrps = new MultiRecordFunctionCriteria().grouping(functionGrps, profileTask.getSamplingPolicy(), mappingHints);
			mappingGraph = constructMappingGraph(fg, functionGrps, mappingHints, runDetail);
			functionGrps.clear();

		} catch (Throwable e)
		{
			// Errors are caught too. Everything is logged and rethrown unchecked with the original
			// as cause.
			log.error(e);
			throw new RuntimeException(e);

		}

		log.debug(IdpMsg.MAPPING_GENERATION_COMPLETED.getInfaMessage().getMessageWithCode());
		long t2 = System.currentTimeMillis();
		log.debug(IdpMsg.TIME_MAPPING_GENERATION.getInfaMessage().getMessageWithCode() + (t2-t1) + "(ms)");
		return mappingGraph;
	}

    private Map<LightWeightMapping, List<LightWeightMapping>> constructMappingGraph(AbstractFunctionGroup afg,
			List<?> abstractFunctionGroups, List<MappingTableHint> mappingHints, ProfilingRunDetail runDetail) {
		int nMaxMappingCount = abstractFunctionGroups.size()+1; // create the list initially with additional 1 space for the master mapping if we need to create one
		List<LightWeightMappingImpl> lwMappings = new ArrayList<LightWeightMappingImpl>(nMaxMappingCount);
		Map<LightWeightMapping, List<LightWeightMapping>> mappingGraph = new LinkedHashMap<LightWeightMapping, List<LightWeightMapping>>(nMaxMappingCount);

		// This is set to groups+1 even when no control mapping is created. The packed count below
		// starts from it.
		afg.setNumSessions(nMaxMappingCount);

		// Construct a control mapping if there are more than 1 mapping and no run detail
		if (abstractFunctionGroups.size() > 1 && runDetail == null) {

			LightWeightMappingImpl lwMapping =
 					new LightWeightMappingImpl(afg, mappingHints);

			lwMapping.setMasterMapping(true);
            lwMapping.setProfilingRunDetail(runDetail);
			lwMappings.add(lwMapping);
			// The null value marks a mapping with no children yet. The graph builder replaces it
			// for nodes that receive children, and a LinkedHashMap keeps the root first in
			// iteration order.
			mappingGraph.put(lwMapping, null);

		}

        int nVerboseMappings = 0;
		for (Object absFuncGrp : abstractFunctionGroups) {

			LightWeightMappingImpl lwMapping =
					new LightWeightMappingImpl((AbstractFunctionGroup) absFuncGrp,
							mappingHints);
            lwMapping.setProfilingRunDetail(runDetail);
            lwMappings.add(lwMapping);
			mappingGraph.put(lwMapping, null);

            // Only non-synchronous mappings are counted. This count fills the high 16 bits of the
            // packed session count.
            if (lwMapping.isSynchronousMapping() == false)
                nVerboseMappings++;
		}

		// When there are no groups and no control mapping, an empty map is returned.
		if (lwMappings.size() > 0) {
            constructMappingGraph(lwMappings, mappingGraph, nVerboseMappings);
		}

		return mappingGraph;
	}

	private void disableVerbose(ProfileTask profileTask) {
		List<ProfileableRecord> records = profileTask.getProfileableRecords();
		for (ProfileableRecord record : records)
		{
			List<ProfileableField> fields = record.getProfileableFields();
			for (ProfileableField field : fields)
			{
				field.setVerbose(false);
			}
		}
	}

    // Constructs a graph of mappings to execute on the Data Integration service.
    // This graph is used to control how many mappings we will run in parallel at any gven time
    private void constructMappingGraph(List<LightWeightMappingImpl> mappings,
            Map<LightWeightMapping, List<LightWeightMapping>> mappingGraph, int verboseMappings) {

        // Both values come from properties with defaults 5 and 1. A non-numeric value makes
        // parseInt throw NumberFormatException.
        int maxExecutionConnection = Integer.parseInt(PropertiesReader.getInstance().getProperty("MaxExecutionConnections", "5"));
        int numParallelSessions = Integer.parseInt(PropertiesReader.getInstance().getProperty("MaxParallelColumnBatches", "1"));
        int nParallelMappings = 0;

        LightWeightMapping parentMapping = null;
        LightWeightMapping masterMapping = null;
        List<LightWeightMapping> mappingsToTraverse = new ArrayList<LightWeightMapping>(maxExecutionConnection);

        // the number of verbose mappings is stored in the high 16 bits,
        // the number of remaining mappings in the low 16 bits
        int nTotalMappings = (verboseMappings<<16);
        // The cast applies only to getNumSessions(), not to the difference. The count comes from
        // the first list entry's group, which holds groups+1 when a control mapping was built.
        // Example: 5 groups, 1 asynchronous: (1<<16) + 6 - 1 = 65541, so the high half is 1 and
        // the low half is 5. Both counts must fit in 16 bits for the packing to hold.
        nTotalMappings += (short)mappings.get(0).getFunctionGroup().getNumSessions()-verboseMappings;

        // This overwrites numSessions on every group, including the value set by the caller, so
        // readers of numSessions afterwards see the packed form.
        for(LightWeightMappingImpl mapping:mappings){
            // store the packed mapping counts as the number of sessions
            mapping.getFunctionGroup().setNumSessions(nTotalMappings);
        }

        Set<Integer> mappingstoRemove = new TreeSet<Integer>();

        // we start with master mapping as root
        masterMapping = mappings.remove(0);
        mappingsToTraverse.add(masterMapping);
        // the master mapping should always exist
        mappingGraph.put(masterMapping, new ArrayList<LightWeightMapping>(maxExecutionConnection));

        // This is a level-by-level walk. Each parent is removed right after it is handled, so
        // index stays at 0, and the loop ends when a level yields no children.
        for (int index = 0; index < mappingsToTraverse.size(); index++) {

            parentMapping = mappingsToTraverse.get(index);

            // construct the graph with maxExecutionConnection in each level
            nParallelMappings = maxExecutionConnection;

            // First choice for a parent is SQL offload mappings that are synchronous, have weight
            // 1 and are not last. Up to maxExecutionConnection of them are attached, and they are
            // only recorded for removal here, not removed yet.
            for (int j = 0; j < mappings.size() && nParallelMappings > 0; j++) {
                // check if any sql offload mapping exist that has weight of 1.
                if (mappings.get(j).isSQLOffloadMapping() && mappings.get(j).isSynchronousMapping()
                        && mappings.get(j).getWeight() == 1 && mappings.get(j).isLastMapping() == false) {
                    if (mappingGraph.get(parentMapping) == null)
                        mappingGraph.put(parentMapping, new ArrayList<LightWeightMapping>(
                                maxExecutionConnection));
                    mappingGraph.get(parentMapping).add(mappings.get(j));

                    mappingstoRemove.add(j);
                    nParallelMappings--;
                }
            }

            // no sql offload mapping was attached: attach up to numParallelSessions synchronous mappings
            if (nParallelMappings == maxExecutionConnection) {
                nParallelMappings = numParallelSessions;
                for (int j = 0; j < mappings.size() && nParallelMappings > 0; j++) {
                    if (mappings.get(j).isSynchronousMapping() && mappings.get(j).isLastMapping() == false) {
                        if (mappingGraph.get(parentMapping) == null)
                            mappingGraph.put(parentMapping, new ArrayList<LightWeightMapping>(
                                    maxExecutionConnection));
                        mappingGraph.get(parentMapping).add(mappings.get(j));

                        mappingstoRemove.add(j);
                        nParallelMappings--;
                    }
                }
            }

            // if there is only one mapping left and it's the last mapping and it is synchronous
            // then we will mark it as a synchronous child.
            if (mappings.size() == 1 && mappings.get(0).isLastMapping() && mappings.get(0).isSynchronousMapping()
                    && mappingstoRemove.size() == 0) {

                if (mappingGraph.get(parentMapping) == null)
                    mappingGraph.put(parentMapping, new ArrayList<LightWeightMapping>(maxExecutionConnection));

                if (mappingGraph.get(mappings.get(0)) == null)
                    mappingGraph.put(mappings.get(0), new ArrayList<LightWeightMapping>(maxExecutionConnection));

                mappingGraph.get(parentMapping).add(mappings.get(0));
                nParallelMappings--;
            }

            // we have processed a mapping from mappingsToTraverse list.
            // add it to the graph and remove it
            mappingsToTraverse.remove(index--);   // remove index

            // we have constructed the first level of graph.
            // time to construct the next level of graph
            if (mappingsToTraverse.size() == 0) {
                // The empty array only supplies the element type. toArray allocates one of the
                // right size.
                Integer[] mappingIndices = mappingstoRemove.toArray(EMPTY_INT_ARRAY);
                mappingsToTraverse.clear();
                // traverse from end to so that we don't mess up the removal algorithm
                for (int k = mappingstoRemove.size() - 1; k >= 0; k--) {
                    mappingsToTraverse.add(mappings.get(mappingIndices[k]));
                    mappings.remove((int) mappingIndices[k]);
                }
            }

            // Picks are cleared after every parent. When the last parent of a level has been
            // processed, only the mappings it attached become the next level and leave the pool.
            mappingstoRemove.clear();
        }


        // after constructing the main graph for synchronous mapping execution
        // we will attach all the asynchronous mapping to master mapping
        for (int i = 0; i < mappings.size(); i++) {
            if (mappings.get(i).isSynchronousMapping() == false)
                mappingGraph.get(masterMapping).add(mappings.get(i));
        }

        // This empties the caller's list. Mappings survive only through the graph.
        mappings.clear();
    }

    /**
     * generate a mapping that produces a record count for a given record.
     * @param profileableRecord profilable record
     * @return metadata mapping
     */
    public static synchronized Mapping createRowCountMapping(ProfileableRecord profileableRecord) {
        com.valmeto.profiling.mapping.metadata.Mapping mapping = RowCountMappingHandler.newInstance(profileableRecord).generateMapping();
        return MappingConverter.convert(mapping);
    }

    /**
     * Generates Source Drilldown Mapping Object
     * @param srcDrilldownFilter SourceDrilldownFilter
     * @return metadata mapping
     *
     */
	@Override
	public Mapping generateMapping(AbstractResultsDrilldownFilter srcDrilldownFilter, VerboseInternalFilter internalFilter) {
		DrilldownMappingGenerator drillDownMappingGen = new DrilldownMappingGenerator();
		return drillDownMappingGen.generateMapping(srcDrilldownFilter, internalFilter);
	}

    /**
     * Export a mapping that produces rows from the staged datasets.
     * @param exportFilter export (results) Source Drilldown Filter
     * @param exportFile csv export file
     * @param codePageId identifier for the code page used to encode the export file
     * @param includeHeader true if the header record is exported
	 * @param targetConnection target connection info
	 * @param fieldNames field names of the export file
	 * @param internalFilter internal filter
	 * @return metadata mapping
     */
	@Override
	public Mapping generateDrilldownExportMapping(AbstractResultsDrilldownFilter exportFilter, File exportFile, CodePage codePageId, boolean includeHeader, TargetConnectInfo targetConnection, List<String> fieldNames, VerboseInternalFilter internalFilter) {
        ExportMappingGenerator exportMapGen = new ExportMappingGenerator(codePageId, includeHeader);
		// Staged filters are exported from staged datasets. All other filters go through the
		// source drilldown path.
		if (exportFilter instanceof StagedResultsDrilldownFilter) {
			return exportMapGen.generateStagedDrilldownMapping((StagedResultsDrilldownFilter) exportFilter, exportFile, targetConnection, fieldNames, internalFilter);
		} else {
			return exportMapGen.generateSourceDrilldownMapping(exportFilter, exportFile, internalFilter, targetConnection);
		}
	}

    /**
     * Export a mapping that produces rows from the verbose tables.
     * @param exportFilter export (results) summary detail filter
     * @param exportFile csv export file
     * @param codePageId identifier for the code page used to encode the export file
     * @param includeHeader true if the header record is exported
	 * @param targetConnection target connection info
	 * @param fieldNames field names of the export file
	 * @param internalFilter internal filter
	 * @return metadata mapping
     */
	@Override
	public Mapping generateSummaryExportMapping(ResultsSummaryDetailFilter exportFilter, File exportFile, CodePage codePageId, boolean includeHeader, TargetConnectInfo targetConnection, List<String> fieldNames, VerboseInternalFilter internalFilter) {
        ExportMappingGenerator exportMapGen = new ExportMappingGenerator(codePageId, includeHeader);
		return exportMapGen.generateVerboseSummaryMapping(exportFilter, exportFile, targetConnection, internalFilter);
	}

    /**
     * Export a mapping that produces rows from the verbose tables for select vertual functions and sources.
     * @param exportFilter export (results) summary detail filter
     * @param profileTaskIdentifier identifier of the profile task
     * @param exportFile csv export file
     * @param codePageId identifier for the code page used to encode the export file
     * @param includeHeader true if the header record is exported
	 * @param targetConnection target connection info
	 * @param fieldNames field names of the export file
	 * @param internalFilter internal filter
	 * @return metadata mapping
     */
    public Mapping generateSummaryAllVFExportMapping(ResultsSummaryDetailFilter exportFilter,
					 ProfileTaskIdentifier profileTaskIdentifier,
					 File exportFile,
					 CodePage codePageId,
					 boolean includeHeader,
					 TargetConnectInfo targetConnection,
					 List<String> fieldNames,
					 VerboseInternalFilter internalFilter){
        ExportProfileResultsMappingGenerator exportMapGen = new ExportProfileResultsMappingGenerator(codePageId);
	return exportMapGen.generateVerboseSummaryMapping( exportFilter, profileTaskIdentifier, exportFile,targetConnection, internalFilter);
    }
}
