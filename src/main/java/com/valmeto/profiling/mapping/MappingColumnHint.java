package com.valmeto.profiling.mapping;

import com.valmeto.profiling.services.model.ProfileKeyIdentifier;

import java.util.HashMap;
import java.util.Objects;

/**
 * Used to keep the information of the mapping related information. These
 * information may be used for code path optimization.
 * 
 * For example, like scale and precision information for some data type. The
 * information for data mapping time and pipe creation time generally different.
 * Inside this, the information between multiple ProfileableField which
 * represent the same db column may be union.
 */
public class MappingColumnHint {
	private final String fieldName;
	private long distinctRows;
	private long totalRows;
	private ProfileKeyIdentifier keyIdentifier;
	private String inferredDataType;
	private boolean isSignaturePresent;
	private String minValue;
	private String maxValue;
	private HashMap<String, Long> patterns;
	private String documentedType;

	public MappingColumnHint(String fieldName) {
		this.fieldName = fieldName;
		// -1 means no count has been set yet, so callers must check for a negative value before
		// using either row count.
		this.distinctRows = -1;
		this.totalRows = -1;
		this.isSignaturePresent = false;
		this.keyIdentifier = null;
		// The inferred type starts as an empty string, while min, max and documented type start as
		// null, so absence is tested differently for each.
		this.inferredDataType = "";
		this.minValue = null;
		this.maxValue = null;
		this.patterns = new HashMap<String, Long>();
		this.documentedType = null;
	}

	public void setDistinctRows(long distinctRows) {
		this.distinctRows = distinctRows;
	}

	public void setTotalRows(long totalRows) {
		this.totalRows = totalRows;
	}

	public void setInferredDataType(String inferredDataType) {
		this.inferredDataType = inferredDataType;
	}

	public void setDocumentedType(String documentedType) {
		this.documentedType = documentedType;
	}

	public String getDocumentedType() {
		return documentedType;
	}

	public void setSignaturePresent(boolean isSignaturePresent) {
		this.isSignaturePresent = isSignaturePresent;
	}

	public String getFieldName() {
		return fieldName;
	}

	public long getDistinctRows() {
		return distinctRows;
	}

	public long getTotalRows() {
		return totalRows;
	}

	public void setMinValue(String minValue) {
		this.minValue = minValue;
	}

	public void setMaxValue(String maxValue) {
		this.maxValue = maxValue;
	}

	public String getMinValue() {
		return minValue;
	}

	public String getMaxValue() {
		return maxValue;
	}

	/**
	 * The live map is returned, so callers record patterns by adding to it directly.
	 */
	public HashMap<String, Long> getPatterns() {
		return patterns;
	}

	public String getInferredDataType() {
		return inferredDataType;
	}

	public boolean isSignaturePresent() {
		return isSignaturePresent;
	}

	/**
	 * Some places may not have key information. Create a utility function for
	 * safety.
	 * 
	 * @return
	 */
	public ProfileKeyIdentifier getKeyIdentifier() {
		// The key identifier is created on first request, and there is no setter, so this never
		// returns null and returns the same instance on every later call.
		if (null == this.keyIdentifier) {
			this.keyIdentifier = (ProfileKeyIdentifier) ProfileKeyIdentifier.ICLASS.create();
		}
		return this.keyIdentifier;
	}

	@Override
	public boolean equals(Object obj) {
		boolean isEqual = false;
		if (this == obj) {
			isEqual = true;
		} else if (null == obj || (obj.getClass() != this.getClass())) {
			isEqual = false;
		} else {
			MappingColumnHint mch = (MappingColumnHint) obj;
			// Only the field name decides equality, so two hints for the same column with
			// different statistics are equal. Two null names are also equal.
			if (Objects.equals(mch.getFieldName(), this.getFieldName())) {
				isEqual = true;
			}
		}

		return isEqual;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 7;
		// Only the field name is hashed, to stay consistent with equals. Example: 31 * 7 = 217,
		// plus the name's hash, or 217 for a null name.
		result = prime * result
				+ ((null == this.fieldName) ? 0 : this.fieldName.hashCode());
		return result;
	}

}
