package com.valmeto.profiling.mapping.grouping;

import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.utils.PropertiesReader;

import java.util.List;

/**
 * All common objects or operations will be added into this class.
 * 
 */
public abstract class Criteria {
	protected static final int LOW_ROW_COUNT = 100000;

	/**
	 * Abstract method is implemented in the implementing classes.
	 * 
	 * @param functionGroups A list of FunctionGroup.
	 * @param samplingPolicy	The sampling policy.
	 * @return A list of FunctionGroup.
	 */
	public abstract List<FunctionGroup> grouping(
			List<FunctionGroup> functionGroups, SamplingPolicy samplingPolicy,
			List<MappingTableHint> mappingHints);

	protected boolean isLowRowCountSource(ColumnFunctionGroup functionGroup,
			List<MappingTableHint> mappingHints) {
		// The threshold is read on every call, and a non-numeric value throws
		// NumberFormatException. The group needs at least one column.
		int lowRowCount = Integer.parseInt(PropertiesReader.getInstance()
				.getProperty("RowCountThresholdForSingleMapping", String.valueOf(LOW_ROW_COUNT)));
		String recordName = ProfileCommonUtility
				.getSourceName((functionGroup.getColumns().get(0)
						.getProfileableRecord()));
		for (MappingTableHint mappingHint : mappingHints) {
			// The first hint whose record name matches decides. A row count of -1 counts as not
			// low, and with the default threshold 100000 rows counts as low.
			if (mappingHint.getRecordName().equals(recordName)) {
				return mappingHint.getRowCount() == -1 ? false : mappingHint
						.getRowCount() <= lowRowCount;
			}
		}
		// A record with no hint is never treated as low-row-count.
		return false;
	}
}
