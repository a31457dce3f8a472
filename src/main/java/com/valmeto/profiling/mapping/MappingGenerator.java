package com.valmeto.profiling.mapping;

import com.valmeto.metadata.common.codepage.CodePage;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.VirtualProfileTask;
import com.valmeto.profiling.common.ProfilingRunDetail;
import com.valmeto.profiling.common.VerboseInternalFilter;
import com.valmeto.profiling.services.model.AbstractResultsDrilldownFilter;
import com.valmeto.profiling.services.model.ResultsSummaryDetailFilter;
import com.valmeto.profiling.services.model.TargetConnectInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * This interface exposes common APIs to MDM which can generate the mapping for
 * profiling. It generates the mappings to be used for following operations.
 * <ul>
 * <li>Regular Drill down.</li>
 * <li>Export data.</li>
 * <li>Live drill down mapping creation</li>
 * <li>Live drill down to user specified table export.</li>
 * </ul>
 */
public interface MappingGenerator {
	/**
	 * This API is used to generate drill down mapping based on the specified
	 * filters.
	 * 
	 * @param drillDataFilter
	 *            Container of rowData object at DS level specifing the drilldown
	 *            filter.
	 * @param verboseFilter
	 *            Filter applied to verbose data.
	 * @return Constructed mapping.
	 */
	public Mapping generateMapping(AbstractResultsDrilldownFilter drillDataFilter,
			VerboseInternalFilter verboseFilter);

	/**
	 * This API is used to generate drill down export mapping based on the
	 * specified drill down filters.
	 * 
	 * @param drillDataFilter
	 *            Container of rowData object at DS level specifing the drilldown
	 *            filter.
	 * @param exportFile
	 *            User specified export file name and location.
	 * @param encoding
	 *            Encoding of the target it is only valid for excel and text
	 *            files.
	 * @param isOverwrite
	 *            Overwite file if exist.
	 * @param targetConnection
	 *            target connection where the exports the data be written.
	 * @param visibleColumnList
	 *            Export the following list of column only.
	 * @return Constructed mapping.
	 */
	public Mapping generateDrilldownExportMapping(AbstractResultsDrilldownFilter drillDataFilter,
			File exportFile, CodePage encoding, boolean isOverwrite, TargetConnectInfo targetConnection,
			List<String> visibleColumnList, VerboseInternalFilter verboseFilter);

	/**
	 * Mapping generator export to export rowData summary information. This mapping
	 * is used for generating exports of rowData summary.
	 * 
	 * @param rowDataSummaryFilter
	 *            It is container of summary information.
	 * @param exportFile
	 *            User specified export file name and location.
	 * @param encoding
	 *            Encoding of the target it is only valid for excel and text
	 *            files.
	 * @param isOverwrite
	 *            Overwite file if exist.
	 * @param targetConnection
	 *            target connection where the exports the data be written.
	 * @param visibleColumnList
	 *            Export the following list of column only.
	 * @return
	 */
	public Mapping generateSummaryExportMapping(ResultsSummaryDetailFilter rowDataSummaryFilter,
			File exportFile, CodePage encoding, boolean isOverwrite, TargetConnectInfo targetConnection,
			List<String> visibleColumnList, VerboseInternalFilter verboseFilter);

	/**
	 * Builds the profile task's mappings with file output named from exportFileNameBase under
	 * exportPath. Each key mapping is paired with a list of further mappings. This is the relation
	 * that LightWeightMapping describes between pipeline and splitter mappings. The mapping hints
	 * carry per-table and per-column information.
	 */
	public Map<LightWeightMapping, List<LightWeightMapping>> generateMapping(ProfileTask profileTask,
			Map<ProfileableRecord, String> profileRecordToPlatformTableName, String exportFileNameBase,
			String exportPath, List<MappingTableHint> mappingHints, ProfilingRunDetail profilingRunDetail);

	/**
	 * Same result shape as the file variant. Output goes to tableName in schemaName on connectInfo
	 * instead of to files.
	 */
	public Map<LightWeightMapping, List<LightWeightMapping>> generateMapping(ProfileTask profileTask,
			Map<ProfileableRecord, String> profileRecordToPlatformTableName, ConnectInfo connectInfo, String tableName,
			String schemaName, List<MappingTableHint> mappingHints, ProfilingRunDetail profilingRunDetail);

	/**
	 * Variant for a virtual profile task. vrSummaryList supplies record, field and key summaries,
	 * and it takes no ProfilingRunDetail.
	 */
	public Map<LightWeightMapping, List<LightWeightMapping>> generateMapping(VirtualProfileTask virtualProfileTask,
			ConnectInfo exportConnectInfo, String tableName, String schemaName,
			List<MappingTableHint> mappingHints,
			List<VirtualRecordSummary> vrSummaryList);
}
