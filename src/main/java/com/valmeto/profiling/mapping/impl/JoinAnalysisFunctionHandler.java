/*
 * Builds a synchronous mapping that measures how well pairs of records join, one pipeline set per
 * enabled outer-join function in a function group. populateFunctionMappingMetadata runs first and
 * fills the shared field-to-element map and one context per function. generateMapping then, for
 * each function, sorts condition fields into master and detail sides and builds a source,
 * dimension-update and expression chain per record. It feeds each chain into a value-frequency
 * transformation, joins both sides and aggregates unmatched, null and joined row counts into
 * summary targets. When an inter-source structural inference tuning is present, join values are
 * rewritten as normalized strings, and getConversion picks a string or number comparison when one
 * side is inferred as a date.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.profile.Condition;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.InterSourceStructuralInferenceTuning;
import com.valmeto.metadata.profile.InterSourceTuningTrimValue;
import com.valmeto.metadata.profile.MultiRecordFunction;
import com.valmeto.metadata.profile.ProfileTuning;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.ReferentialIntegrityFunction;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.platform.edit.core.PlatformDataType;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecUtils;
import com.valmeto.platform.utils.sourcespecconverter.impl.SourceSpecUtilsImpl;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.MappingColumnHint;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.grouping.FunctionGroup;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Mapping;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;
import com.valmeto.profiling.mapping.metadata.impl.GroupImpl;
import com.valmeto.profiling.mapping.metadata.impl.MappingImpl;
import com.valmeto.profiling.mapping.metadata.impl.PortImpl;
import com.valmeto.profiling.mapping.metadata.impl.TransformationImpl;
import com.valmeto.profiling.mapping.source.SourceCreatorSingleton;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;
import com.valmeto.profiling.mapping.utils.PropertiesReader;
import com.valmeto.profiling.mapping.utils.SequenceGenerator;
import com.valmeto.profiling.services.util.ProfilingLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-function state (field lists, conversion map, redundancy flag, and the inherited
 * condition-name lists) is reset inside the generateMapping loop, so the builder methods are only
 * meaningful while that loop is processing one function.
 */
public class JoinAnalysisFunctionHandler extends AbstractJoinAnalysisFunctionHandler {

    /**
     * Set by generateMapping; its rule set builder supplies the record, column and function
     * indexes from which every key port name is derived.
     */
    private FunctionGroup functionGroup;
    /**
     * Rebuilt by populateFunctionMappingMetadata on each generateMapping call; holds the target
     * connection, the profile tunings and one context per enabled outer-join function, in function
     * order.
     */
    private FunctionMappingMetadata functionMappingMetadata;
    /**
     * Filled with putAll for every record of every outer-join function and never cleared in this
     * class, so it keeps entries from earlier calls; getRequiredFieldType can change the scale of
     * an element held here.
     */
    private final Map<ProfileableField, StructuralFeature> fieldToElementMap;
    /**
     * Distinct condition fields found at even positions of the current function's condition field
     * lists, in first-seen order; cleared at the start of each function.
     */
    private final List<ProfileableField> masterFields;
    /**
     * Distinct condition fields found at odd positions of the current function's condition field
     * lists; cleared at the start of each function alongside masterFields.
     */
    private final List<ProfileableField> detailFields;
    /**
     * Maps both fields of a condition to "string" or "number" when getConversion chooses a
     * comparison type; filled only when a tuning is present and read by addPort, where a missing
     * entry selects the date-format branch.
     */
    private HashMap<ProfileableField, String> conversionList;
    /**
     * True only while the current function has a tuning and originates from redundancy analysis;
     * createDimupdate reads it to decide whether to set the source-group increment property.
     */
    private boolean isRedundancyAnalysisVarification = false;

    private static ProfilingLogger log = ProfilingLogger.getLogger(JoinAnalysisFunctionHandler.class);

    public JoinAnalysisFunctionHandler() {
        fieldToElementMap = new HashMap<ProfileableField, StructuralFeature>();
        masterFields = new ArrayList<ProfileableField>();
        detailFields = new ArrayList<ProfileableField>();
        conversionList = new HashMap<ProfileableField, String>();
    }

    /**
     * Creates a new mapping, replaces the inherited mapping and hint fields, and processes every
     * outer-join context in order. exprToRecordMap lives for the whole call, so a record already
     * given an expression chain by one function is reused by the next function that joins it.
     * Example: a function joining R to S and a later one joining R to T produce one chain for R,
     * not two.
     */
    public Mapping generateMapping(FunctionGroup fg, String mappingName, List<MappingTableHint> mappingHints) {
        mapping = new MappingImpl(mappingName);
        mapping.setSynchronous(true);
        this.functionGroup = fg;
        this.mappingHints = mappingHints;
        // Must come before the tuning scan and the loop, because both read the function contexts
        // and fieldToElementMap that it fills.
        populateFunctionMappingMetadata();
        // Insertion order matters: createInitialPipeLine scans the keys in creation order, so the
        // earliest chain built for a record is the one reused first.
        Map<Transformation, ProfileableRecord> exprToRecordMap = new LinkedHashMap<Transformation, ProfileableRecord>();
        
        // Only the first tuning of this kind in list order is kept; later ones are ignored.
        for (ProfileTuning profileTuning : functionMappingMetadata.getProfileTunings()) {
			if (profileTuning instanceof InterSourceStructuralInferenceTuning) {
				InterSrctuning = (InterSourceStructuralInferenceTuning) profileTuning;
				break;
			}
		}
        
        // Case-insensitive comparison or any trim setting other than NONE turns on the _CASE
        // join-value ports in createValueFrequencyTx and the filtered joiner-to-aggregator
        // linking.
        if (null != InterSrctuning) {
			if (!InterSrctuning.isComparisonCaseSensitive() || InterSrctuning.getTrimValue() != InterSourceTuningTrimValue.NONE) {
				isCaseExpressNeeded = true;
			}
		}
        // Only contexts whose function type is IFN_OUTERJOIN are processed; the cast below relies
        // on that type check.
        for (MultiRecordFunctionContext fnCtxt : functionMappingMetadata.getJoinAnalysisList()) {
        	if (fnCtxt.getFunctionDefinition().getFunctionType().equals("IFN_OUTERJOIN")) {
        		ReferentialIntegrityFunction refIntegFunc = (ReferentialIntegrityFunction) fnCtxt.getFunctionDefinition();

				// Copied into a new list so that adding the duplicate record for a self-join does
				// not modify the function's own record list.
				List<ProfileableRecord> records = refIntegFunc.getProfileRecords();
				List<ProfileableRecord> recordList = new ArrayList<ProfileableRecord>();
				recordList.addAll(records);
				if (records.size() == 1) {
					recordList.add(records.get(0)); // Since it's a self-join
					assert recordList.size() == 2;
				}
				// These lists are shared by the builder methods; clearing them keeps one
				// function's join columns, condition port names and conversions from leaking into
				// the next function's joiner and aggregator.
				masterFields.clear();
				detailFields.clear();
				masterCondition.clear();
				detailCondition.clear();
				conversionList.clear();

				// Condition fields alternate sides: positions 0, 2, ... are master and 1, 3, ...
				// are detail. Example: fields [A.id, B.aId] put A.id in masterFields and B.aId in
				// detailFields; a field already listed on its side is not added twice.
				for (Condition cond : refIntegFunc.getConditions()) {
					for (int i = 0; i < cond.getConditionFields().size(); i++) {
						log.debug("Join Condition = " + cond.getConditionFields().get(i).getName());
						if ((i % 2 == 0) && !masterFields.contains(cond.getConditionFields().get(i))) {
							masterFields.add(cond.getConditionFields().get(i));

						} else if (((i % 2) != 0) && !detailFields.contains(cond.getConditionFields().get(i))) {
							detailFields.add(cond.getConditionFields().get(i));

						}

					}
					// getConversion only compares positions 0 and 1, so a condition gets one
					// conversion, stored under both its fields so either side's addPort call finds
					// it.
					if (null != InterSrctuning) {
						String conversion = getConversion(cond.getConditionFields());
						if (null != conversion) {
							conversionList.put(cond.getConditionFields().get(0), conversion);	
							conversionList.put(cond.getConditionFields().get(1), conversion);
						}
					}

				}
				
				// A redundancy-analysis origin is marked before the pipelines are built, because
				// createDimupdate reads the flag. Each function sets it anew from its own origin.
				this.isRedundancyAnalysisVarification = null != InterSrctuning && "IFN_REDUNDANCY_ANAL"
						.equals(ProfileCommonUtility.getOriginatingFunctionName(fnCtxt.getFunctionDefinition()));

				// The joiner is created before the value-frequency transformations because each of
				// them writes its join-column list into the joiner's property map.
				Transformation joinerTx = createJoiner();

				// Returns one expression transformation per entry of recordList, in the same
				// order, so position 0 is the master side and position 1 the detail side.
				List<Transformation> exprTransformations = createInitialPipeLine(exprToRecordMap, recordList);

				// Even positions are built as the master side and odd ones as the detail side;
				// with the usual two records that gives one of each.
				int index = 0;		
				for (Transformation exprTx : exprTransformations) {
					if((index % 2) == 0) {
						Transformation valueFreqTx = createValueFrequencyTx(exprTx, joinerTx, fnCtxt, true);			
						addJoinerPorts(valueFreqTx, joinerTx, fnCtxt, true);
						
					}else {
						Transformation valueFreqTx = createValueFrequencyTx(exprTx, joinerTx, fnCtxt, false);			
						addJoinerPorts(valueFreqTx, joinerTx, fnCtxt, false);
					}
					
					index++;
				}

				// A function that originates from redundancy analysis under a tuning gets the
				// COUNT-based aggregator; any other gets the aggregator that sums value
				// frequencies.
				Transformation aggTx = null;
                /*Use the count based stats calculation logic if origin of the function is redundancy analysis*/
				if (null != InterSrctuning && null!= ProfileCommonUtility.getOriginatingFunctionName(fnCtxt.getFunctionDefinition()) && "IFN_REDUNDANCY_ANAL"
						.equals(ProfileCommonUtility.getOriginatingFunctionName(fnCtxt.getFunctionDefinition()))) {
					aggTx = createAggregate1(joinerTx, fnCtxt);
				} else {
					aggTx = createAggregate(joinerTx, fnCtxt);
				}
                	
			    // Both summaries read the same aggregator output, while the verbose pipeline is
			    // fed straight from the joiner.
			    createFuncResSummary(aggTx, functionMappingMetadata.getTargetConnectInfo());
			    createRIAResSummary(aggTx, functionMappingMetadata.getTargetConnectInfo());
			    handleVerboseSmryPipeline( joinerTx, fnCtxt, functionMappingMetadata.getTargetConnectInfo() );
			}
        }
		// A function group with no enabled outer-join function yields a mapping with no
		// transformations added by this method.
		return mapping;
    
    }
    
