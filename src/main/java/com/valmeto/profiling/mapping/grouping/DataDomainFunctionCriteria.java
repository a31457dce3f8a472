package com.valmeto.profiling.mapping.grouping;

import com.valmeto.metadata.profile.DataDomainInferenceTuning;
import com.valmeto.metadata.profile.FieldFunction;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.ProfileTuning;
import com.valmeto.metadata.profile.ProfileableDataDomain;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.utils.ProfileDOMRuleSetBuilder;
import com.valmeto.profiling.mapping.utils.PropertiesReader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class which creates the function groups related to data domain functions. This
 * will honor the configurable value for how many data domain functions has to
 * be grouped together and how many data domains can be accommodated in a
 * mapping/session.
 *
 */
public class DataDomainFunctionCriteria extends Criteria {

    /**
     * The domain threshold.
     */
    private final int domainThreshold;
    
    /**
     * The columnThreshold.
     */    
    private final int columnThreshold;
    
    /**
     * The batch size.
     */
    private final int bSize;
    
    /**
     * The low row count.
     */
    private final int lowRowCount;

    /**
     * Instantiates a new data domain function criteria.
     */
    public DataDomainFunctionCriteria() {
        // Each limit is read once per instance from the properties file, falling back to the given
        // default; a value that is not an integer makes parseInt throw NumberFormatException.
        lowRowCount = Integer.parseInt(PropertiesReader.getInstance().getProperty("RowCountThresholdForSingleMapping", String.valueOf(LOW_ROW_COUNT)));
        domainThreshold = Integer.parseInt(PropertiesReader.getInstance().getProperty("MaxDataDomains", "50"));		
        columnThreshold = Integer.parseInt(PropertiesReader.getInstance().getProperty("DomainMappingColumnThreshold", "20"));		
        bSize = Integer.parseInt(PropertiesReader.getInstance().getProperty("DomainMappingColumnBatchSize", "2"));
    }

