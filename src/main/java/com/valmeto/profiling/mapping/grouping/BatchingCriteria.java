/*
 * Splits column function groups into smaller batched groups, so that a profile with many columns
 * is spread over several groups instead of one per column or one huge group. The constructor reads
 * batch sizes from `PropertiesReader`, and `grouping` chooses a batch size for each unbatched
 * column group from its group type, source row count and source kind. It then replaces the group
 * with batches of plain fields, an optional verbose-only group and groups for rule and expression
 * columns. New groups are appended to the same list the loop walks and are marked batched, so they
 * are skipped when reached.
 */
package com.valmeto.profiling.mapping.grouping;

import com.valmeto.metadata.common.sourcespec.BoundExpression;
import com.valmeto.metadata.common.sourcespec.DerivedFieldSet;
import com.valmeto.metadata.common.sourcespec.ExpressionSet;
import com.valmeto.metadata.common.sourcespec.RuleBinding;
import com.valmeto.metadata.common.sourcespec.RuleOutput;
import com.valmeto.metadata.common.sourcespec.SourceSpec;
import com.valmeto.metadata.common.sourcespec.dataobject.CDOSourceSpec;
import com.valmeto.metadata.common.sourcespec.datasourceoperation.DSOSourceSpec;
import com.valmeto.metadata.common.sourcespec.mapplet.MappletSourceSpec;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.profile.FieldFunction;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.metadata.pwx.asooperation.ReadWritePWXASOOperation;
import com.valmeto.metadata.relational.sourcespec.TableSourceSpec;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;
import com.valmeto.profiling.mapping.utils.ProfileDOMRuleSetBuilder;
import com.valmeto.profiling.mapping.utils.PropertiesReader;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This criteria will add the function definitions as a batch  to the
 * FunctionGroup. This will avoid large number of mappings being
 * generated.
 * 
 */
public class BatchingCriteria extends Criteria {
	/** The batch size for each function group. */
	private final int batchSize;
	/** The threshold for low volume mapping. */
	private final int columnsThreshold;
	/** The Batch size for pwx source */
	private final int batchSizePwx;
	/** Fields with a precision above this value keep the group out of the SQL column function type. */
	private static final int MAX_VF_PUSHDOWN_PRECISION = 5000;
	
	/**
	 * The local defaults apply only when a property fails to parse; any value parsed before a
	 * `NumberFormatException` is kept. If `ColumnsPerMapping` itself fails, the three values stay
	 * 1, 50 and 5. The PWX size otherwise defaults to the parsed `ColumnsPerMapping`.
	 */
	public BatchingCriteria() {
		int bSize = 1;
		int numColumns = 50;
		int bSizePwx =  5;
		try {
			bSize = Integer.parseInt(PropertiesReader.getInstance().getProperty("ColumnsPerMapping", "5"));
			numColumns = Integer.parseInt(PropertiesReader.getInstance().getProperty("ColumnsThreshold", "50"));	
			bSizePwx = Integer.parseInt(PropertiesReader.getInstance().getProperty("ColumnsPerMappingForPWXSource", String.valueOf(bSize)));
		} catch (NumberFormatException e) { 
			// keep the values read so far
		}
		this.batchSize = bSize;
		this.columnsThreshold = numColumns;
		this.batchSizePwx = bSizePwx;
	}
	
