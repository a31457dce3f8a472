package com.valmeto.profiling.mapping.grouping;

import com.valmeto.metadata.profile.ProfileableField;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a process where function definitions together with
 * their corresponding field has done grouped into some categories. All these
 * function groups along with all columns are partitioned for parallel execution.
 * It was decided on following basis
 * 1. Number of parallel mappings needs to be executed
 * 2. Distribution of functions and columns into mappings.
 */
public class ColumnFunctionGroup extends FunctionGroup {

	/**
	 * Column lists are created lazily and returned live, so callers add to and read them directly.
	 */
	private List<ProfileableField> columns;
	private List<ProfileableField> dependentColumns;
	/**
	 * Verbose is on by default. Batching turns it off when verbose fields are moved into a
	 * separate group.
	 */
	private boolean isVerboseEnabled = true;
	/**
	 * Set on groups created by BatchingCriteria so that a later pass does not split them again.
	 */
	private boolean isBatched = false;
	/**
	 * Picks the larger of the PWX batch size and the column threshold for PWX sources.
	 */
	private boolean isLowVolumeFlag = false;
	private ValidationRuleData validationRuleData;


	/**
	 * Returns the list of columns in the function group.
	 * 
	 * @return the columns
	 */
	public List<ProfileableField> getColumns() {
		if (this.columns == null) {
			this.columns = new ArrayList<ProfileableField>();
		}
		return columns;
	}
	
	/**
	 * Returns the list of dependent columns of the function group.
	 * 
	 * @return the dependent columns
	 */
	public List<ProfileableField> getDependentColumns() {
		if (this.dependentColumns == null) {
			this.dependentColumns = new ArrayList<ProfileableField>();
		}
		return dependentColumns;
	}
		

	public boolean isVerboseEnabled() {
		return isVerboseEnabled;
	}

	public void setVerboseEnabled(boolean isVerboseEnabled) {
		this.isVerboseEnabled = isVerboseEnabled;
	}
	
	public boolean isBatched() {
		return this.isBatched;
	}
	
	public void setIsBatched(boolean isBatched) {
		this.isBatched = isBatched;
	}

	public void setIsLowVolumeFlag (boolean isLowVolume) {
		this.isLowVolumeFlag = isLowVolume;
	}
	public boolean  getIsLowVolumeFlag () {
		return isLowVolumeFlag;
	}
	/**
	 * Gets the Rule Data of the function group.
	 * @return ValidationRuleData 
	 */
	public ValidationRuleData getValidationRuleData() {
		return validationRuleData;
	}
	
	/**
	 * Sets the Rule Data of the function group.
	 * @param validationRuleData 
	 */
	public void setValidationRuleData(ValidationRuleData validationRuleData) {
			this.validationRuleData = validationRuleData;
	}


}