    /**
     * Semantic groups are moved out of the input list, filtered, split into sessions and appended
     * back. The input list is changed in place and returned. When every semantic group is
     * discarded, the result holds only the non-semantic groups.
     */
    @Override
    public List<FunctionGroup> grouping(List<FunctionGroup> functionGroups, SamplingPolicy samplingPolicy,
    		List<MappingTableHint> mappingHints) {
    	    									
    	List<DataDomainFunctionGroup> semFuncGroups = new ArrayList<DataDomainFunctionGroup>();
    	// Removing shifts later entries left, so the index steps back to avoid skipping one.
    	for (  int  i  = 0 ; i  <  functionGroups.size() ;  i ++) 
    	{
    	    if (functionGroups.get(i).getType() == FunctionGroup.FunctionGroupType.eSemanticFunction || functionGroups.get(i).getType() == FunctionGroup.FunctionGroupType.eSemanticHiveFunction)
    	    {
    	    	semFuncGroups.add((DataDomainFunctionGroup)functionGroups.remove(i));
    	        i--;
    	    }
    	  
    	}   	   	
    	
    	// discard the column groups which has no data domains associated		
    	for(int k=0; k< semFuncGroups.size(); k++)
		{
    		DataDomainFunctionGroup dominGrp = semFuncGroups.get(k);
    		if(dominGrp.getDataDomainMap().size() == 0)
    		{
    			semFuncGroups.remove(k);
    			k--;
    		}
		}
		// The semantic groups were already taken out of the list, so they are not part of this
		// result.
		if(semFuncGroups.size()== 0) return functionGroups;
 
		// Defaults used when the profile task carries no DataDomainInferenceTuning; the inference
		// flags then stay false.
		long maxRows= 0;
		boolean isAllRows = false;
		float minConfidence = 0;
		boolean isMetaDataEnabled = false;
		boolean isDataEnabled = false;
		
		if(semFuncGroups.size() > 0)
		{
			// The tuning and inference flags come from the first group's profile task and its
			// first selected domain, and are applied to every group.
			DataDomainFunctionGroup semFunc =  semFuncGroups.get(0);
			for(ProfileTuning tuning: semFunc.getProfileTask().getProfileTunings())
			{
				if(tuning instanceof DataDomainInferenceTuning)
				{
					DataDomainInferenceTuning ddTuning = ((DataDomainInferenceTuning)tuning);
					maxRows = ddTuning.getMaxRows();
					isAllRows = ddTuning.isAllRows();
					minConfidence = ddTuning.getMinimumConfidencePercent();
				}
				
				isDataEnabled =  ((ProfileableDataDomain)semFunc.getProfileTask().getSelectedDomains().get(0)).isDataBasedInference();
				isMetaDataEnabled =  ((ProfileableDataDomain)semFunc.getProfileTask().getSelectedDomains().get(0)).isMetaDataBasedInference();
			}
		}
		

		// discard or enable only one validation feature for the data domains
		for(int k=0; k< semFuncGroups.size(); k++)
		{
			// A group is kept only if some domain has a membership rule for an enabled inference
			// kind. When both kinds are enabled and a group supports only one, the other flag is
			// switched off for all later groups and the rest of the method. Group order therefore
			// affects which groups survive.
			DataDomainFunctionGroup dominGrp = semFuncGroups.get(k);
			Iterator<ProfileableDataDomain> pDomains = dominGrp.getDataDomainMap().values().iterator();
			boolean isValidDataMapping = false;
			boolean isValidMetaDataMapping = false;


			while (pDomains.hasNext() )
			{
				ProfileableDataDomain pDomain = pDomains.next();
				if (pDomain.getDataDomain()!= null 
						&& pDomain.getDataDomain().getDataDomainMembershipDefn()!= null)
				{
					if(isDataEnabled && (pDomain.getDataDomain().getDataDomainMembershipDefn().getDataMembershipRule()!= null))
					{
						isValidDataMapping = true;
					}
					
					if(isMetaDataEnabled && (pDomain.getDataDomain().getDataDomainMembershipDefn().getMetaDataMembershipRule()!= null))
					{
						isValidMetaDataMapping = true;
					}										
				}
			}
			
			// validate data domain inference request
			if(isDataEnabled && isMetaDataEnabled)
			{
				if(!isValidDataMapping && !isValidMetaDataMapping)
				{
					semFuncGroups.remove(k);
					k--;
				}
				else if(isValidDataMapping && !isValidMetaDataMapping)
				{
					isMetaDataEnabled = false;
				}
				else if(isValidMetaDataMapping && !isValidDataMapping)
				{
					isDataEnabled = false;
				}
			}
			else if(isDataEnabled && !isValidDataMapping)
			{
				semFuncGroups.remove(k);
				k--;
			}
			else if(isMetaDataEnabled && !isValidMetaDataMapping)
			{
				semFuncGroups.remove(k);
				k--;
			}	
					
		}
	
		// Every group may have failed validation above.
		if(semFuncGroups.size()== 0) return functionGroups;
		
		DataDomainFunctionGroup metaDataGrp = null;
		// handle validate check box of  data domain inference only one should be enabled
		List<DataDomainFunctionGroup> validationGrps = createNewValidateFunction(semFuncGroups);
		if(validationGrps.size() > 0) 
		{
			functionGroups.addAll(validationGrps);
		}
		else
		{
			// if metadata is enabled there should be only one session for that with all data domain all columns
			if(isMetaDataEnabled)
			{
				// The metadata session uses only the first group's functions and columns, with a
				// copy of its domain map.
				metaDataGrp = (DataDomainFunctionGroup) createSemanticFunctionGroup(semFuncGroups.get(0), semFuncGroups.get(0).getFunctions());
				if(metaDataGrp.getType() == FunctionGroup.FunctionGroupType.eSemanticHiveFunction)
					metaDataGrp.setType(FunctionGroup.FunctionGroupType.eSemanticHiveMetadataFunction);
				else
					metaDataGrp.setType(FunctionGroup.FunctionGroupType.eSemanticMetadataFunction);
			}
			
			// in case data inference is enabled first separate based on domain count
			if(isDataEnabled)
			{
				for (DataDomainFunctionGroup semGrp:semFuncGroups)
				{
					semGrp.setMaxRows(maxRows);
					semGrp.setAllRows(isAllRows);
					semGrp.setMinConfidence(minConfidence);

					// based on this decide the batch size
					int domainSize = domainThreshold;
					int colSize = columnThreshold;
					if(isAllRows)
					{
						boolean isLowSource = isLowRowCountSource(semGrp,mappingHints);
						if(!isLowSource)
						{
							colSize = bSize;
						}
					}
					else if(semGrp.getMaxRows() > lowRowCount)
					{
						colSize = bSize;					
					}
					
					// Do not slice hive function groups.
					if(semGrp.getType() == FunctionGroup.FunctionGroupType.eSemanticHiveFunction)
					{
						functionGroups.add(semGrp);
						continue;
					}
					
					// separate out those which has lot of domains;
					// each of the domainSize data domains in each of these would be
					// separated into multiple function groups again. 
	
					List<FunctionGroup> domainFgs = createNewDomainFunctionGroup(semGrp,domainSize);

					// The split runs in two steps: first by domain count, then each resulting
					// group by column count.
					functionGroups.addAll(createNewFunctionGroups(domainFgs,colSize));
				}
			}
			
			// add the meta data related session to the function groups.
			if(metaDataGrp != null)
			{
				functionGroups.add(metaDataGrp);				
			}							
		}
		
		// Every group, semantic or not, records the final group count plus one. A lone group keeps
		// whatever value it already had.
		if(functionGroups.size() > 1) 
		{
			for(int i = 0; i < functionGroups.size(); i++)
			{
				functionGroups.get(i).setNumSessions(functionGroups.size()+1);
			}
		}
		return functionGroups;
    }
 