	/**
	 * It will add the function definition as a batch to the
	 * FunctionGroup. This will avoid large number of mappings being
	 * generated.
	 * 
	 * @param functionGroups A list of FunctionGroup.
	 * @param samplingPolicy The sampling policy.
	 * @return A list of FunctionGroup.
	 */
	@Override
	public List<FunctionGroup> grouping(List<FunctionGroup> functionGroups, SamplingPolicy samplingPolicy,
			List<MappingTableHint> mappingHints) {
		// These sets are reused for every group and cleared before use; insertion order keeps the
		// column order and a field is held once even if added twice.
		Set<ProfileableField> batchFields = new LinkedHashSet<ProfileableField>();
		Set<ProfileableField> batchVerboseFields = new LinkedHashSet<ProfileableField>();
		
		for (int i=0; i < functionGroups.size(); i++) {
			if (functionGroups.get(i).isHiveEnabled())
				continue;
			if (functionGroups.get(i) instanceof ColumnFunctionGroup) {
				int bSize = this.batchSize;
				ColumnFunctionGroup fg = (ColumnFunctionGroup)functionGroups.get(i);
				if (fg.isBatched())
					continue;
				// The first column's record stands for the whole group, so each group reaching
				// here must have at least one column.
				SourceSpec sourceSpec = fg.getColumns().get(0).getProfileableRecord().getSourceSpec();
				if (sourceSpec instanceof MappletSourceSpec ||
						sourceSpec instanceof CDOSourceSpec ||
						(sourceSpec instanceof DSOSourceSpec && ProfileCommonUtility.isMultiInstanceDSO(((DSOSourceSpec)sourceSpec).getSourceDso())))
					continue;
				

				// The SQL column type starts at one column per batch, but a low row count source
				// still raises it to the threshold below.
				if (fg.getType() == FunctionGroup.FunctionGroupType.eColumnFunctionSQL) {
					bSize = 1;
				}
				if (isLowRowCountSource(fg, mappingHints)) {
					bSize = this.columnsThreshold;
				}
				// For a PWX source, -1 leaves the group unbatched. A low-volume group takes the
				// larger of the two sizes, e.g. PWX 5 and threshold 50 give 50.
				if( (sourceSpec instanceof DSOSourceSpec) &&  (((DSOSourceSpec)sourceSpec).getSourceDso() instanceof ReadWritePWXASOOperation) )
				{
					if (batchSizePwx == -1){
						continue;
					} else if (fg.getIsLowVolumeFlag()){
						bSize = (batchSizePwx > this.columnsThreshold)? batchSizePwx : this.columnsThreshold;
					}else {
						bSize = batchSizePwx;
					}	
				} 				
				
				if ((fg.getType() == FunctionGroup.FunctionGroupType.eColumnFunction && 
						(samplingPolicy.getSamplingType().equals("First N Sampling") || 
								samplingPolicy.getSamplingType().equals("No Sampling"))) ||
								(fg.getType() == FunctionGroup.FunctionGroupType.eColumnFunctionSQL && 
								samplingPolicy.getSamplingType().equals("No Sampling"))) {
					//For table and data source operation sources, the verbose fields are grouped
					//into one separate verbose function group instead of the batches.
					boolean isbatchVerboseEnabled = false;
					// Only table and data source operation sources put verbose fields in a
					// separate group; other sources keep them in the normal batches.
					if(sourceSpec instanceof TableSourceSpec || sourceSpec instanceof DSOSourceSpec){
					 isbatchVerboseEnabled = true;
					}
					// A group that fits in one batch is left as is unless verbose staging is on
					// and it holds a virtual column.
					if (fg.getColumns().size() > bSize || isDrilldownStagedForRuleColumn(fg)) {
						batchFields.clear();
						batchVerboseFields.clear();
						for (ProfileableField field : fg.getColumns()) {
							// Virtual columns are kept out of the plain batches; they are grouped
							// by `createNewColumnFunctionGroupForVirtualColumns` below.
							if (field.isProfileable() && !field.isVirtual())
								batchFields.add(field);
							if (field.isVerbose())
							{
								if (isbatchVerboseEnabled)
									batchVerboseFields.add(field);
								else
									batchFields.add(field);
							}
							// A batch is emitted as soon as it reaches the size, e.g. 12 fields
							// with size 5 give batches of 5 and 5, and the 2 left over are flushed
							// after the loop.
							if (batchFields.size() == bSize) {
								functionGroups.add(createNewFunctionGroup(fg, !isbatchVerboseEnabled, fg.getFunctions(), fg.getType(), batchFields));
								batchFields.clear();
							}
						}
						if (batchFields.size() > 0) {
							functionGroups.add(createNewFunctionGroup(fg, !isbatchVerboseEnabled, fg.getFunctions(), fg.getType(), batchFields));
							batchFields.clear();
						}
						if(isbatchVerboseEnabled && batchVerboseFields.size()>0)
						{
							// The verbose-only group carries no function definitions and has
							// verbose enabled.
							List<FunctionDefinition> fds = Collections.emptyList();
							functionGroups.add(createNewFunctionGroup(fg, true, fds, FunctionGroup.FunctionGroupType.eVerbose, batchVerboseFields));
							batchVerboseFields.clear();
						}
						
						ProfileableRecord profileRecord = fg.getColumns().get(0).getProfileableRecord();
						if (profileRecord.getSourceSpec().hasDerivedFieldSets())
							createNewColumnFunctionGroupForVirtualColumns(fg, functionGroups);
						
						// The original group is removed once its batches are added, and the index
						// steps back so the element that shifts into this slot is not skipped.
						functionGroups.remove(i);
						i--;
						fg = null;
					}
				}

			}
		}
		
		//The function groups have changed, so the number of sessions is set again for each FunctionGroup.
		if (functionGroups.size() > 1) {
			for (int i=0; i < functionGroups.size(); i++) {
				// Each group gets the list size plus one, e.g. 4 groups get 5.
				functionGroups.get(i).setNumSessions(functionGroups.size()+1);
			}	
		}
		
		return functionGroups;
	}

