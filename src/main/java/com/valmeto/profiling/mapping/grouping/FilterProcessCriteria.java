package com.valmeto.profiling.mapping.grouping;

import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.profile.FilterCriteria;
import com.valmeto.metadata.profile.FilterMode;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Class to decide if any filter need to be added to the profile source. Hence
 * this will visit all function groups and get the filter source conditions and
 * call respective methods to get the filter condition.
 * 
 *
 */
public class FilterProcessCriteria extends Criteria {

	@Override
	public List<FunctionGroup> grouping(List<FunctionGroup> functionGroups,
			SamplingPolicy samplingPolicy,
			 List<MappingTableHint> mappingHints) {
		
		for (FunctionGroup fg : functionGroups) {

			// will be having only source filter condition to be added to the
			// field function groups and for others filter would not be used.
            if (fg.getType() == FunctionGroup.FunctionGroupType.eColumnFunction 
                    || fg.getType() == FunctionGroup.FunctionGroupType.eColumnHiveFunction) {

				// Requires at least one column. The record of the first column is used for the
				// whole group.
				ProfileableRecord record = ((ColumnFunctionGroup) fg)
						.getColumns().get(0).getProfileableRecord();
				DataSourceOperation dso = ProfileCommonUtility.getDSO(record);

				String filterCondition = null;

				// source filter for profile source	
				FilterCriteria srcFilter = MappingGenUtil.getEnabledSourceFilter(record);
				if (srcFilter != null) {
					// SQL-mode conditions are used verbatim. Other modes are first checked for
					// ports outside the selected columns, then rewritten for the data source.
					if (srcFilter.getFilterMode().equals(FilterMode.SQL)) {
						filterCondition = srcFilter.getCondition();
					} else {
						
						// collect select fields name
						Set<String> desiredSrcOutputs = new LinkedHashSet<String>();
						// The insertion-ordered set keeps column order and drops duplicate names.
						ColumnFunctionGroup functiongroup = (ColumnFunctionGroup)fg;
						for(ProfileableField field : functiongroup.getColumns())
						{
							desiredSrcOutputs.add(field.getName());
						}						
						
						Set<String>diffPorts = MappingGenUtil.addFilterPorts(srcFilter.getCondition(), desiredSrcOutputs, record);
                        
						// Ports returned by addFilterPorts are added as extra filter columns, so a
						// filter that references a column outside the group can still be
						// evaluated.
						if(diffPorts != null && diffPorts.size() > 0)
						{
							fg.getFilterColumns().addAll(diffPorts);
						}

						filterCondition = MappingGenUtil.ruleDSOOptimization(dso,
								srcFilter.getCondition());                        						
					}					
				}
				// Set to null when no enabled source filter exists, replacing any earlier
				// condition.
				fg.setFilterCondition(filterCondition);
			}
			
		}
		return functionGroups;
	}

}