    /**
     * Creates the new domain function group.
     *
     * @param fg the data domain function group to split
     * @param domainSize the maximum number of data domains per group
     * @return the list
     */
    @SuppressWarnings("unchecked")
	private List<FunctionGroup> createNewDomainFunctionGroup(DataDomainFunctionGroup fg, int domainSize)
    {
    	// Returns ceil(domains / domainSize) groups. Each one carries all of fg's functions and
    	// columns and only its own slice of domains. Example: 120 domains with domainSize 50 gives
    	// 3 groups.
    	List<FunctionGroup> retGrps = new ArrayList<FunctionGroup>();
		// When fg is small enough it is returned itself, not a copy.
		if(fg.getDataDomainMap().size() > domainSize)
		{
			int totalGrps = fg.getDataDomainMap().size();
			while(totalGrps > 0)
			{
				DataDomainFunctionGroup newFunctionGrp = new DataDomainFunctionGroup();
				ProfileDOMRuleSetBuilder newRuleSetBuilder = new ProfileDOMRuleSetBuilder(fg.getRuleSetBuilder().getRepositoryName(), 
						fg.getRuleSetBuilder().getParentIdentifier());
				newRuleSetBuilder.setOriginatorName(fg.getRuleSetBuilder().getOriginatorName());
				
				newFunctionGrp.setTargetConnectInfo(fg.getTargetConnectInfo());
				newFunctionGrp.setProfileTask(fg.getProfileTask());
				newFunctionGrp.setRuleSetBuilder(newRuleSetBuilder);
				newFunctionGrp.setType(fg.getType());
				newFunctionGrp.setMaxRows(fg.getMaxRows());
				newFunctionGrp.setAllRows(fg.isAllRows());
				newFunctionGrp.setMinConfidence(fg.getMinConfidence());
				newFunctionGrp.setHiveEnabled(fg.isHiveEnabled());
				newFunctionGrp.getFunctions().addAll(fg.getFunctions());				
				for (FunctionDefinition fdef: fg.getFunctions())
				{
					FieldFunction fieldFunc = (FieldFunction) fdef;
					newFunctionGrp.getColumns().add(fieldFunc.getProfileField());
				}
				totalGrps -= domainSize;
				retGrps.add(newFunctionGrp);
			}
			
			//map the domains now to these domain function groups.
			Iterator<Map.Entry<Integer, ProfileableDataDomain>> itr= fg.getDataDomainMap().entrySet().iterator();
		    
	        while( itr.hasNext())
	        {
	            Map.Entry<Integer, ProfileableDataDomain> entry =  itr.next();
	            // Keys are treated as 1-based positions running up to the map size. With
	            // domainSize 50, keys 1..50 go to group 0, 51..100 to group 1 and 101..120 to
	            // group 2. Key 0 maps to -1 and is skipped.
	            int lstIdx = entry.getKey()/domainSize;
	            if(entry.getKey()%(domainSize) == 0)
	            		lstIdx--;
	            if(lstIdx >= 0)
	            {
	            	((DataDomainFunctionGroup)retGrps.get(lstIdx)).getDataDomainMap().put(entry.getKey(), entry.getValue());
	            }

	        }
		}
		else
		{
			retGrps.add(fg);
		}		
		
		return retGrps;
	}


	/**
	 * Creates the new function group.
	 * @param fg The function Group.
	 * @param colSize The maximum number of columns per group.
	 * @return functionGroups	The function Groups afer creating new groups.
	 */
    @SuppressWarnings("unchecked")
	private List<FunctionGroup> createNewFunctionGroups(List<FunctionGroup> fg, int colSize) {

        // Groups with more columns than colSize are cut into batches of colSize enabled functions.
        // Example: 5 enabled functions with colSize 2 gives groups of 2, 2 and 1. Disabled
        // functions are dropped from batches but kept in groups that are not split.
        List<FunctionGroup> retGrps = new ArrayList<FunctionGroup>();
		List<FunctionDefinition> batchfuncDefs;
		for(int i =0; i <fg.size(); i++)
		{       	
			DataDomainFunctionGroup semfg =(DataDomainFunctionGroup) fg.get(i);
			if(semfg.getColumns().size() > colSize)
			{					        					        
				batchfuncDefs = new ArrayList<FunctionDefinition>();
				for (FunctionDefinition funcDef : semfg.getFunctions())
				{
					if(funcDef.isEnabled())
						batchfuncDefs.add(funcDef);
					if(batchfuncDefs.size() == colSize)
					{
						retGrps.add(createSemanticFunctionGroup(semfg,batchfuncDefs));
						// Clearing does not affect the group just built, because its own list
						// received the elements through addAll.
						batchfuncDefs.clear();
	        		}
				}
				
				// add the left out function definitions also. 
				if(batchfuncDefs.size() > 0)
				{
					retGrps.add(createSemanticFunctionGroup(semfg,batchfuncDefs));
					batchfuncDefs.clear();
				}
					 
				// The split group is also removed from the caller's list fg.
				fg.remove(i);
				i--;
				semfg = null;
			}
			else
			{
				retGrps.add(semfg);
			}

		}
		return retGrps;
	}