	/**
	 * True only when the task stages verbose data and at least one column is virtual.
	 */
	private boolean isDrilldownStagedForRuleColumn(ColumnFunctionGroup fg) {
		if (fg.getProfileTask().isStageVerbose()) {
			for (ProfileableField field : fg.getColumns()) {
				if (field.isVirtual())
					return true;
			}
		}
		return false;
	}

	/**
	 * Builds a batched group that inherits the task, target connection, low-volume flag and filter
	 * settings of `fg`. It keeps only those functions of `fg` whose profile field is in the batch,
	 * so each function must be a `FieldFunction`.
	 */
	private ColumnFunctionGroup createNewFunctionGroup(ColumnFunctionGroup fg, boolean isVerboseEnabled,
			List<FunctionDefinition> functionDefinitions, FunctionGroup.FunctionGroupType funcGrpType, Set<ProfileableField> batchFields) {
		ColumnFunctionGroup newFunctionGrp = new ColumnFunctionGroup();
		newFunctionGrp.setIsBatched(true);
		newFunctionGrp.setProfileTask(fg.getProfileTask());
		newFunctionGrp.setType(funcGrpType);
		newFunctionGrp.setTargetConnectInfo(fg.getTargetConnectInfo());
		for (FunctionDefinition fd : fg.getFunctions())
		{
			if(batchFields.contains(((FieldFunction) fd).getProfileField()))
			{
				newFunctionGrp.getFunctions().add(fd);
			}
		}
		//change the function group type ColumnFunctionSQL to ColumnFunction if high precision field is present
		if(FunctionGroup.FunctionGroupType.eColumnFunctionSQL == funcGrpType)
		{
			if(isHighPrecisionFieldPresent(batchFields))
				newFunctionGrp.setType(FunctionGroup.FunctionGroupType.eColumnFunction);
		}
		// Each batch gets its own rule set builder, built from the repository name, parent
		// identifier and originator name of the source group's builder.
		ProfileDOMRuleSetBuilder profileRuleSetBuilder = new ProfileDOMRuleSetBuilder(fg.getRuleSetBuilder().getRepositoryName(), fg.getRuleSetBuilder().getParentIdentifier());
		profileRuleSetBuilder.setOriginatorName(fg.getRuleSetBuilder().getOriginatorName());								
		newFunctionGrp.setRuleSetBuilder(profileRuleSetBuilder);
		newFunctionGrp.setIsLowVolumeFlag(fg.getIsLowVolumeFlag());
		// The fields are copied into the new group's list, so callers can clear their set right
		// after this returns.
		newFunctionGrp.getColumns().addAll(batchFields);
		newFunctionGrp.setVerboseEnabled(isVerboseEnabled);
		newFunctionGrp.setFilterCondition(fg.getFilterCondition());
		newFunctionGrp.getFilterColumns().addAll(fg.getFilterColumns());
		return newFunctionGrp;
	}

	
	/**
	 * Uses the first field's record to map fields to their structural features, so the set must
	 * not be empty and every field must appear in that map. Any precision above 5000 gives true.
	 */
	private boolean isHighPrecisionFieldPresent(Set<ProfileableField> batchFields) {
		
		ProfileableRecord profileableRecord = batchFields.iterator().next().getProfileableRecord();
		Map<ProfileableField, StructuralFeature> fieldToFeatureMap = MappingGenUtil
				.buildProfileableFieldToDataAccessElementMap(profileableRecord);
		for(ProfileableField batchField : batchFields)
		{
			if(fieldToFeatureMap.get(batchField).getPrecision() > MAX_VF_PUSHDOWN_PRECISION)
				return true;
		}
		return false;
		
	}

