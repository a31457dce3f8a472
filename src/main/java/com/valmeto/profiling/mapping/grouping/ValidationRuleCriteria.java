/*
 * Splits column function groups of unsampled profiles that read from relational sources, so that
 * each validation rule over profiled columns gets its own validation-function group carrying SQL
 * for the rule. grouping filters the groups, extracts a source signature, and asks the validator
 * about each field processor that has a profiled output. A rule is split out when its virtual
 * columns have physical inputs and ValidationRuleData can turn the rule and the source filters
 * into SQL; createNewFunctionGroup then moves those columns and their functions into a new group.
 * Original groups left with no columns are removed, and the new groups are appended to the
 * caller's list, which is changed in place.
 */
package com.valmeto.profiling.mapping.grouping;

import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.sourcespec.DerivedFieldSet;
import com.valmeto.metadata.common.sourcespec.SourceSpec;
import com.valmeto.metadata.common.sourcespec.dataobject.CDOSourceSpec;
import com.valmeto.metadata.common.sourcespec.mapplet.MappletSourceSpec;
import com.valmeto.metadata.profile.FieldFunction;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecUtils;
import com.valmeto.platform.utils.sourcespecconverter.impl.SourceSpecUtilsImpl;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.rule.ValidationRuleValidator;
import com.valmeto.profiling.mapping.rule.ValidationRuleValidatorImpl;
import com.valmeto.profiling.mapping.utils.ProfileDOMRuleSetBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ValidationRuleCriteria extends Criteria
{
    @Override
    public List<FunctionGroup> grouping(List<FunctionGroup> functionGroups, SamplingPolicy samplingPolicy, List<MappingTableHint> mappingHints)
    {
        //check for no sampling
        if (!"No Sampling".equals(samplingPolicy.getSamplingType()))
        {
            return functionGroups;
        }
        // Names of the current group's columns, cleared at the end of each group's iteration.
        Set<String> profileColumns = new LinkedHashSet<String>();
        // Virtual rule columns for one processor; cleared after each processor whether or not a
        // group was created.
        Set<ProfileableField> ruleColumns = new LinkedHashSet<ProfileableField>();
        SourceSpecUtils srcSpecUtil = new SourceSpecUtilsImpl();
        List <FunctionGroup> newFunctionGroups = new ArrayList<FunctionGroup>();
        // The current group's record, taken from its first column and used for the DSO lookup and
        // for rule conversion.
        ProfileableRecord  record = null;
        for ( int i=0; i< functionGroups.size(); i++ )
        {
            FunctionGroup functionGrp = functionGroups.get(i);
            
            // Unlike the stateless split, existing validation groups are not excluded by type;
            // only Hive-enabled, non-column, semantic and stage-verbose groups are skipped.
            if ( functionGrp.isHiveEnabled() || 
                 !(functionGrp instanceof ColumnFunctionGroup) || 
                 functionGrp.getType() == FunctionGroup.FunctionGroupType.eSemanticFunction ||
                 functionGrp.getProfileTask().isStageVerbose() ) 
            {
                continue;
            }
            
            record = ((ColumnFunctionGroup)functionGrp).getColumns().get(0).getProfileableRecord();
            SourceSpec sourceSpec  = record.getSourceSpec();
            if (isLowRowCountSource((ColumnFunctionGroup)functionGrp, mappingHints) || sourceSpec instanceof MappletSourceSpec || sourceSpec instanceof CDOSourceSpec ) 
            { 
                continue;
            }
            
            DataSourceOperation dso = ProfileCommonUtility.getDSO(record);
            // Only a plain relational read qualifies. No DSO, another DSO type, a relational query
            // table or a multi-instance DSO leaves the group unsplit, and this check is what lets
            // the cast in ValidationRuleData.convertRule succeed.
            if ( dso == null || !(dso instanceof ReadRelationalDataSourceOperation)
                             || ProfileCommonUtility.isRelationalQueryTable(dso)
                             || ProfileCommonUtility.isMultiInstanceDSO(dso))
            {
                    continue;
            }
            
            for (ProfileableField field : ((ColumnFunctionGroup)functionGrp).getColumns()) {
                profileColumns.add(field.getName());
             }
            
            // 1. Create SourceSpecSignature
            SourceSpecSignature signature = srcSpecUtil.extractSignature(sourceSpec);
            
            ValidationRuleValidator vrv = new ValidationRuleValidatorImpl(signature);
            Set<SourceSpecSignature.FieldProcessor> fieldProcessors = signature.getDerivedFieldSets();
            // index pairs each signature processor with the source spec's derived field set at the
            // same position.
            int index = -1;
            for (SourceSpecSignature.FieldProcessor fieldProcessor:  fieldProcessors)
            {
                index++;
                
                // No single-input or cardinality check applies here; any processor with a profiled
                // output is considered.
                boolean isRuleSelected = false;
                for (SourceSpecSignature.ProcessorOutputField outputField: fieldProcessor.getOutputFields())
                {
                    if (profileColumns.contains(outputField.getName())) {
                        isRuleSelected = true;
                        break;
                    }
                }
                if (isRuleSelected) {
                    
                    if (vrv.isValidationRule((DerivedFieldSet) sourceSpec.getDerivedFieldSets().get(index)))
                    {
                        // from column function group, we can get original message input field then reatrieve table field by virtual field .
                        List<ProfileableField> inputFields = new ArrayList<ProfileableField>();
                        for ( ProfileableField field : ((ColumnFunctionGroup)functionGrp).getColumns() )
                        {
                            ProfileableField virtualfield =null;
                            //find all the virtual output fields
                            for (SourceSpecSignature.ProcessorOutputField outputField: fieldProcessor.getOutputFields())
                            {                                
                                if ( field.isProfileable() && field.isVirtual() && field.getName().equals(outputField.getName()))
                                {
                                    virtualfield = field;
                                    break;
                                }
                            }
                            
                            if ( virtualfield != null )
                            {
                                ruleColumns.add(virtualfield);
                                
                                for ( SourceSpecSignature.ProcessorInputBinding procInputField : fieldProcessor.getInputBindings() )
                                {
                                    for ( ProfileableField sourceField : field.getProfileableRecord().getProfileableFields())
                                    {
                                        // Virtual record fields are excluded, so a rule fed only
                                        // by other virtual columns yields no inputs and no new
                                        // group.
                                        if (procInputField.getOutputField().getName().equals(sourceField.getName()) && !sourceField.isVirtual())
                                        {
                                            inputFields.add(sourceField);
                                        }
                                    }
                                }
                            }
                        }
                        if ( inputFields.size() >0 )
                        {
                            // A fresh instance is made for each rule. If conversion fails, no
                            // group is created and the rule's columns stay in the original group.
                            ValidationRuleData vrd = new ValidationRuleData();

                            if (vrd.convertRule(record,(DerivedFieldSet) sourceSpec.getDerivedFieldSets().get(index)))
                            {
                                // The new group is typed as a validation-function group and
                                // carries the converted SQL.
                                ColumnFunctionGroup newCfg = this.createNewFunctionGroup((ColumnFunctionGroup)functionGrp, false, functionGrp.getFunctions(), FunctionGroup.FunctionGroupType.eColumnValidationFunction, ruleColumns, inputFields);
                                newCfg.setValidationRuleData(vrd);
                                newFunctionGroups.add(newCfg);
                            }
                            
                        }
                    }
                    ruleColumns.clear();
                    // An emptied original group is removed and i is stepped back, so the group
                    // that shifts into its slot is not skipped.
                    if (((ColumnFunctionGroup)functionGrp).getColumns().size() == 0)
                    {
                        functionGroups.remove(functionGrp);
                        i--;
                    }
                }
             }
            profileColumns.clear();
          }
        // New groups are appended only after the loop, so this pass never revisits them.
        functionGroups.addAll(newFunctionGroups);
        newFunctionGroups.clear();
        return functionGroups;
    }
    
    /**
     * Moves every function of fg that targets a rule column, and the rule columns themselves, into
     * a new batched group. The new group gets a fresh rule set builder built from fg's repository
     * name, parent identifier and originator name, and it takes fg's target connection info.
     */
    private ColumnFunctionGroup createNewFunctionGroup(ColumnFunctionGroup fg,
            boolean isVerboseEnabled, List<FunctionDefinition> functionDefinitions,
            FunctionGroup.FunctionGroupType funcGrpType, Set<ProfileableField> batchFields, List<ProfileableField> inputField)
    {
        ColumnFunctionGroup newFunctionGrp = new ColumnFunctionGroup();
        newFunctionGrp.setIsBatched(true);
        newFunctionGrp.setProfileTask(fg.getProfileTask());
        newFunctionGrp.setType(funcGrpType);
        for (FunctionDefinition fd : fg.getFunctions()) {
            if (batchFields.contains(((FieldFunction) fd).getProfileField())) {
                newFunctionGrp.getFunctions().add(fd);
            }
        }
        // Removal runs after the loop so fg's function list is not changed while it is being
        // iterated.
        fg.getFunctions().removeAll(newFunctionGrp.getFunctions());

        ProfileDOMRuleSetBuilder profileRuleSetBuilder = new ProfileDOMRuleSetBuilder(
                fg.getRuleSetBuilder().getRepositoryName(), fg.getRuleSetBuilder().getParentIdentifier());
        // use original rule set to split there
        profileRuleSetBuilder.setOriginatorName(fg.getRuleSetBuilder().getOriginatorName());

        newFunctionGrp.setRuleSetBuilder(profileRuleSetBuilder);

        newFunctionGrp.getColumns().addAll(batchFields);
        fg.getColumns().removeAll(batchFields);

        //copy the function group level properties from original to splited function group.
        newFunctionGrp.setVerboseEnabled(isVerboseEnabled);
        newFunctionGrp.setTargetConnectInfo(fg.getTargetConnectInfo());
        return newFunctionGrp;
    }
}