	/**
	 * Creates the semantic function group.
	 * @param semfg The function Group.
	 * @param funcDefs The function definitions for the new group.
	 * @return newFunctionGrp	The new function Group.
	 */
    private FunctionGroup createSemanticFunctionGroup(
            DataDomainFunctionGroup semfg,
            List<FunctionDefinition> funcDefs) {

		// The copy gets its own rule set builder, with the same repository, parent and originator.
		// It shares the profile task and connect info references, and receives a fresh copy of the
		// domain map entries.
		DataDomainFunctionGroup newFunctionGrp = new DataDomainFunctionGroup();
		ProfileDOMRuleSetBuilder newRuleSetBuilder = new ProfileDOMRuleSetBuilder(semfg.getRuleSetBuilder().getRepositoryName(),
                semfg.getRuleSetBuilder().getParentIdentifier());
		newRuleSetBuilder.setOriginatorName(semfg.getRuleSetBuilder().getOriginatorName());
		
		newFunctionGrp.setTargetConnectInfo(semfg.getTargetConnectInfo());
		newFunctionGrp.setProfileTask(semfg.getProfileTask());
		newFunctionGrp.setRuleSetBuilder(newRuleSetBuilder);
		newFunctionGrp.setType(semfg.getType());
		newFunctionGrp.setMaxRows(semfg.getMaxRows());
		newFunctionGrp.setAllRows(semfg.isAllRows());
		newFunctionGrp.setMinConfidence(semfg.getMinConfidence());
		newFunctionGrp.setHiveEnabled(semfg.isHiveEnabled());
		newFunctionGrp.getFunctions().addAll(funcDefs);
		
		for (FunctionDefinition fdef: funcDefs)
		{
			// Every definition passed in must be a FieldFunction, or the cast throws
			// ClassCastException.
			FieldFunction fieldFunc = (FieldFunction) fdef;
			newFunctionGrp.getColumns().add(fieldFunc.getProfileField());
		}
		
		newFunctionGrp.getDataDomainMap().putAll(semfg.getDataDomainMap());
				
		return newFunctionGrp;
	}

    /**
     * Creates a separate function group for validate function so that the data domain metadata based function
     * valuse and  data domain data inference function values are not mixed with validation function result.
     *
     * @param semGrps the list of the function grpups.
     * @return a new list function groups with validate field function separated.
     */
    @SuppressWarnings("unchecked")
	private List<DataDomainFunctionGroup> createNewValidateFunction(
            List<DataDomainFunctionGroup> semGrps) {

    	List<DataDomainFunctionGroup> validateGrps = new ArrayList<DataDomainFunctionGroup>();
    	List<FunctionDefinition> validateFunctions = new ArrayList<FunctionDefinition>();
    	// Captured before any removal, so the validation group takes its settings and domains from
    	// the first group even if that group is later dropped for having no functions left.
    	DataDomainFunctionGroup actualFunc = null;
    	if(semGrps.size()> 0)
    	{
    		actualFunc = semGrps.get(0);
    	}
		for(int i =0; i < semGrps.size(); i++)
		{
			DataDomainFunctionGroup semFunc = semGrps.get(i);
			for(int j =0; j < semFunc.getFunctions().size(); j++)
			{
				FunctionDefinition funcDef = semFunc.getFunctions().get(j);
				if(funcDef.isValidateFunction())
				{
					// The removal shifts later functions left, so j steps back. The validate
					// functions of all groups end up in one list.
					validateFunctions.add(semFunc.getFunctions().remove(j));
					j--;
				}			
			}
			
			if(semFunc.getFunctions().size() == 0)
			{
				semGrps.remove(i);
				i--;
			}
			
		}
		
		if(validateFunctions.size() > 0 && actualFunc != null)
		{
			DataDomainFunctionGroup validateSemFunc = (DataDomainFunctionGroup) createSemanticFunctionGroup(actualFunc, validateFunctions);
			validateSemFunc.setValidation(true);
			validateGrps.add(validateSemFunc);
		}	
		return validateGrps; 
	}

}
