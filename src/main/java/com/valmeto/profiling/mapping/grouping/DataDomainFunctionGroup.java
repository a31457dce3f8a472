package com.valmeto.profiling.mapping.grouping;

import com.valmeto.metadata.profile.ProfileableDataDomain;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class DataDomainFunctionGroup.
 */
public class DataDomainFunctionGroup extends ColumnFunctionGroup {	
	
	/** The data domain map. */
	private Map<Integer, ProfileableDataDomain> mapDataDomain;
	
	/** The max rows. */
	private long maxRows;
	
	/** The min confidence. */
	private float minConfidence;	
	
	/** The is validation. */
	private boolean isValidation;
	
	/** The is all rows. */
	private boolean isAllRows;

	/**
	 * Checks if is all rows.
	 *
	 * @return true, if is all rows
	 */
	public boolean isAllRows() {
		return isAllRows;
	}

	/**
	 * Sets the all rows.
	 *
	 * @param isAllRows the new all rows
	 */
	public void setAllRows(boolean isAllRows) {
		this.isAllRows = isAllRows;
	}

	/**
	 * Checks if is validation.
	 *
	 * @return true, if is validation
	 */
	public boolean isValidation() {
		return isValidation;
	}

	/**
	 * Sets the validation.
	 *
	 * @param isValidation the new validation
	 */
	public void setValidation(boolean isValidation) {
		this.isValidation = isValidation;
	}


	/**
	 * Gets the data domain map.
	 *
	 * @return the data domain map
	 */
	public Map<Integer, ProfileableDataDomain> getDataDomainMap()
	{
		// Created lazily, so callers never get null and can add entries directly.
		if(mapDataDomain == null)
		{
			mapDataDomain = new HashMap<Integer, ProfileableDataDomain>();
		}
		return mapDataDomain;
	}

	/**
	 * Gets the max rows.
	 *
	 * @return the max rows
	 */
	public long getMaxRows() {
		// Zero until set; the criteria copy it from DataDomainInferenceTuning.
		return maxRows;
	}

	/**
	 * Sets the max rows.
	 *
	 * @param maxrows the new max rows
	 */
	public void setMaxRows(long maxrows) {
		this.maxRows = maxrows;
	}

	/**
	 * Gets the min confidence.
	 *
	 * @return the min confidence
	 */
	public float getMinConfidence() {
		return minConfidence;
	}

	/**
	 * Sets the min confidence.
	 *
	 * @param minConfidence the new min confidence
	 */
	public void setMinConfidence(float minConfidence) {
		this.minConfidence = minConfidence;
	}
}