	/**
	 * Creates new function groups for the virtual (rule and expression)
	 * columns.
	 * 
	 * @param fg function group
	 * @param functionGroups functionGroups
	 */
	private void createNewColumnFunctionGroupForVirtualColumns(ColumnFunctionGroup fg,
			List<FunctionGroup> functionGroups) {
		// Fields are matched to derived outputs by name, and only the first profileable column
		// with that name is taken.
		Set<ProfileableField> ruleBindingfields = new LinkedHashSet<ProfileableField>();
		Set<ProfileableField> expressionSetFields = new LinkedHashSet<ProfileableField>();
		ProfileableField field;
		
		//get the profileable record
		ProfileableRecord profileRecord = fg.getColumns().get(0).getProfileableRecord();
		for (DerivedFieldSet derivedField : profileRecord.getSourceSpec().getDerivedFieldSets()) {
			if (derivedField instanceof RuleBinding) {
				for (RuleOutput ruleOutput  : ((RuleBinding)derivedField).getRuleOutputs()) {
					for (int index = 0;index < fg.getColumns().size(); index++) {
						field = fg.getColumns().get(index);
						if (field.isProfileable() && field.getName().equals(ruleOutput.getName())) {
							ruleBindingfields.add(field);
							break;
						}
					}
				}
				
			    // Each rule binding with at least one matching column becomes its own group, with
			    // no size limit and verbose disabled.
			    if (ruleBindingfields.size() > 0) {
			    	functionGroups.add(createNewFunctionGroup(fg, false, fg.getFunctions(), fg.getType(), ruleBindingfields));
			    	ruleBindingfields.clear();
			    }
			    		
			} else if (derivedField instanceof ExpressionSet) {
				for (BoundExpression nextBoundExpr : ((ExpressionSet)derivedField).getExpressions()) {
					for (int index = 0; index < fg.getColumns().size(); index++) {
						field = fg.getColumns().get(index);

						if(field.isProfileable() && field.getName().equals(nextBoundExpr.getName())) {
							expressionSetFields.add(field);
							break;
						}
					}
					// Expression fields build up across all expression sets and are flushed at the
					// configured batch size, not at the size chosen in `grouping`.
					if (expressionSetFields.size() == batchSize) {
						functionGroups.add(createNewFunctionGroup(fg, false, fg.getFunctions(), fg.getType(), expressionSetFields));
						expressionSetFields.clear();
					}
				}
			}
		}
		
		// Any expression fields left below the batch size form one last group.
		if (expressionSetFields.size() > 0) {
	    	functionGroups.add(createNewFunctionGroup(fg, false, fg.getFunctions(), fg.getType(), expressionSetFields));
	    }
	}
}