	/**
	 * Returns "string" or "number" when exactly one of the two join columns is inferred as a date
	 * and the other is inferred as string or number, and null in every other case, including both
	 * sides being dates. Inferred and documented types are first reduced to the buckets string,
	 * number and date. Example: master inferred "Date..." and detail inferred "Integer" with
	 * master documented type "string" gives "number". Side effect: an empty documented type is
	 * replaced on the hint by its bucket from the source spec.
	 */
	private String getConversion(List<ProfileableField> conditionFields) {
		String conversion = null;
		MappingTableHint masterTableHint = null, detailTableHint = null;

		// Hints are matched by the source name of the record owning the first condition field; the
		// first match wins.
		for (MappingTableHint hint : mappingHints) {
			if (hint.getRecordName().equals(ProfileCommonUtility.getSourceName(conditionFields.get(0).getProfileableRecord()))) {
				masterTableHint = hint;
				break;
			}
		}

		for (MappingTableHint hint : mappingHints) {
			if (hint.getRecordName().equals(ProfileCommonUtility.getSourceName(conditionFields.get(1).getProfileableRecord()))) {
				detailTableHint = hint;
				break;
			}
		}
		// Column hints are looked up by the condition field's own name within each side's table
		// hint.
		MappingColumnHint masterFieldHint = masterTableHint.getFieldHint(conditionFields.get(0).getName());
		MappingColumnHint detailFieldHint = detailTableHint.getFieldHint(conditionFields.get(1).getName());
		String inferredType1 = masterFieldHint.getInferredDataType();
		String inferredType2 = detailFieldHint.getInferredDataType();
		
		/*
		 * The if else here is taking care of making inferredType1 same as profiled
		 * column value. Like if inferred datatype value contains String and profiled
		 * column value is "String10" then execution with simple equals(String) fails.
		 */
		if (masterFieldHint.getInferredDataType().contains("String")
				|| masterFieldHint.getInferredDataType().contains("Fixed Length String")) {
			inferredType1 = "string";
		}

		else if (masterFieldHint.getInferredDataType().contains("Decimal")
				|| masterFieldHint.getInferredDataType().contains("Integer")) {
			inferredType1 = "number";
		}
		else if (masterFieldHint.getInferredDataType().contains("Date")) {
			inferredType1 = "date";
		}
		

		if (detailFieldHint.getInferredDataType().contains("String")
				|| detailFieldHint.getInferredDataType().contains("Fixed Length String")) {
			inferredType2 = "string";
		}

		else if (detailFieldHint.getInferredDataType().contains("Decimal")
				|| detailFieldHint.getInferredDataType().contains("Integer")) {
			inferredType2 = "number";
		}
		else if (detailFieldHint.getInferredDataType().contains("Date")) {
			inferredType2 = "date";
		}

		String type1 = masterFieldHint.getDocumentedType();
		String type2 = detailFieldHint.getDocumentedType();
		
		
		// An empty or missing documented type falls back to the type of the source-spec output
		// field whose name equals the column name, ignoring case, using the mangled or physical
		// name as the record's spec dictates.
		if (type1 == null || type1.equalsIgnoreCase("")) {
			
			SourceSpecUtils specUtil = new SourceSpecUtilsImpl();
			SourceSpecSignature signature = specUtil.extractSignature(conditionFields.get(0)
					.getProfileableRecord().getSourceSpec());

	        Set<SourceSpecSignature.SourceOutputField> srcFields = signature.getSourceOutputFields();
	        boolean isUseMangledName = ProfileCommonUtility.isUseMangledName(conditionFields.get(0)
					.getProfileableRecord().getSourceSpec());

	        for (SourceSpecSignature.SourceOutputField field : srcFields) {
	        	String srcOutputFieldName = isUseMangledName ? 
	        			field.getName() : field.getPhysicalName();
	 
	        	if (conditionFields.get(0).getName().equalsIgnoreCase(srcOutputFieldName)) {
	        		type1 = field.getType().getName();
	        		break;
	        	}
	        }	

			// Platform numeric types collapse to "number", string and text to "string", date to
			// "date"; any other type name is kept as is.
			if (type1.equalsIgnoreCase(PlatformDataType.bigintDT.getName()) 
					|| type1.equalsIgnoreCase(PlatformDataType.decimalDT.getName()) 
					|| type1.equalsIgnoreCase(PlatformDataType.doubleDT.getName()) 
					|| type1.equalsIgnoreCase(PlatformDataType.integerDT.getName())) {
				type1 = "number";
			}
			else if (type1.equalsIgnoreCase(PlatformDataType.stringDT.getName()) 
					|| type1.equalsIgnoreCase(PlatformDataType.textDT.getName()) ) {
				type1 = "string";
			}
			else if (type1.equalsIgnoreCase(PlatformDataType.dateDT.getName())) {
				type1 = "date";
			}

			// Writing the bucket back to the hint lets later calls for the same column skip the
			// source-spec lookup.
			masterFieldHint.setDocumentedType(type1);
		}

		// Same fallback as for the master column, applied to the detail column and its own
		// record's source spec.
		if (type2 == null || type2.equalsIgnoreCase("")) {
			
			SourceSpecUtils specUtil = new SourceSpecUtilsImpl();
			SourceSpecSignature signature = specUtil.extractSignature(conditionFields.get(1)
					.getProfileableRecord().getSourceSpec());

	        Set<SourceSpecSignature.SourceOutputField> srcFields = signature.getSourceOutputFields();
	        boolean isUseMangledName = ProfileCommonUtility.isUseMangledName(conditionFields.get(1)
					.getProfileableRecord().getSourceSpec());

	        for (SourceSpecSignature.SourceOutputField field : srcFields) {
	        	String srcOutputFieldName = isUseMangledName ? 
	        			field.getName() : field.getPhysicalName();
	 
	        	if (conditionFields.get(1).getName().equalsIgnoreCase(srcOutputFieldName)) {
	        		type2 = field.getType().getName();
	        		break;
	        	}
	        }	

			if (type2.equalsIgnoreCase(PlatformDataType.bigintDT.getName()) 
					|| type2.equalsIgnoreCase(PlatformDataType.decimalDT.getName()) 
					|| type2.equalsIgnoreCase(PlatformDataType.doubleDT.getName()) 
					|| type2.equalsIgnoreCase(PlatformDataType.integerDT.getName())) {
				type2 = "number";
			}
			else if (type2.equalsIgnoreCase(PlatformDataType.stringDT.getName()) 
					|| type2.equalsIgnoreCase(PlatformDataType.textDT.getName()) ) {
				type2 = "string";
			}
			else if (type2.equalsIgnoreCase(PlatformDataType.dateDT.getName())) {
				type2 = "date";
			}

			detailFieldHint.setDocumentedType(type2);
		}

		// The master-date and detail-date checks are exclusive, since each needs the other side
		// not inferred as a date, so at most one assignment below takes effect.
		if (inferredType1.equalsIgnoreCase("date")) {
			if (inferredType2.equalsIgnoreCase("string")
					&& (type1.equalsIgnoreCase("string")
							|| type1.equalsIgnoreCase("number"))) {
				conversion = "string";
			}
			if (inferredType2.equalsIgnoreCase("number")
					&& (type1.equalsIgnoreCase("number")
							|| type1.equalsIgnoreCase("string"))) {
				conversion = "number";
			}
		}
		// Mirror of the check above: the detail column is the date and the master column's
		// inferred bucket plus the detail's documented bucket choose the comparison.
		if (inferredType2.equalsIgnoreCase("date")) {
			if (inferredType1.equalsIgnoreCase("string")
					&& (type2.equalsIgnoreCase("string")
							|| type2.equalsIgnoreCase("number"))) {
				conversion = "string";
			}
			if (inferredType1.equalsIgnoreCase("number")
					&& (type2.equalsIgnoreCase("number")
							|| type2.equalsIgnoreCase("string"))) {
				conversion = "number";
			}
		}
		return conversion;

	}

