package com.valmeto.profiling.mapping.grouping;

import com.valmeto.metadata.profile.FunctionDefinition;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Class which represents a abstraction for a group of function either column or
 * Performance based. This will be the root class for all kind of function grouping.
 * Different kind of type of function grouping for each class will be modeled
 * separately. In the functions property properties representing definitions of
 * all functions will be modeled as abstraction.
 * 
 *
 */
public class FunctionGroup extends AbstractFunctionGroup{    

	/**
         * The Enum FunctionGroupType.
         */
        public enum FunctionGroupType {

		/** The e column function. */
		eColumnFunction, 
		
        /** The e column function sql. */
        eColumnFunctionSQL, 
                /** The e column validation function. */
                eColumnValidationFunction, 
		
		/** The e table function. */
		
		eTableFunction, 
		
		/** The e inter Source function. */
		eInterSourceFunction, 
		
		/** The e verbose. */
		eVerbose, 
		
		/** The e join analysis function. */
		eJoinAnalysisFunction,
		
		/** The e signature function. */
		eSignatureFunction,
		
		/** The e signature post function sql. */
		eSignatureFunctionSQL,
		
		/** The e PK -FK Analysis function. */
		ePKFKAnalysisFunction,
		
		/** The e referential integrity function. */
		eRAFunction,
		
		/** The e semantic function. */
		eSemanticFunction,
		
		/** The e semantic wh function. */
		eSemanticWHFunction,
		
		/** The e semantic sql function. */
		eSemanticSQLFunction,
		
		/**  The e semantic validation function. */
                eSemanticValidationFunction,
                
                /**  The e semantic metadata function. */
                eSemanticMetadataFunction,         
                
                /**
                 * For Hive data source
                 */
                
                eColumnHiveFunction,
                
                /** The semantic BigData function. */
                eSemanticHiveFunction,
                
                /** The semantic BigData Metadata function. */
                eSemanticHiveMetadataFunction,                        
		

		/** The e none. */
		eNone

	}

	/**
	 * The filter condition.
	 */
	private String filterCondition;
	
	/**
	 * Extra column names needed only by the filter condition. Created lazily as an
	 * insertion-ordered set, so names keep first-seen order and repeats are ignored.
	 */
	private Set<String> filterColumns;
	
	/** is hive enabled. */	
	private boolean isHiveEnabled;

	/** The functions. */
	private List<FunctionDefinition> functions;

	/**
	 * False until set; copied into every group split from this one.
	 */
	public boolean isHiveEnabled() {
		return isHiveEnabled;
	}

	public void setHiveEnabled(boolean isHiveEnabled) {
		this.isHiveEnabled = isHiveEnabled;
	}



	/**
	 * Gets the function definition.
	 *
	 * @return the function definition
	 */
	public List<FunctionDefinition> getFunctions() {
		// Created lazily. Callers change the returned list in place, so it is the group's own
		// storage, not a copy.
		if (functions == null) {
			functions = new ArrayList<FunctionDefinition>();
		}
		return functions;
	}

	
    public void setFilterCondition(String condition) {
        this.filterCondition = condition;
    }

    public String getFilterCondition() {
        return this.filterCondition ;
    }
    
    /**
     * Never returns null; callers add into the returned set directly.
     */
    public Set<String> getFilterColumns() {
    	if(filterColumns == null)
    	{
    		filterColumns = new LinkedHashSet<String>();
    	}
		return filterColumns;
	}


}
