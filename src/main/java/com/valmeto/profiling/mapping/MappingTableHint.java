package com.valmeto.profiling.mapping;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * MappingTableHint is a container of multiple 
 * MappingColumnHint information of a particular table.
 */
public class MappingTableHint {
	/**
	 * It is source id for which the profile run is performed.
	 */
	private final String sourceId;
	/**
	 * It is profile table name for which the profile run is performed.
	 */
	private final String recordName;
	
	/**
	 * Key:- Field Name.
	 * Value:- Mapping field hint.
	 */
	final private Map<String,MappingColumnHint> mappingHintMap;
	
	/**
	 * Number of rows in the table.
	 */
	private long rowCount;
	
	public MappingTableHint(String sourceId,String recordName) {
		this.sourceId = sourceId;
		this.recordName = recordName;
		// A LinkedHashMap keeps field hints in the order they were added.
		this.mappingHintMap = new LinkedHashMap<String, MappingColumnHint>();
	}
	
	public String getSourceId() {
		return sourceId;
	}

	public String getRecordName() {
		return recordName;
	}
	
	public MappingColumnHint getFieldHint(String fieldName) {
		return mappingHintMap.get(fieldName);
	}
	
	public void addFieldHint(MappingColumnHint fieldHint) {
		// Hints are keyed by field name. Adding a second hint with the same name replaces the
		// first, and getFieldHint returns null for names never added.
		mappingHintMap.put(fieldHint.getFieldName(), fieldHint);
	}

	/**
	 * Stays 0 until set, unlike the -1 used by column hints.
	 */
	public long getRowCount() {
		return rowCount;
	}

	public void setRowCount(long rowCount) {
		this.rowCount = rowCount;
	}

}