    /**
     * For each record in recordList, reuses an expression already mapped to that record if this
     * call has not used it yet, otherwise builds a new source, dimension-update and expression
     * chain. Example for a self-join [R, R] on an empty map: R gets chain E1; the second R finds
     * E1 already used and gets E2. A later function on R reuses E1.
     */
    private final List<Transformation>
    createInitialPipeLine(Map<Transformation, ProfileableRecord> txToRecordMap, List<ProfileableRecord> recordList) {
        List<Transformation> exprTransformations = new ArrayList<Transformation>();
        boolean txFound = false;
        for (int i = 0; i < recordList.size(); i++) {
            Iterator<Transformation> txItr = txToRecordMap.keySet().iterator();
            txFound = false;
            while (txItr.hasNext()) {
                Transformation tx = txItr.next();
                // Records are compared by identity, and the already-used check keeps the two sides
                // of a self-join from sharing one chain.
                if (!exprTransformations.contains(tx) && (txToRecordMap.get(tx) == recordList.get(i))) {
                    exprTransformations.add(tx);
                    txFound = true;
                    break;
                }
            }
            if (!txFound) {
                // createSource fills this set with the record's join columns; createDimupdate then
                // creates ports only for those columns.
                Set<ProfileableField> fields = new LinkedHashSet<ProfileableField>();
                Transformation srcTx = createSource(recordList.get(i), fields);
                Transformation dimupdateTx = createDimupdate(srcTx, recordList.get(i), fields);
                Transformation exprTx = createExpression(dimupdateTx, recordList.get(i), fields);
                exprTransformations.add(exprTx);
                // Registering the new chain lets later functions in the same generateMapping call
                // reuse it.
                txToRecordMap.put(exprTx, recordList.get(i));
            }
        }
        return exprTransformations;
    }

    /**
     * Gives one side's join column a type both sides can compare at. Same types with differing
     * sizes yield a new feature with the larger precision and larger scale. Different types yield
     * the other side's type, with those maxima, when compatibilityMap lists it for this side's
     * type; otherwise this side's own feature is returned. The name always comes from the
     * requested side. Example: master decimal(10,2) and detail decimal(12,4) give decimal(12,4).
     */
    private StructuralFeature getRequiredFieldType(ProfileableField masterField, ProfileableField detailField,
                                                   boolean isMaster) {
        assert masterField != null && detailField != null;
        StructuralFeature sfMaster = fieldToElementMap.get(masterField);
        StructuralFeature sfDetail = fieldToElementMap.get(detailField);

        int masterPrecision = sfMaster.getPrecision();
        int detailPrecision = sfDetail.getPrecision();
        int masterScale = sfMaster.getScale();
        int detailScale = sfDetail.getScale();

        StructuralFeature compatibleSf = isMaster ? sfMaster : sfDetail;

        if (sfMaster.getType() == sfDetail.getType()) {
            if ((masterPrecision != detailPrecision) || (masterScale != detailScale)) {
                compatibleSf = MappingGenUtil
                        .createStructuralFeature(isMaster ? sfMaster.getName() : sfDetail.getName(),
                                (DataType) sfMaster.getType(),
                                masterPrecision > detailPrecision ? masterPrecision : detailPrecision,
                                masterScale > detailScale ? masterScale : detailScale);
            }
        } else {
            if (isMaster) {
                if (compatibilityMap.get((DataType) (sfMaster.getType())).contains((DataType) (sfDetail.getType()))) {
                    compatibleSf = MappingGenUtil.createStructuralFeature(sfMaster.getName(),
                            (DataType) (sfDetail.getType()),
                            masterPrecision > detailPrecision ? masterPrecision : detailPrecision,
                            masterScale > detailScale ? masterScale : detailScale);
                }
            } else {
                if (compatibilityMap.get((DataType) (sfDetail.getType())).contains((DataType) (sfMaster.getType()))) {
                    compatibleSf = MappingGenUtil.createStructuralFeature(sfDetail.getName(),
                            (DataType) (sfMaster.getType()),
                            masterPrecision > detailPrecision ? masterPrecision : detailPrecision,
                            masterScale > detailScale ? masterScale : detailScale);
                }
            }

        }
        // String, big integer and integer results get scale 0; when no new feature was created
        // this sets the scale on the element held in fieldToElementMap itself.
        if ((compatibleSf.getType() == Platform.stringDT) || (compatibleSf.getType() == Platform.bigIntegerDT)
                || (compatibleSf.getType() == Platform.integerDT)) {
            compatibleSf.setScale(0);
        }

        return compatibleSf;
    }

    @Override
    protected void addPivoterInputPorts(GroupImpl verboseExprGroup, GroupImpl pivoterInGroup, String prefix,
                                        boolean isMaster) {
        List<ProfileableField> fields = isMaster ? masterFields : detailFields;
        int index = 1;
        for (ProfileableField field : fields) {
            String fieldKey = SequenceGenerator.createColKeyPort(functionGroup.getRuleSetBuilder()
                            .getRecordIndex(field.getProfileableRecord()),
                            functionGroup.getRuleSetBuilder().getColumnIndex(field));
            mapping.createAndLink(verboseExprGroup, pivoterInGroup, prefix + fieldKey, "ColumnKey@@@_in" + index);

            // Prefer the converted string port when the expression has one
            String inputFieldName = prefix + fieldToElementMap.get(field).getName();
            // Ports ending in "@" are the string copies added by addExprOutputPorts for types that
            // need conversion.
            if (verboseExprGroup.getPort(inputFieldName + "@") != null) {
                inputFieldName = inputFieldName + "@";
            }
            Port valuePort = pivoterInGroup.addPort(new PortImpl.Builder(pivoterInGroup, "ColumnValue@@@_in" + index)
                            .setPrecision(255).setScale(0).setType(Platform.stringDT).setIsInput(true).build());
            mapping.linkColumn(verboseExprGroup.getPort(inputFieldName), valuePort);
            index++;
        }
    }

    /**
     * Wraps a column in the cast matching the feature's type: big integer, integer, decimal or
     * double (cast to decimal with the feature's scale) and string; other types return the column
     * name unchanged. Example: a decimal feature of scale 2 on column X gives TO_DECIMAL(X,2).
     */
    private String convertExpression(StructuralFeature sf, String columnName) {
        if (sf.getType() == Platform.bigIntegerDT) {
            return "TO_BIGINT(" + columnName + ")";
        } else if (sf.getType() == Platform.integerDT) {
            return "TO_INTEGER(" + columnName + ")";
        } else if (sf.getType() == Platform.decimalDT || sf.getType() == Platform.doubleDT) {
            return "TO_DECIMAL(" + columnName + "," + sf.getScale()
                    + ")";
        } else if (sf.getType() == Platform.stringDT) {
            return "TO_CHAR(" + columnName + ")";
        }
        return columnName;
    }

