/*
 * Splits column function groups of profiles run without sampling, so that each stateless rule's
 * output columns are profiled together with the physical column that feeds the rule. grouping
 * walks the caller's list and skips groups it cannot split. For each remaining group it extracts a
 * source signature and looks for single-input field processors whose outputs are profiled and
 * whose input column passes the low-cardinality check against the mapping hints. The matching
 * virtual columns and their functions move into one batched group per input field; a map lets
 * later rules on the same input extend that group through updateColumnFunctionGroup. Emptied
 * groups are removed and the new groups are appended to the caller's list, which is changed in
 * place and returned.
 */
package com.valmeto.profiling.mapping.grouping;

import com.valmeto.metadata.common.sourcespec.DerivedFieldSet;
import com.valmeto.metadata.common.sourcespec.SourceSpec;
import com.valmeto.metadata.common.sourcespec.dataobject.CDOSourceSpec;
import com.valmeto.metadata.common.sourcespec.mapplet.MappletSourceSpec;
import com.valmeto.metadata.profile.FieldFunction;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecUtils;
import com.valmeto.platform.utils.sourcespecconverter.impl.SourceSpecUtilsImpl;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.MappingColumnHint;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.rule.StatelessRuleValidator;
import com.valmeto.profiling.mapping.rule.StatelessRuleValidatorImpl;
import com.valmeto.profiling.mapping.utils.ProfileDOMRuleSetBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StatelessRuleCriteria extends Criteria
{
    /**
     * Byte budget for a rule's input column, 2,097,152. For example, precision 100 with 20,000
     * distinct rows gives 2,000,000 and qualifies, while 30,000 rows gives 3,000,000 and does not.
     */
    private static final int LOW_CARDINALITY_MEM= 2* 1024* 1024;    //2 MB
    
    /**
     * grouping function groups according to sampling policy and the stateless rule.
     */
    @Override
    public List<FunctionGroup> grouping(List<FunctionGroup> functionGroups, SamplingPolicy samplingPolicy, List<MappingTableHint> mappingHints)
    {
        //check for no sampling
        if (!"No Sampling".equals(samplingPolicy.getSamplingType()))
        {
            // Any sampling type other than the exact string checked here returns the list
            // untouched, so sampled profiles are never split.
            return functionGroups;
        }
        // Names of the current group's columns, refilled for each group and cleared at the end of
        // its iteration; used to tell which processors feed profiled output.
        Set<String> profileColumns = new LinkedHashSet<String>();
        // Virtual output columns for one rule at a time; cleared after each processor so columns
        // never leak into the next rule's group.
        Set<ProfileableField> ruleColumns = new LinkedHashSet<ProfileableField>();
        
        SourceSpecUtils srcSpecUtil = new SourceSpecUtilsImpl();
        List <FunctionGroup> newFunctionGroups = new ArrayList<FunctionGroup>();
        // Keys are physical input fields, so every stateless rule in this call that reads the same
        // input column ends up in one shared new group, whichever original group it came from.
        Map<ProfileableField, FunctionGroup> columnFunctionGrpMap = new HashMap<ProfileableField, FunctionGroup>();
        
        // An index loop is used because groups are removed from the list mid-loop; i is stepped
        // back after a removal so the group that shifts into the slot is not skipped.
        for ( int i=0; i< functionGroups.size(); i++ )
        {
            FunctionGroup functionGrp = functionGroups.get(i);
            // Hive-enabled, non-column, validation, semantic and stage-verbose groups are left as
            // they are.
            if ( functionGrp.isHiveEnabled() || 
                 !(functionGrp instanceof ColumnFunctionGroup) || 
                 functionGrp.getType() == FunctionGroup.FunctionGroupType.eColumnValidationFunction ||
                 functionGrp.getType() == FunctionGroup.FunctionGroupType.eSemanticFunction ||
                 functionGrp.getProfileTask().isStageVerbose() ) 
            {
                continue;
            }
            
            // The first column's record is taken as the source for the whole group, so the group
            // must have at least one column here.
            SourceSpec sourceSpec  = ((ColumnFunctionGroup)functionGrp).getColumns().get(0).getProfileableRecord().getSourceSpec();
            // Groups flagged by the inherited low-row-count check, and groups with mapplet or
            // data-object sources, are not split.
            if (isLowRowCountSource((ColumnFunctionGroup)functionGrp, mappingHints) || sourceSpec instanceof MappletSourceSpec || sourceSpec instanceof CDOSourceSpec ) 
            { 
                continue;
            }
            for (ProfileableField field : ((ColumnFunctionGroup)functionGrp).getColumns()) {
                profileColumns.add(field.getName());
             }
            
            // 1. Create SourceSpecSignature
            SourceSpecSignature signature = srcSpecUtil.extractSignature(sourceSpec);
            
            StatelessRuleValidator srv = new StatelessRuleValidatorImpl(signature);
            Set<SourceSpecSignature.FieldProcessor> fieldProcessors = signature.getDerivedFieldSets();
            // index pairs each processor with the source spec's derived field set at the same
            // position, so the two sequences are expected to line up.
            int index = -1;
            for (SourceSpecSignature.FieldProcessor fieldProcessor:  fieldProcessors)
            {
                index++;
                // Only processors reading exactly one input field are candidates, because the new
                // group is keyed by that single input.
                if (fieldProcessor.getInputBindings().size() != 1) {
                    continue;
                }
                // 3. Decide if stateless rule should be selected or not
                boolean isRuleSelected = false;
                for (SourceSpecSignature.ProcessorOutputField outputField: fieldProcessor.getOutputFields())
                {
                    // A processor is considered only if at least one of its outputs is a column
                    // this group profiles.
                    if (profileColumns.contains(outputField.getName())) {
                        isRuleSelected = true;
                        break;
                    }
                }
                if (isRuleSelected) {
                    //check on cardinality
                    boolean isLowCardinality = true;
                    for ( SourceSpecSignature.ProcessorInputBinding inputBinding : fieldProcessor.getInputBindings())
                    {                        
                        // Every input binding must pass the cardinality check; a binding whose
                        // record or column has no hint makes the rule ineligible.
                        isLowCardinality = isLowCardinality && this.isLowCarinalityColumn( 
                                                                        ProfileCommonUtility.getSourceName((((ColumnFunctionGroup)functionGrp).getColumns().get(0).getProfileableRecord())),
                                                                        inputBinding.getOutputField().getName(), 
                                                                        (int) inputBinding.getOutputField().getPrecision(),  
                                                                        mappingHints);
                    }
                    
                    // Both conditions must hold: the input column fits the memory budget, and the
                    // validator accepts the derived field set at the same position as stateless.
                    if ( isLowCardinality && srv.isStatelessRule((DerivedFieldSet) sourceSpec.getDerivedFieldSets().get(index)))
                    {
                        //direct all columns which are fed into this processor into the function group.
                        ProfileableField inputField = null;
                        for ( ProfileableField field : ((ColumnFunctionGroup)functionGrp).getColumns() )
                        {
                            //find all the msg output fields
                            for (SourceSpecSignature.ProcessorOutputField outputField: fieldProcessor.getOutputFields())
                            {
                                // Only profileable virtual columns whose names match a processor
                                // output become rule columns.
                                if ( field.isProfileable() && field.isVirtual() && 
                                                                     field.getName().equals(outputField.getName()))
                                {
                                    ruleColumns.add(field);
                                    break;
                                }
                            }
                            
                            //find out one msg input field from all msg input field
                            if ( inputField == null )
                            {
                                // The input field is looked up only until it is found, from the
                                // record of the group column being scanned, and is then kept for
                                // the remaining columns.
                                for ( SourceSpecSignature.ProcessorInputBinding procInputField : fieldProcessor.getInputBindings() )
                                {
                                    for ( ProfileableField sourceField : field.getProfileableRecord().getProfileableFields())
                                    {
                                        // Matching is by name against all of the record's fields,
                                        // so the first field named like the binding's output is
                                        // taken, virtual or not.
                                        if (procInputField.getOutputField().getName().equals(sourceField.getName()))
                                        {
                                            inputField = sourceField;
                                            break;
                                        }
                                    }
                                }                                
                            }
                        }
                        assert (inputField != null && !inputField.isVirtual());
                        // The first rule for this input field creates the group; later rules for
                        // the same field, even from other groups, are merged into it.
                        if (columnFunctionGrpMap.get(inputField) == null)
                        {
                            ColumnFunctionGroup newCfg = this.createNewFunctionGroup((ColumnFunctionGroup)functionGrp, false, functionGrp.getFunctions(), FunctionGroup.FunctionGroupType.eColumnFunction, ruleColumns, inputField);
                            //add in the input field
                            newCfg.getColumns().add(inputField);
                            newFunctionGroups.add(newCfg);
                            columnFunctionGrpMap.put(inputField, newCfg);
                        }
                        else
                        {
                            this.updateColumnFunctionGroup((ColumnFunctionGroup)columnFunctionGrpMap.get(inputField), functionGrp.getFunctions(), ruleColumns, (ColumnFunctionGroup) functionGrp);
                        }
                        
                    }
                    ruleColumns.clear();
                    // If the split left the original group with no columns, it is dropped, i is
                    // stepped back, and the rest of its processors are not scanned.
                    if (((ColumnFunctionGroup)functionGrp).getColumns().size() == 0)
                    {
                        functionGroups.remove(functionGrp);
                        i--;
                        break;
                    }
                    
                }
             }
            profileColumns.clear();
           
          }
        // New groups are appended only after the loop, so this pass never revisits them.
        functionGroups.addAll(newFunctionGroups);

        // Clearing the local list does not affect the groups already appended to functionGroups.
        newFunctionGroups.clear();
        return functionGroups;
    } 
   
    /**
     * Moves every function of fg that targets a rule column or the input field into a new batched
     * group. The rule columns become dependent columns of the new group, and they are removed from
     * fg's columns together with the input field.
     */
    private ColumnFunctionGroup createNewFunctionGroup(ColumnFunctionGroup fg,
            boolean isVerboseEnabled, List<FunctionDefinition> functionDefinitions,
            FunctionGroup.FunctionGroupType funcGrpType, Set<ProfileableField> batchFields, ProfileableField inputField)
    {
        ColumnFunctionGroup newFunctionGrp = new ColumnFunctionGroup();
        newFunctionGrp.setIsBatched(true);
        newFunctionGrp.setProfileTask(fg.getProfileTask());
        newFunctionGrp.setType(funcGrpType);
        for (FunctionDefinition fd : fg.getFunctions()) {
            // Functions are matched by the field they profile; the input field is compared by
            // reference.
            if (batchFields.contains(((FieldFunction) fd).getProfileField()) ||  inputField == ((FieldFunction) fd).getProfileField()) {
                newFunctionGrp.getFunctions().add(fd);
            }
        }
        // Removal runs after the loop so fg's function list is not changed while it is being
        // iterated.
        fg.getFunctions().removeAll(newFunctionGrp.getFunctions());

        // The new group gets its own rule set builder, built from the original's repository name
        // and parent identifier and given the original's originator name.
        ProfileDOMRuleSetBuilder profileRuleSetBuilder = new ProfileDOMRuleSetBuilder(
                fg.getRuleSetBuilder().getRepositoryName(), fg.getRuleSetBuilder().getParentIdentifier());
        // use original rule set to split there
        profileRuleSetBuilder.setOriginatorName(fg.getRuleSetBuilder().getOriginatorName());

        newFunctionGrp.setRuleSetBuilder(profileRuleSetBuilder);
        
        newFunctionGrp.getDependentColumns().addAll(batchFields);
        fg.getColumns().removeAll(batchFields);
        fg.getColumns().remove(inputField);
        
        //copy the function group level properties from original to splited function group.
        newFunctionGrp.setVerboseEnabled(isVerboseEnabled);
        newFunctionGrp.setTargetConnectInfo(fg.getTargetConnectInfo());
        return newFunctionGrp;
    }  
    /**
     * Merges a further rule into an existing split group. Functions from the given list that
     * target the rule columns are appended to it, and the columns join its dependent columns. Both
     * the columns and the functions are then removed from the original group.
     */
    private void updateColumnFunctionGroup(ColumnFunctionGroup fg,
             List<FunctionDefinition> functionDefinitions, Set<ProfileableField> batchFields, ColumnFunctionGroup originalFuncGrp )
    {
        for (FunctionDefinition fd : functionDefinitions) {
            if (batchFields.contains(((FieldFunction) fd).getProfileField())) {
                fg.getFunctions().add(fd);
            }
        }
        fg.getDependentColumns().addAll(batchFields);        
        originalFuncGrp.getColumns().removeAll(batchFields);
        // removeAll is run against every function in the split group, including ones moved
        // earlier; those are no longer in the original list and are simply not found.
        originalFuncGrp.getFunctions().removeAll(fg.getFunctions());
    }
    
    /**
     * Checks whether the column's distinct rows times its precision stay below the low cardinality memory limit.
     */
    private boolean isLowCarinalityColumn(String recordName, String columnName, int precision, List<MappingTableHint> mappingHints)
    {
        // -1 means no distinct-row count is known; a hint that reports -1 makes the column count
        // as not low cardinality.
        long distinctness = -1;
        // With no table hint for the record, or no hint for the column in it, the result is false.
        for ( MappingTableHint mappingHint : mappingHints )
        {
            if ( !mappingHint.getRecordName().equals(recordName) )
            {
                continue;
            }
            MappingColumnHint colHint= mappingHint.getFieldHint(columnName);
            if ( colHint != null )
            {
                distinctness = colHint.getDistinctRows();
                if ( distinctness == -1 )
                {
                    return false;
                }
                // precision is widened to long by the multiplication, so large row counts do not
                // overflow int.
                return (LOW_CARDINALITY_MEM > precision * distinctness);
            }
            // only the record's first table hint is consulted
            break;
        }
        return false;
    }    
}
