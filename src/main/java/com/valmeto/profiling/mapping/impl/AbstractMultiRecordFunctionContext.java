/*
 * Collects a function key, a list of record keys, and for each record key an ordered list of
 * distinct field keys. The record key list is filled only through the list that getRecordKeyList
 * returns.
 */
package com.valmeto.profiling.mapping.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractMultiRecordFunctionContext {

	protected String functionKey;
	protected List<String> recordKeyList;
	protected Map<String,List<String>> recordFieldKeyMap;

	public  AbstractMultiRecordFunctionContext() {
		recordKeyList = new ArrayList<String>();
		recordFieldKeyMap = new HashMap<String, List<String>>();
	}

	public void setFunctionKey(String functionKey){
		this.functionKey = functionKey;
	}

	public String getFunctionKey() {
		return (this.functionKey);
	}

	public List<String> getRecordKeyList() {
		return (this.recordKeyList);
	}

	/**
	 * Returns null for a record key that has never had a field added.
	 */
	public List<String> getFieldKeys(String recordKey) {
		return (this.recordFieldKeyMap.get(recordKey));
	}

	/**
	 * Creates the record's list on first use and skips repeats, so adding "f1" twice for "r1"
	 * leaves ["f1"].
	 */
	public void addFieldKeys(String recordKey, String fieldKey) {
		List<String> fieldKeys = this.recordFieldKeyMap.get(recordKey);
		if (null == fieldKeys) {
			fieldKeys = new ArrayList<String>();
			this.recordFieldKeyMap.put(recordKey, fieldKeys);
		}
		if (!fieldKeys.contains(fieldKey)) {
			fieldKeys.add(fieldKey);
		}
	}


}