    /**
     * For each joiner output port named Master_ or Detail_ plus a join field's element name, adds
     * a string output "<port>@" when its datatype needs conversion, one precision wider, computed
     * as TO_CHAR of the typed cast. Example: integer port Master_ID gets Master_ID@ =
     * TO_CHAR(TO_INTEGER(Master_ID)). The verbose pivoter inputs prefer these ports.
     */
    @Override
    protected void addExprOutputPorts(GroupImpl joinerOutputGroup, Group exprGroup) {

        for (Port port : joinerOutputGroup.getAllPorts()) {

            for (ProfileableField field : masterFields) {
                if (port.getName().equals(
                        "Master_" + fieldToElementMap.get(field).getName())) {
                    if (MappingGenUtil.needsConversion(port.getDatatype())) {
                        exprGroup.addPort(new PortImpl.Builder(exprGroup, port.getName() + "@")
                                .setPrecision(port.getPrecision() + 1).setScale(0).setType(Platform.stringDT)
                                .setPortExpression(
                                        "TO_CHAR("
                                                + convertExpression(fieldToElementMap.get(field), port.getName())
                                                + ")")
                                .setIsOutput(true).build());
                        // Stops after the first master field producing a port for this joiner
                        // port, so a field repeated under one name adds one "@" port.
                        break;

                    }
                }
            }
            for (ProfileableField field : detailFields) {
                if (port.getName().equals(
                        "Detail_" + fieldToElementMap.get(field).getName())) {
                    if (MappingGenUtil.needsConversion(port.getDatatype())) {
                        exprGroup.addPort(new PortImpl.Builder(exprGroup, port.getName() + "@")
                                .setPrecision(port.getPrecision() + 1).setScale(0).setType(Platform.stringDT)
                                .setPortExpression(
                                        "TO_CHAR("
                                                + convertExpression(fieldToElementMap.get(field), port.getName())
                                                + ")")
                                .setIsOutput(true).build());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds the aggregator whose counts weight each joiner row by its value frequency. The
     * joiner's group at index 2 is taken as its output group. Key, run and function ports fall
     * back to the detail value when the master side is null, so unmatched detail rows still carry
     * keys. Every SUM-based count is wrapped to return 0 when it evaluates to null.
     */
    private Transformation createAggregate(Transformation joinerTx, MultiRecordFunctionContext funcCntxt) {
        Transformation aggregateTx = new TransformationImpl(mapping, Transformation.Type.eAggregator, "t_DP_AGG");
        Group aggregateGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, aggregateTx);
        GroupImpl joinerOutputGroup = (GroupImpl) joinerTx.getGroups().get(2);

        // With case expressions on, every joiner port whose name is in either condition-name list
        // is left out of the aggregator; otherwise the whole output group is linked.
        if(isCaseExpressNeeded) {
			for (Port port : joinerOutputGroup.getAllPorts()) {
				if (!masterCondition.contains(port.getName()) && !detailCondition.contains(port.getName())) {
					mapping.createAndLink(joinerOutputGroup, aggregateGroup, port.getName(), port.getName());
				}
			}
        } else {
        	mapping.link(joinerOutputGroup, aggregateGroup);
        }

        String masterProfileVersionKey = "Master_PROFILE_VERSION_KEY_@@@";
        String masterProfileRunKey = "Master_PROFILE_RUN_KEY_@@@";
        String detailProfileVersionKey = "Detail_PROFILE_VERSION_KEY_@@@";
        String detailProfileRunKey = "Detail_PROFILE_RUN_KEY_@@@";
        String masterFunctionKey = "Master_" + funcCntxt.getFunctionKey();
        String detailFunctionKey = "Detail_" + funcCntxt.getFunctionKey();

        List<Condition> joinConditions =
                        ((ReferentialIntegrityFunction) funcCntxt.getFunctionDefinition()).getConditions();

        // On an outer join one side is null for unmatched rows, so the key is taken from the
        // master side when present and from the detail side otherwise.
        String profileVersionKeyExpression =
                        "IIF(NOT(ISNULL(" + masterProfileVersionKey + ")), "
                                        + masterProfileVersionKey + ","
                                        + detailProfileVersionKey + ")";

        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "PROFILE_VERSION_KEY_@@@")
                        .setIsOutput(true)
                        .setType(Platform.integerDT)
                        .setPrecision(15)
                        .setScale(0)
                        .setPortExpression(profileVersionKeyExpression)
                        .build());

        String profileRunKeyExpression =
                        "IIF(NOT(ISNULL(" + masterProfileRunKey + ")), "
                                        + masterProfileRunKey + ","
                                        + detailProfileRunKey + ")";
        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "PROFILE_RUN_KEY_@@@")
                                        .setIsOutput(true).setType(Platform.integerDT).setPrecision(15)
                                        .setScale(0).setPortExpression(profileRunKeyExpression).build());

        String functionKeyExpression =
                        "IIF(NOT(ISNULL(" + masterFunctionKey + ")), "
                                        + masterFunctionKey + ","
                                        + detailFunctionKey + ")";
        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "FUNCTION_KEY_@@@").setIsOutput(true)
                        .setType(Platform.integerDT).setPrecision(15).setScale(0)
                        .setPortExpression(functionKeyExpression).build());

        // A constant 1 on every output row.
        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "ROW_IDENTIFIER_@@@")
                               .setIsOutput(true).setType(Platform.integerDT).setPrecision(15)
                               .setScale(0).setPortExpression("1").build());

        // Adds the master value frequencies only on rows with no detail key, which counts master
        // rows without a detail match; the detail version below swaps the sides.
        String unMatchedRowsMasterExpression = "SUM(Master_VALUE_FREQ_@@@, ISNULL("
                        + detailProfileVersionKey + "))";
        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "UnmatRowsMaster_@@@")
                        .setIsOutput(true).setType(Platform.integerDT).setPrecision(15)
                        .setScale(0)
                        .setPortExpression("IIF(ISNULL("
                            + unMatchedRowsMasterExpression + "),0," + unMatchedRowsMasterExpression + ")")
                        .build());

        String unMatchedRowsDetailExpression = "SUM(Detail_VALUE_FREQ_@@@, ISNULL("
                        + masterProfileVersionKey + "))";
        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "UnmatRowsDetail_@@@")
                        .setIsOutput(true).setType(Platform.integerDT).setPrecision(15)
                        .setScale(0)
                        .setPortExpression(("IIF(ISNULL("
                        		+ unMatchedRowsDetailExpression + "),0," + unMatchedRowsDetailExpression + ")"))
                        .build());

        // Totals add every frequency from that side, so a value seen 5 times counts as 5 rows.
        String masterTotalRowsExpression = "SUM(Master_VALUE_FREQ_@@@)";
        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "MasterTotalRows@@@")
                        .setIsOutput(true).setType(Platform.integerDT).setPrecision(15)
                        .setScale(0)
                        .setPortExpression(masterTotalRowsExpression)
                        .build());

        String detailTotalRowsExpression = "SUM(Detail_VALUE_FREQ_@@@)";
        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "DetailTotalRows@@@")
                        .setIsOutput(true).setType(Platform.integerDT).setPrecision(15)
                        .setScale(0)
                        .setPortExpression(detailTotalRowsExpression)
                        .build());

        // Builds a conditional SUM counting master rows where any master join column is null and
        // the master side exists. Example with conditions on Master_A and Master_C:
        // SUM(Master_VALUE_FREQ_@@@, ( ISNULL(Master_A)  OR  ISNULL(Master_C) ) AND NOT
        // ISNULL(Master_PROFILE_VERSION_KEY_@@@)).
        StringBuilder masterNullRowsExpression = new StringBuilder();
        masterNullRowsExpression.append("SUM(")
                                .append("Master_").append("VALUE_FREQ_@@@")
                                .append(", (");

        for (Condition joinCondition : joinConditions) {
            for (int i = 0; i < joinCondition.getConditionFields().size(); i++) {
                if (i % 2 == 0) {
                   masterNullRowsExpression.append(" ISNULL(")
                                           .append("Master_")
                                           .append(fieldToElementMap
                                           .get(joinCondition.getConditionFields().get(i)).getName())
                                           .append(") ");
                }
            }
            // The last condition is found by identity, so OR goes between conditions but not after
            // the final one.
            if (joinCondition != joinConditions.get(joinConditions.size() - 1)) {
            	masterNullRowsExpression.append(" OR ");
            }
        }

        masterNullRowsExpression.append(") AND NOT ISNULL(")
                                .append(masterProfileVersionKey)
                                .append("))");
        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "MasterNullRows@@@")
                               .setIsOutput(true).setType(Platform.integerDT).setPrecision(15)
                               .setScale(0)
                               .setPortExpression("IIF(ISNULL("
                            		   + masterNullRowsExpression.toString()
                                       + "),0," + masterNullRowsExpression.toString() + ")")
                               .build());

        // Same construction as the master null-row count, but over odd-position fields with
        // Detail_ names and the detail version key.
        StringBuilder detailNullRowsExpression = new StringBuilder();
        detailNullRowsExpression.append("SUM(")
                                .append("Detail_").append("VALUE_FREQ_@@@")
                                .append(", (");

        for (Condition joinCondition : joinConditions) {
            for (int i = 0; i < joinCondition.getConditionFields().size(); i++) {
                if (i % 2 != 0) {
                    detailNullRowsExpression.append(" ISNULL(")
                                            .append("Detail_")
                                            .append(fieldToElementMap
                                            .get(joinCondition.getConditionFields().get(i)).getName())
                                            .append(") ");
                }
            }
            if (joinCondition != joinConditions.get(joinConditions.size() - 1)) {
            	detailNullRowsExpression.append(" OR ");
            }
        }

        detailNullRowsExpression.append(") AND NOT ISNULL(")
                                .append(detailProfileVersionKey)
                                .append("))");
        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "DetailNullRows@@@")
                               .setIsOutput(true).setType(Platform.integerDT).setPrecision(15)
                               .setScale(0)
                               .setPortExpression("IIF(ISNULL("
                                      + detailNullRowsExpression.toString()
                                      + "),0," + detailNullRowsExpression.toString() + ")")
                               .build());

        // Null percentage is the null-row count, or 0 when null, divided by the side's total and
        // multiplied by 100. Example: 10 null rows out of 200 gives (10/200)*100.
        String parentNullPercent = new StringBuilder().append("(IIF(ISNULL(")
                                                      .append(masterNullRowsExpression.toString())
                                                      .append("),0,")
                                                      .append(masterNullRowsExpression.toString()).append(")")
                                                      .append("/").append(masterTotalRowsExpression).append(") ")
                                                      .append("*100").toString();
        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "MasterNullPercent_@@@")
                               .setIsOutput(true).setType(Platform.integerDT).setPrecision(15)
                               .setScale(0).setPortExpression(parentNullPercent).build());

        String detailNullPercent = new StringBuilder().append("(IIF(ISNULL(")
                                                      .append(detailNullRowsExpression.toString())
                                                      .append("),0,")
                                                      .append(detailNullRowsExpression.toString()).append(")")
                                                      .append("/").append(detailTotalRowsExpression).append(") ")
                                                      .append("*100").toString();
        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "DetailNullPercent_@@@")
                               .setIsOutput(true).setType(Platform.integerDT).setPrecision(15)
                               .setScale(0).setPortExpression(detailNullPercent).build());

        // Unmatched percentages follow the same pattern using the unmatched-row sums over each
        // side's total.
        String masterUnmatchedPercent = new StringBuilder().append("(IIF(ISNULL(")
                                                           .append(unMatchedRowsMasterExpression)
                                                           .append("),0,")
                                                           .append(unMatchedRowsMasterExpression).append(")")
                                                           .append("/").append(masterTotalRowsExpression)
                                                           .append(")*100")
                                                           .toString();
        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "MasterUnmatchedPercent_@@@")
                               .setIsOutput(true).setType(Platform.integerDT).setPrecision(15)
                               .setScale(0).setPortExpression(masterUnmatchedPercent).build());

        String detailUnmatchedPercent = new StringBuilder().append("(IIF(ISNULL(")
                                                           .append(unMatchedRowsDetailExpression)
                                                           .append("),0,")
                                                           .append(unMatchedRowsDetailExpression).append(")")
                                                           .append("/").append(detailTotalRowsExpression)
                                                           .append(")*100")
                                                           .toString();
        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "DetailUnmatchedPercent_@@@")
                               .setIsOutput(true).setType(Platform.integerDT).setPrecision(15)
                               .setScale(0).setPortExpression(detailUnmatchedPercent).build());

        // Each joined value pair contributes the product of its two frequencies. Example: a key
        // seen 3 times in master and 4 times in detail adds 12. The port is big integer because
        // products grow faster than the counts.
        String joinedRows = "SUM(Master_VALUE_FREQ_@@@*Detail_VALUE_FREQ_@@@)";
        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "JoinedRows_@@@").setIsOutput(true)
                        .setType(Platform.bigIntegerDT).setPrecision(15).setScale(0)
                        .setPortExpression("IIF(ISNULL(" + joinedRows
                                        + "),0, " + joinedRows
                                        + ")").build());

        mapping.addTransformation(aggregateTx);
        return aggregateTx;
    }

    /**
     * Builds the aggregator used for redundancy-analysis origins, with the same port names as
     * createAggregate so the summaries read either one. Counts here tally joiner rows instead of
     * adding frequencies. Percentages divide by IIF(total = 0, 1, total), so an empty side gives 0
     * rather than a division by zero.
     */
    private Transformation createAggregate1(Transformation joinerTx, MultiRecordFunctionContext funcCntxt) {
        Transformation aggregateTx = new TransformationImpl(mapping, Transformation.Type.eAggregator, "t_DP_AGG");
        Group aggregateGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, aggregateTx);
        GroupImpl joinerOutputGroup = (GroupImpl) joinerTx.getGroups().get(2);

        // Same port filtering as createAggregate: with case expressions on, ports named in either
        // condition list are not linked.
        if (isCaseExpressNeeded) {
			for (Port port : joinerOutputGroup.getAllPorts()) {
				if (!masterCondition.contains(port.getName()) && !detailCondition.contains(port.getName())) {
					mapping.createAndLink(joinerOutputGroup, aggregateGroup, port.getName(), port.getName());
				}
			}
        } else {
        	mapping.link(joinerOutputGroup, aggregateGroup);
        }

        String masterProfileVersionKey = "Master_PROFILE_VERSION_KEY_@@@";
        String masterProfileRunKey = "Master_PROFILE_RUN_KEY_@@@";
        String detailProfileVersionKey = "Detail_PROFILE_VERSION_KEY_@@@";
        String detailProfileRunKey = "Detail_PROFILE_RUN_KEY_@@@";
        String masterFunctionKey = "Master_" + funcCntxt.getFunctionKey();
        String detailFunctionKey = "Detail_" + funcCntxt.getFunctionKey();

        List<Condition> joinConditions =
                        ((ReferentialIntegrityFunction) funcCntxt.getFunctionDefinition()).getConditions();

        String profileVersionKeyExpression =
                        "IIF(NOT(ISNULL(" + masterProfileVersionKey + ")), "
                                        + masterProfileVersionKey + ","
                                        + detailProfileVersionKey + ")";

        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "PROFILE_VERSION_KEY_@@@")
                        .setIsOutput(true)
                        .setType(Platform.integerDT)
                        .setPrecision(15)
                        .setScale(0)
                        .setPortExpression(profileVersionKeyExpression)
                        .build());

        String profileRunKeyExpression =
                        "IIF(NOT(ISNULL(" + masterProfileRunKey + ")), "
                                        + masterProfileRunKey + ","
                                        + detailProfileRunKey + ")";
        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "PROFILE_RUN_KEY_@@@")
                                        .setIsOutput(true).setType(Platform.integerDT).setPrecision(15)
                                        .setScale(0).setPortExpression(profileRunKeyExpression).build());

        String functionKeyExpression =
                        "IIF(NOT(ISNULL(" + masterFunctionKey + ")), "
                                        + masterFunctionKey + ","
                                        + detailFunctionKey + ")";
        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "FUNCTION_KEY_@@@").setIsOutput(true)
                        .setType(Platform.integerDT).setPrecision(15).setScale(0)
                        .setPortExpression(functionKeyExpression).build());

        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "ROW_IDENTIFIER_@@@")
                               .setIsOutput(true).setType(Platform.integerDT).setPrecision(15)
                               .setScale(0).setPortExpression("1").build());

        // Counts joiner rows with no detail key, that is master values without a match; the detail
        // count below swaps the sides.
        String unMatchedRowsMasterExpression = "COUNT(*, ISNULL(" + detailProfileVersionKey
                        + "))";
        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "UnmatRowsMaster_@@@")
                        .setIsOutput(true).setType(Platform.integerDT).setPrecision(15)
                        .setScale(0)
                        .setPortExpression(unMatchedRowsMasterExpression)
                        .build());

        String unMatchedRowsDetailExpression = "COUNT(*, ISNULL(" + masterProfileVersionKey
                        + "))";

        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "UnmatRowsDetail_@@@")
                        .setIsOutput(true).setType(Platform.integerDT).setPrecision(15)
                        .setScale(0)
                        .setPortExpression(unMatchedRowsDetailExpression)
                        .build());

        // COUNT over a value-frequency column counts rows where that side is present, not how
        // often each value occurred.
        String masterTotalRowsExpression = "COUNT(Master_VALUE_FREQ_@@@)";
        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "MasterTotalRows@@@")
                        .setIsOutput(true).setType(Platform.integerDT).setPrecision(15)
                        .setScale(0)
                        .setPortExpression(masterTotalRowsExpression)
                        .build());

        String detailTotalRowsExpression = "COUNT(Detail_VALUE_FREQ_@@@)";
        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "DetailTotalRows@@@")
                        .setIsOutput(true).setType(Platform.integerDT).setPrecision(15)
                        .setScale(0)
                        .setPortExpression(detailTotalRowsExpression)
                        .build());

        // Counts rows rather than summing value frequencies
        StringBuilder masterNullRowsExpression = new StringBuilder();
        masterNullRowsExpression.append("COUNT(*")
                                .append(", (");

        for (Condition joinCondition : joinConditions) {
            for (int i = 0; i < joinCondition.getConditionFields().size(); i++) {
                if (i % 2 == 0) {
                   masterNullRowsExpression.append(" ISNULL(")
                                           .append("Master_")
                                           .append(fieldToElementMap
                                           .get(joinCondition.getConditionFields().get(i)).getName())
                                           .append(") ");
                }
            }
            if (joinCondition != joinConditions.get(joinConditions.size() - 1)) {
            	masterNullRowsExpression.append(" OR ");
            }
        }

        masterNullRowsExpression.append(") AND NOT ISNULL(")
                                .append(masterProfileVersionKey)
                                .append("))");
        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "MasterNullRows@@@")
                               .setIsOutput(true).setType(Platform.integerDT).setPrecision(15)
                               .setScale(0)
                               .setPortExpression(masterNullRowsExpression.toString())
                               .build());

        StringBuilder detailNullRowsExpression = new StringBuilder();
        // Detail null-row count built exactly as the master one above, over odd-position fields
        // and the detail version key.
        detailNullRowsExpression.append("COUNT(*")
                                .append(", (");

        for (Condition joinCondition : joinConditions) {
            for (int i = 0; i < joinCondition.getConditionFields().size(); i++) {
                if (i % 2 != 0) {
                    detailNullRowsExpression.append(" ISNULL(")
                                            .append("Detail_")
                                            .append(fieldToElementMap
                                            .get(joinCondition.getConditionFields().get(i)).getName())
                                            .append(") ");
                }
            }
            if (joinCondition != joinConditions.get(joinConditions.size() - 1)) {
            	detailNullRowsExpression.append(" OR ");
            }
        }

        detailNullRowsExpression.append(") AND NOT ISNULL(")
                                .append(detailProfileVersionKey)
                                .append("))");
        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "DetailNullRows@@@")
                               .setIsOutput(true).setType(Platform.integerDT).setPrecision(15)
                               .setScale(0)
                               .setPortExpression(detailNullRowsExpression.toString())
                               .build());

        // Example: 3 null rows of 50 master rows gives (3/50)*100; with 0 master rows the divisor
        // becomes 1 and the result is 0.
        String parentNullPercent = new StringBuilder().append("((")
                                                      .append(masterNullRowsExpression.toString())
                                                      .append(")").append("/IIF(")
                                                      .append(masterTotalRowsExpression).append(" = 0, 1, ")
                                                      .append(masterTotalRowsExpression).append("))")
                                                      .append("*100").toString();
        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "MasterNullPercent_@@@")
                               .setIsOutput(true).setType(Platform.integerDT).setPrecision(15)
                               .setScale(0).setPortExpression(parentNullPercent).build());

        String detailNullPercent = new StringBuilder().append("(IIF(ISNULL(")
                                                      .append(detailNullRowsExpression.toString())
                                                      .append("),0,")
                                                      .append(detailNullRowsExpression.toString()).append(")")
                                                      .append("/IIF(").append(detailTotalRowsExpression).append(" = 0, 1,")
                                                      .append(detailTotalRowsExpression).append(")) ")
                                                      .append("*100").toString();
        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "DetailNullPercent_@@@")
                               .setIsOutput(true).setType(Platform.integerDT).setPrecision(15)
                               .setScale(0).setPortExpression(detailNullPercent).build());

        String masterUnmatchedPercent = new StringBuilder().append("(IIF(ISNULL(")
                                                           .append(unMatchedRowsMasterExpression)
                                                           .append("),0,")
                                                           .append(unMatchedRowsMasterExpression).append(")")
                                                           .append("/").append("IIF(").append(masterTotalRowsExpression).append(" = 0, 1,")
                                                           .append(masterTotalRowsExpression).append("))*100")
                                                           .toString();
        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "MasterUnmatchedPercent_@@@")
                               .setIsOutput(true).setType(Platform.integerDT).setPrecision(15)
                               .setScale(0).setPortExpression(masterUnmatchedPercent).build());

        String detailUnmatchedPercent = new StringBuilder().append("(IIF(ISNULL(")
                                                           .append(unMatchedRowsDetailExpression)
                                                           .append("),0,")
                                                           .append(unMatchedRowsDetailExpression).append(")")
                                                           .append("/").append("IIF(").append(detailTotalRowsExpression).append(" = 0, 1,")
                                                           .append(detailTotalRowsExpression).append("))*100")
                                                           .toString();
        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "DetailUnmatchedPercent_@@@")
                               .setIsOutput(true).setType(Platform.integerDT).setPrecision(15)
                               .setScale(0).setPortExpression(detailUnmatchedPercent).build());

        // Counts rows where the product of both frequencies is not null, which is the number of
        // matched value pairs.
        String joinedRows = "COUNT(Master_VALUE_FREQ_@@@*Detail_VALUE_FREQ_@@@)";
        aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "JoinedRows_@@@").setIsOutput(true)
                        .setType(Platform.bigIntegerDT).setPrecision(15).setScale(0)
                        .setPortExpression(joinedRows)
                        .build());

        mapping.addTransformation(aggregateTx);
        return aggregateTx;
    }

    /**
     * Builds one side's value-frequency custom transformation from that side's expression group.
     * Key, run, function, record and field key ports pass through as "<prefix><name>_in0" inputs
     * and "<prefix><name>" outputs. Each condition then adds one join-value input
     * ("..._in1_value") and output, and its output name is appended to the side's condition list.
     * The list is also copied into the joiner as LEFT_JOINS or RIGHT_JOINS. A VALUE_FREQ_@@@
     * output is added last for the aggregators.
     */
    private Transformation createValueFrequencyTx(Transformation exprTx, Transformation joinerTx,
                                                  MultiRecordFunctionContext funCtxt, boolean isMaster) {

        Transformation valFreqTx =
                        new TransformationImpl(mapping, Transformation.Type.eCustomTransformation, "t_DP_VALFREQ_"
                                        + (isMaster ? "Master_" : "Detail_"));
        valFreqTx.setProperty("MODULE_NAME@@@", "pmdpvalfreq");
        valFreqTx.setProperty("FUNCTION_NAME@@@", "dpvalfreq");
		// Sort memory size comes from the ValueFrequencyMemSize property, with "32" when it is not
		// set.
		valFreqTx.setProperty("NSORT_MEM_SIZE",
				PropertiesReader.getInstance().getProperty("ValueFrequencyMemSize",
						"32"));
		valFreqTx.setProperty("TEMP_DISKS", "$PMTempDir");
		valFreqTx.setProperty("SORT_HASHED_VALUES", "1");
        
        Group inputGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", valFreqTx);
        Group outputGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", valFreqTx);
        // Aliases the inherited condition-name list, so names added here remain for the
        // aggregators' port filtering after this method returns.
        List<String> conditionFields = isMaster ? masterCondition : detailCondition;
        String prefix = isMaster ? "Master_" : "Detail_";
        // The expression transformation has a single input-output group, created by
        // createExpression.
        Group exprGroup = exprTx.getGroups().get(0);

        mapping.createAndLink(exprGroup, inputGroup, "PROFILE_VERSION_KEY_@@@", prefix + "PROFILE_VERSION_KEY_@@@"
                        + "_in0");
        outputGroup.addPort(new PortImpl.Builder(outputGroup, prefix + "PROFILE_VERSION_KEY_@@@").setIsOutput(true)
                        .setPrecision(10).setScale(0).setType(Platform.integerDT).build());

        mapping.createAndLink(exprGroup, inputGroup, "PROFILE_RUN_KEY_@@@", prefix + "PROFILE_RUN_KEY_@@@"
                        + "_in0");
        outputGroup.addPort(new PortImpl.Builder(outputGroup, prefix + "PROFILE_RUN_KEY_@@@").setIsOutput(true)
                        .setPrecision(10).setScale(0).setType(Platform.integerDT).build());

        mapping.createAndLink(exprGroup, inputGroup, funCtxt.getFunctionKey(), prefix + funCtxt.getFunctionKey()
                        + "_in0");
        outputGroup.addPort(new PortImpl.Builder(outputGroup, prefix + funCtxt.getFunctionKey()).setIsOutput(true)
                        .setPrecision(10).setScale(0).setType(Platform.integerDT).build());

        // Record keys were added master first, then detail; for a self-join both entries hold the
        // same source index.
        String recordKey = funCtxt.getRecordKeyList().get(isMaster ? 0 : 1);
        mapping.createAndLink(exprGroup, inputGroup, recordKey, prefix + recordKey + "_in0");
        outputGroup.addPort(new PortImpl.Builder(outputGroup, prefix + recordKey).setIsOutput(true).setPrecision(10)
                        .setScale(0).setType(Platform.integerDT).build());

        // Field keys registered under this record key by populateFunctionMappingMetadata are
        // passed through so the joiner output still carries the column keys.
        for (String fieldKey : funCtxt.getFieldKeys(recordKey)) {
            mapping.createAndLink(exprGroup, inputGroup, fieldKey, prefix + fieldKey + "_in0");
            outputGroup.addPort(new PortImpl.Builder(outputGroup, prefix + fieldKey).setIsOutput(true)
                            .setPrecision(10).setScale(0).setType(Platform.integerDT).build());
        }

        // Shared across all conditions of this side, so numbered names keep increasing and a
        // number is not handed out twice.
        int index = 1;

        for (Condition cond : ((ReferentialIntegrityFunction) funCtxt.getFunctionDefinition()).getConditions()) {
            boolean isConditionAdded = false;
            List<ProfileableField> fields = cond.getConditionFields();

            StructuralFeature feature = fieldToElementMap.get(fields.get(isMaster ? 0 : 1));
            String fieldName = (isMaster ? "Master_" : "Detail_") + feature.getName();

            // The first condition to use a column on this side gets the plain name; a later
            // condition reusing the same column takes the numbered branch below.
            if (((GroupImpl) outputGroup).getPort(fieldName) == null) {
                StructuralFeature sf = getRequiredFieldType(fields.get(0), fields.get(1), isMaster);
                Port joinColValPort = null;

                    // actualSf is the column's own type, while sf is the common type both sides
                    // compare at.
                    StructuralFeature actualSf = fieldToElementMap.get(isMaster ? fields.get(0) : fields.get(1));
                // Case ports normalize join values: with a tuning, addPort builds a string port
                // wrapped by getExpression for string columns; without one, string columns go
                // through getExpression and other columns pass through unchanged.
                if (isCaseExpressNeeded) {
                    boolean bStringType = (actualSf.getType() == Platform.stringDT);
                    
                    Port casePort = null;
                    String caseExprPortName = freePortName(exprGroup, actualSf.getName() + "_CASE");
                    if(InterSrctuning != null) {
                    	casePort = addPort(exprGroup, actualSf, sf, isMaster, fields, caseExprPortName, bStringType);
                    }else {
	                    String converExpr = getExpression(actualSf.getName());
	                    if (!bStringType) {
	                    	converExpr = actualSf.getName();
	                    }
	                    
	                    casePort = exprGroup.addPort(new PortImpl.Builder(exprGroup, caseExprPortName).setIsInput(false)
	                            .setIsOutput(true).setPrecision(sf.getPrecision()).setScale(sf.getScale())
	                            .setType((DataType) sf.getType()).setPortExpression(converExpr).build());
                    	}
                    
                    // Typed as the common type but sized from the case port, which carries the
                    // normalized width.
                    joinColValPort = inputGroup.addPort(new PortImpl.Builder(inputGroup,
                            prefix + sf.getName() + "_CASE" + "_in1_value").setIsInput(true)
                            .setPrecision(casePort.getPrecision()).setScale(casePort.getScale())
                            .setType((DataType) sf.getType()).build());

                    mapping.linkColumn(casePort, joinColValPort);
                    
                    // The case output name becomes the join column for this condition, and
                    // isConditionAdded stops the plain name being added as well.
                    String casePortName = prefix + fieldToElementMap.get(fields.get(isMaster ? 0 : 1)).getName() + "_CASE";
                    outputGroup.addPort(new PortImpl.Builder(outputGroup, casePortName).setIsOutput(true)
                            .setPrecision(joinColValPort.getPrecision()).setScale(joinColValPort.getScale())
                            .setType(joinColValPort.getDatatype()).build());

                    conditionFields.add(casePortName);                    

                    isConditionAdded = true;
                }
                // Runs after the case step as well, so when both apply joinColValPort ends up as
                // this conversion input and the output port below takes its precision and scale.
                if ((actualSf.getType() != sf.getType()) && MappingGenUtil.needsConversion(actualSf)) {
                    // Finds the first unused "<column>@<n>" name in the expression group; index
                    // keeps its raised value for later conditions.
                    while (((GroupImpl) exprGroup).getPort(actualSf.getName() + "@" + index) != null) {
                        index++;
                    }
					Port convPort = null;
					if(InterSrctuning != null) {
						convPort = addPort(exprGroup, actualSf, sf , isMaster, fields, actualSf.getName() + "@" + index, false);
					}else {
                    
						convPort = exprGroup.addPort(new PortImpl.Builder(exprGroup, actualSf.getName() + "@" + index)
                            .setIsInput(false).setIsOutput(true).setPrecision(sf.getPrecision())
                            .setScale(sf.getScale()).setType((DataType) sf.getType())
                            .setPortExpression(convertExpression(sf, actualSf.getName())).build());
                                
                    }
                    
                    joinColValPort = inputGroup.addPort(new PortImpl.Builder(inputGroup,
                                    prefix + sf.getName() + "_in1_value").setIsInput(true)
                                    .setPrecision(convPort.getPrecision()).setScale(convPort.getScale())
                                    .setType((DataType) sf.getType()).build());
                    mapping.linkColumn(convPort, joinColValPort);

                } else {
                	// With no tuning the expression's original column feeds the join value
                	// directly; with a tuning the value first goes through addPort's string
                	// normalization.
                	if(InterSrctuning == null) {
		                String exprPortName = fieldToElementMap.get(fields.get(isMaster ? 0 : 1)).getName();
		                joinColValPort =
		                                inputGroup.addPort(new PortImpl.Builder(inputGroup,
		                                                prefix + sf.getName() + "_in1_value")
		                                                .setIsInput(true).setPrecision(sf.getPrecision())
		                                                .setScale(sf.getScale()).setType((DataType) sf.getType()).build());
		
		                mapping.linkColumn(((GroupImpl) exprGroup).getPort(exprPortName), joinColValPort);
                } else {
                	
                	// The port name comes from freePortName with the "_in" suffix, keeping it
                	// apart from the case and "@" ports added above.
                	Port casePort = addPort(exprGroup, actualSf, sf, isMaster, fields, freePortName(exprGroup, actualSf.getName() + "_in"), false);
                			                	
                	joinColValPort =
                            inputGroup.addPort(new PortImpl.Builder(inputGroup,
                                            prefix + sf.getName() + "_in1_value")
                                            .setIsInput(true).setPrecision(casePort.getPrecision())
                                            .setScale(casePort.getScale()).setType((DataType) sf.getType()).build());
                	
                	 mapping.linkColumn(casePort, joinColValPort);
                }
                }// endif conversion needed check

                // Named prefix plus the column's element name, sized from whichever join-value
                // input was created last.
                outputGroup.addPort(new PortImpl.Builder(outputGroup,
                                prefix + fieldToElementMap.get(fields.get(isMaster ? 0 : 1)).getName())
                                .setIsOutput(true).setPrecision(joinColValPort.getPrecision())
                                .setScale(joinColValPort.getScale()).setType(joinColValPort.getDatatype()).build());
            } else {
                // index moves past the numbered names this side's output group already holds
                // before it is appended to fieldName.
                while (((GroupImpl) outputGroup).getPort(fieldName + index) != null) {
                	index++;
                }
                // Example: a second condition on master column X with index 1 free becomes
                // Master_X1, with input Master_X1_in1_value and, when case ports are on,
                // Master_X1_CASE.
                StructuralFeature sf = getRequiredFieldType(fields.get(0), fields.get(1), isMaster);
                fieldName += index;

                Port joinColValPort = null;
                

                StructuralFeature actualSf = fieldToElementMap.get(isMaster ? fields.get(0) : fields.get(1));
                // Same case-port construction as the plain branch, but the expression port is
                // named "<column><index>_CASE" and the join-column name is the numbered one.
                if (isCaseExpressNeeded) {
                    boolean bStringType = (actualSf.getType() == Platform.stringDT);
                    
                    Port casePort = null;
                    if(InterSrctuning != null) {
                    	casePort = addPort(exprGroup, actualSf, sf, isMaster, fields, actualSf.getName() + index + "_CASE", bStringType);
                    }else {
	                    String converExpr = getExpression(actualSf.getName());
	                    if (!bStringType) {
	                    	converExpr = actualSf.getName();
	                    }
	                    
	                    casePort = exprGroup.addPort(new PortImpl.Builder(exprGroup, actualSf.getName() + index + "_CASE").setIsInput(false)
	                            .setIsOutput(true).setPrecision(sf.getPrecision()).setScale(sf.getScale())
	                            .setType((DataType) sf.getType()).setPortExpression(converExpr).build());
                	}
                 
                    joinColValPort = inputGroup.addPort(new PortImpl.Builder(inputGroup,
                            fieldName + "_CASE" + "_in1_value").setIsInput(true)
                            .setPrecision(casePort.getPrecision()).setScale(casePort.getScale())
                            .setType((DataType) sf.getType()).build());

                    mapping.linkColumn(casePort, joinColValPort);

                    String casePortName = fieldName + "_CASE";
                    outputGroup.addPort(new PortImpl.Builder(outputGroup, casePortName).setIsOutput(true)
                            .setPrecision(joinColValPort.getPrecision()).setScale(joinColValPort.getScale())
                            .setType(joinColValPort.getDatatype()).build());

                    conditionFields.add(casePortName);

                    isConditionAdded = true;
                }

                // This branch always adds an expression port named "<common name><index>": a cast
                // when types differ and need conversion, addPort's normalization under a tuning,
                // or a plain pass-through of the common-type name.
                Port casePort = null;
                if ((actualSf.getType() != sf.getType()) && MappingGenUtil.needsConversion(actualSf)) {
					if (InterSrctuning != null) {
						casePort = addPort(exprGroup, actualSf, sf, isMaster, fields, sf.getName() + index, false);
					} else {
						casePort = exprGroup.addPort(new PortImpl.Builder(exprGroup, sf.getName() + index)
								.setIsInput(false).setIsOutput(true).setPrecision(sf.getPrecision())
								.setScale(sf.getScale()).setType((DataType) sf.getType())
								.setPortExpression(
										convertExpression(sf, actualSf.getName())) .build());
						}
				} else {
					if (InterSrctuning != null) {
						casePort = addPort(exprGroup, actualSf, sf,
								isMaster, fields, sf.getName() + index,
								false);
					} else {
					casePort = exprGroup.addPort(new PortImpl.Builder(exprGroup, sf.getName() + index)
									.setIsInput(false).setIsOutput(true).setPrecision(sf.getPrecision())
									.setScale(sf.getScale()).setType((DataType) sf.getType())
									.setPortExpression(sf.getName()).build());
								}
				}

                joinColValPort = inputGroup.addPort(new PortImpl.Builder(inputGroup,
                        fieldName + "_in1_value")
                        .setIsInput(true)
                        .setPrecision(casePort.getPrecision()).setScale(casePort.getScale())
                        .setType((DataType) sf.getType()) .build());

                // Looked up by name rather than through casePort, so the link goes to the port
                // just added under "<common name><index>".
                mapping.linkColumn(((GroupImpl) exprGroup).getPort(sf.getName() + index), joinColValPort);
                                outputGroup.addPort(new PortImpl.Builder(outputGroup, fieldName)
                                                .setIsOutput(true).setPrecision(joinColValPort.getPrecision())
                                                .setScale(joinColValPort.getScale())
                                                .setType(joinColValPort.getDatatype()).build());
            }

            // Each condition adds exactly one name per side, either its case name or its plain or
            // numbered name, so LEFT_JOINS and RIGHT_JOINS line up position by position in
            // condition order.
            if (!isConditionAdded) {
                conditionFields.add(fieldName);
            }
        }

        outputGroup.addPort(new PortImpl.Builder(outputGroup, prefix + "VALUE_FREQ_@@@").setIsOutput(true).setPrecision(10)
                        .setScale(0).setType(Platform.integerDT).build());

        // Copying detaches the joiner property from the shared list, which generateMapping clears
        // before the next function.
        List<String> property = new ArrayList<String>();
        property.addAll(conditionFields);
        joinerTx.getPropertyMap().put(isMaster ? "LEFT_JOINS" : "RIGHT_JOINS", property);

        mapping.addTransformation(valFreqTx);
        return valFreqTx;
    }

    /**
     * Passes every dimension-update output through an input-output group so later steps can add
     * computed case, conversion and normalization ports beside the original columns. Named after
     * the dimension update so each chain's expression gets its own name.
     */
    private Transformation createExpression(Transformation dimUpdateTx, ProfileableRecord record,
                                            Set<ProfileableField> fields) {
        Transformation exprTx =
                        new TransformationImpl(mapping, Transformation.Type.eExpression, "t_DP_EXPRESSION_"
        								+ dimUpdateTx.getName());
        Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, exprTx);

        // The dimension update's group at index 1 is its output group, created second in
        // createDimupdate.
        GroupImpl dimupdateGrp = (GroupImpl) dimUpdateTx.getGroups().get(1);
        assert dimupdateGrp.getGroupType() == Group.GroupType.eOutputGroup;
        mapping.link(dimupdateGrp, exprGroup);
        mapping.addTransformation(exprTx);
        return exprTx;
    }

	/**
	 * Adds a string port that normalizes one side's join value when a tuning is present. The table
	 * and column hints for the side's field choose the form. An inferred date column with no
	 * chosen conversion is formatted with the first format from getFormats. Anything else becomes
	 * text with commas removed and, when that is numeric, is rewritten through TO_FLOAT. Example:
	 * "1,200" and "1200" both end up as the same float text, so they join.
	 */
	private Port addPort(Group exprGroup, StructuralFeature sf1, StructuralFeature sf2, boolean isMaster,
			List<ProfileableField> fields, String name, boolean caseExp) {
		Port newPort = null;
		ProfileableField field = isMaster ? fields.get(0) : fields.get(1);
		MappingTableHint tableHint = null;
		String exp = "TO_CHAR(" + sf1.getName() + ")";
		// Only case ports ask for the case or trim wrapping; conversion and plain join-value ports
		// keep the bare TO_CHAR.
		if (caseExp) {
			exp = getExpression(exp);
		}
		for (MappingTableHint hint : mappingHints) {
			if (hint.getRecordName().equals(ProfileCommonUtility.getSourceName(field.getProfileableRecord()))) {
				tableHint = hint;
				break;
			}
		}
		MappingColumnHint hint = tableHint.getFieldHint(field.getName());

		// Inferred date columns without a conversion are formatted as dates
		String conversion = conversionList.get(field);
		if (conversion == null && hint.getInferredDataType().contains("Date")) {
			String format = getFormats(hint.getInferredDataType()).get(0);
			newPort = exprGroup.addPort(new PortImpl.Builder(exprGroup, name).setIsInput(false)
					.setIsOutput(true).setType(Platform.stringDT).setPrecision(80)
					.setScale(0).setPortExpression(getDateExpression(field.getName(), format)).build());

		} else {
			// The width is the larger precision of the two sides, so both normalized values fit; a
			// date-typed column gets 80 instead.
			int precision = fieldToElementMap.get(fields.get(0)).getPrecision()
					< fieldToElementMap.get(fields.get(1)).getPrecision()
					? fieldToElementMap.get(fields.get(1)).getPrecision()
							: fieldToElementMap.get(fields.get(0)).getPrecision();
			
			if ((sf1.getType())==Platform.dateDT) {
				precision = 80;
			}
			newPort = exprGroup.addPort(new PortImpl.Builder(exprGroup, name)
					.setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(precision)
					.setScale(0).setPortExpression("IIF(IS_NUMBER(REPLACESTR(0," + exp + ",',','')),TO_CHAR(TO_FLOAT(REPLACESTR(0,"
							+ exp + ",',','')))," + exp + ")").build());
		}

		return newPort;
	}

    /**
     * Builds the dimension-update custom transformation for one record. Each join column of the
     * record, in record field order, gets a matching input and output port linked from the source
     * by element name, plus an integer column-key output. Version key, run key, source index and
     * one function-key port per join context in the whole group follow. The source-group increment
     * property is set only under a tuning for functions that are not redundancy-analysis origins;
     * a chain reused later keeps the setting from when it was built.
     */
    private Transformation createDimupdate(Transformation srcTx, ProfileableRecord record,
                                           Set<ProfileableField> fields) {
        Transformation dimupdateTx =
                        new TransformationImpl(mapping, Transformation.Type.eCustomTransformation, "t_DP_DIMUPDATE_"
                                        + srcTx.getName());
        dimupdateTx.setProperty("MODULE_NAME@@@", "idpdimupdate");
        dimupdateTx.setProperty("FUNCTION_NAME@@@", "dimupdate");
        
		if (null != InterSrctuning) {
			if (false == isRedundancyAnalysisVarification) {
				dimupdateTx.setProperty("SOURCE_GROUP_KEY_INCR_VALUE", "1");
			}
		}

        Group dimupdateInputGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", dimupdateTx);
        Group dimupdateOutputGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", dimupdateTx);

        // Record and column indexes from the rule set builder form the column-key and source-index
        // port names that the value-frequency step links by name.
        int recordIndex = functionGroup.getRuleSetBuilder().getRecordIndex(record);

        GroupImpl srcGroup = (GroupImpl) srcTx.getGroups().get(0);

        for (ProfileableField field : record.getProfileableFields()) {
            if (fields.contains(field)) {
                StructuralFeature element = fieldToElementMap.get(field);
                Port col =
                                new PortImpl.Builder(dimupdateInputGroup, element.getName())
                                                .setIsInput(true).setIsOutput(false)
                                                .setType((DataType) element.getType())
                                                .setPrecision(element.getPrecision()).setScale(element.getScale())
                                                .build();
                dimupdateInputGroup.addPort(col);
                dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, element.getName())
                                .setIsInput(false).setIsOutput(true).setType((DataType) element.getType())
                                .setPrecision(element.getPrecision()).setScale(element.getScale()).build());
                // The source output is found by element name, so the source creator must name its
                // ports after the same elements held in fieldToElementMap.
                mapping.linkColumn(srcGroup.getPortMap().get(element.getName()), col);

                int columnIndex = functionGroup.getRuleSetBuilder().getColumnIndex(field);
                dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup,
                                SequenceGenerator.createColKeyPort(recordIndex, columnIndex)).setIsInput(false)
                                .setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
            }
        }

        dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "PROFILE_VERSION_KEY_@@@").setIsInput(false)
                        .setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
        dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "PROFILE_RUN_KEY_@@@").setIsInput(false)
                        .setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());

        dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup,
                        SequenceGenerator.createSourceIndex(recordIndex)).setIsInput(false).setIsOutput(true)
                        .setType(Platform.integerDT).setPrecision(10).setScale(0).build());

        // Ports for every join function's key are added, not only the current one, because a
        // reused chain serves several functions.
        for (MultiRecordFunctionContext fnCtxt : functionMappingMetadata.getJoinAnalysisList()) {
        	String functionKey = fnCtxt.getFunctionKey();
            dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, functionKey)
                            .setIsInput(false).setIsOutput(true).setType(Platform.integerDT)
                            .setPrecision(10).setScale(0).build());
        }

        mapping.addTransformation(dimupdateTx);

        // Add properties
        ConnectInfo tgtConnectInfo = functionMappingMetadata.getTargetConnectInfo();
        MappingGenUtil.addDimensionUpdateProperties(dimupdateTx, tgtConnectInfo, functionGroup);

        return dimupdateTx;
    }

    /**
     * Collects into fields every condition field, from any join function of the group, that
     * belongs to this record, compared by identity. The dimension update therefore carries every
     * join column any function needs from it. The source itself is built by the shared source
     * creator from the record and the full field-to-element map.
     */
    private Transformation createSource(ProfileableRecord record, Set<ProfileableField> fields) {

        LinkedHashSet<String> fieldNames = new LinkedHashSet<String>();
        for (MultiRecordFunctionContext funCtxt : functionMappingMetadata.getJoinAnalysisList()) {
            ReferentialIntegrityFunction func = (ReferentialIntegrityFunction) funCtxt.getFunctionDefinition();
            for (Condition cond : func.getConditions()) {
                for (ProfileableField field : cond.getConditionFields()) {
                    if (field.getProfileableRecord() == record) {
                        fields.add(field);
                        fieldNames.add(fieldToElementMap.get(field).getName());
                    }
                }
            }
        }
        return SourceCreatorSingleton.getInstance().getSourceCreator()
                        .createSource(record, fieldToElementMap, mapping, false);
    }

    /**
     * Creates the metadata from the group's target connection, tunings and sampling policy, and
     * builds one context per enabled outer-join function. Each context gets a join function key
     * from the function index and one source-index key per record, twice the same one for a
     * self-join. It also gets column keys for each record field used in any condition.
     * fieldToElementMap receives every field of each record involved.
     */
    private void populateFunctionMappingMetadata() {
        functionMappingMetadata =
                        new FunctionMappingMetadata(functionGroup.getTargetConnectInfo(), functionGroup
                                        .getProfileTask().getProfileTunings(), functionGroup.getProfileTask().getSamplingPolicy());

        for (FunctionDefinition funcDefinition : functionGroup.getFunctions()) {
            if (funcDefinition.isEnabled()) {
                int functionIndex = functionGroup.getRuleSetBuilder().getFunctionIndex(funcDefinition);
                // The key is computed for every enabled function, but only outer-join functions
                // get a context that uses it.
                String functionKey = SequenceGenerator.createJoinFunctionKey(functionIndex);
                if ("IFN_OUTERJOIN".equals(funcDefinition.getFunctionType())) {
                    ReferentialIntegrityFunction refIntegFunc = (ReferentialIntegrityFunction) funcDefinition;

                    List<ProfileableRecord> profRecords = refIntegFunc.getProfileRecords();
                    List<ProfileableRecord> recordList = new ArrayList<ProfileableRecord>();
                    recordList.addAll(profRecords);
                    if (profRecords.size() == 1) {
                        recordList.add(profRecords.get(0)); // Since it's a self-join
                        assert recordList.size() == 2;
                    }

                    MultiRecordFunctionContext fnContext = new MultiRecordFunctionContext();
                    // The context is added to the list before it is filled; it is not read before
                    // this method finishes.
                    functionMappingMetadata.getJoinAnalysisList().add(fnContext);
                    fnContext.setFunctionDefinition((MultiRecordFunction) funcDefinition);
                    fnContext.setFunctionKey(functionKey);

                    for (ProfileableRecord profileableRecord : recordList) {
                        int srcIndex = functionGroup.getRuleSetBuilder().getRecordIndex(profileableRecord);
                        fnContext.getRecordKeyList().add(SequenceGenerator.createSourceIndex(srcIndex));

                        fieldToElementMap.putAll(MappingGenUtil
                                        .buildProfileableFieldToDataAccessElementMap(profileableRecord));

                        // Fields are checked per condition, so a field used in several conditions
                        // is passed to addFieldKeys once for each of them.
                        for (Condition cond : refIntegFunc.getConditions()) {
                            for (ProfileableField field : profileableRecord.getProfileableFields()) {
                                if (cond.getConditionFields().contains(field)) {
                                    int columnIndex = functionGroup.getRuleSetBuilder().getColumnIndex(field);
                                    fnContext.addFieldKeys(SequenceGenerator.createSourceIndex(srcIndex),
                                                    SequenceGenerator.createColKeyPort(srcIndex, columnIndex));
                                }
                            }
                        }
                    }
                }
            }
        }
        mapping.setWeight(0);
    }
}
