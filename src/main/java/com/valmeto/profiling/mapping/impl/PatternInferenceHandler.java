/*
 * Builds the pattern-inference stage of a profiling mapping. Starting from a value-frequency
 * transformation, it adds a custom transformation configured from the profile's domain-inference
 * tuning. It then adds two target transformations that write that output to a function-result
 * summary table and a domain-inference summary table. handleFunctions drives the flow and picks
 * one of two parallel method sets by the Hive flag; each set builds the pattern transformation
 * first and passes it to its two target builders. All pieces attach to the mapping that owns the
 * value-frequency transformation, and the target builders find the pattern output as the
 * transformation's second group.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.profile.DomainInferenceTuning;
import com.valmeto.metadata.profile.ProfileTuning;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;
import com.valmeto.profiling.mapping.metadata.impl.GroupImpl;
import com.valmeto.profiling.mapping.metadata.impl.MappingImpl;
import com.valmeto.profiling.mapping.metadata.impl.PortImpl;
import com.valmeto.profiling.mapping.metadata.impl.TransformationImpl;
import com.valmeto.profiling.mapping.utils.HivePortConstants;
import com.valmeto.profiling.mapping.utils.PropertiesReader;
import com.valmeto.profiling.mapping.utils.TargetUtil;

import java.util.List;

/**
 * Final with a private constructor, so instances come only from newInstance. Each instance holds
 * one value-frequency transformation, and every call to handleFunctions adds transformations to
 * that transformation's parent mapping.
 */
public final class PatternInferenceHandler {
    /**
     * Precision of the COLUMN_VALUE input port in the non-Hive path, so column values up to 255
     * characters reach the pattern transformation; the non-Hive DOMAIN_VALUE output port uses the
     * same width as a literal.
     */
    private static final int MAX_VALUE_PRECISION = 255;
    /**
     * Source transformation whose first group feeds the pattern transformation. Its parent must be
     * a MappingImpl, because both pattern builders cast it to one.
     */
    private final Transformation valueFreqTx;
    /**
     * Supplies the profile tunings searched for domain-inference settings and the connection info
     * handed to both summary targets.
     */
    private final FunctionMappingMetadata funcMappingMetadata;
    /**
     * Selects the Hive or non-Hive builders in handleFunctions; it is fixed at construction and
     * never changes afterwards.
     */
    private final boolean isHive;

    /**
     * Forwards to the private constructor without checking its arguments, so a null transformation
     * or metadata only fails later, inside handleFunctions.
     */
    public static PatternInferenceHandler newInstance(Transformation tx
    		                         , FunctionMappingMetadata mappingMetadata
    		                         , boolean isHive) {
        return new PatternInferenceHandler(tx, mappingMetadata, isHive);
    }

    private PatternInferenceHandler(Transformation tx
    		                      , FunctionMappingMetadata mappingMetadata
    		                      , boolean isHive) {
        valueFreqTx           = tx;
        funcMappingMetadata   = mappingMetadata;
        this.isHive           = isHive;
    }

    /**
     * In each branch the pattern transformation must be built before either summary target,
     * because both targets read its output group and link to its ports. Calling this twice on one
     * instance adds a second full set of transformations to the same mapping.
     */
    public void handleFunctions() {
    	// The two branches build differently shaped pattern transformations, so the pattern
    	// builder and target builders of one branch must not be mixed with the other's; their port
    	// names do not match.
    	if (isHive) {
			Transformation patternTx = createHivePatternTx(valueFreqTx);
			createHiveFuncResSmryTable(patternTx
					                 , funcMappingMetadata.getTargetConnectInfo());
			createHivePatternInfResSmryTable(patternTx
					                       , funcMappingMetadata.getTargetConnectInfo());
    	} else {	
			// Both target builders get the same connection info, so the two summary tables are
			// written through one target connection.
			Transformation patternTx = createPatternInferenceTransformation(valueFreqTx);
			createFuncResSmryTable(patternTx
					             , funcMappingMetadata.getTargetConnectInfo());
			createPatternInfResSmryTable(patternTx
					                   , funcMappingMetadata.getTargetConnectInfo());
    	}
    }

    // Creates and returns Pattern inference transformations.
    private Transformation createPatternInferenceTransformation(Transformation valueFreqTx) {
        // The mapping comes from the source transformation, so the new pattern transformation, its
        // links and the later targets all live in that same mapping.
        MappingImpl mapping = (MappingImpl)valueFreqTx.getParent();
        List<ProfileTuning> profileTunings = funcMappingMetadata.getProfileTunings();
        DomainInferenceTuning domainInferenceTuning = null;
        // Stops at the first DomainInferenceTuning in list order and ignores any later ones. An
        // empty list, or one without such a tuning, leaves the variable null.
        for (int i = 0; i < profileTunings.size(); ++i) {
            if (profileTunings.get(i) instanceof DomainInferenceTuning) {
                domainInferenceTuning = (DomainInferenceTuning)profileTunings.get(i);
                break;
            }
        }
        // The tunings must include a DomainInferenceTuning. The assert checks this only when
        // assertions are enabled; otherwise a missing tuning makes the next line throw a
        // NullPointerException.
        assert(domainInferenceTuning != null);
        // Tuning values become strings because transformation properties are set as text here. For
        // example, a maximum of 10 becomes "10" and a frequency of 0.05f becomes "0.05".
        String maxPatterns     = new Integer(domainInferenceTuning.getMaximumPatterns()).toString();
		String minPatternFreq  = new Float(domainInferenceTuning.getMinimumPatternFrequency()).toString();

        // Create pattern inference transformation.
        Transformation patternTx = new TransformationImpl(mapping, Transformation.Type.eCustomTransformation
                                                        , "t_DP_PATTERN");
        // The module and function name properties select the routine the custom transformation
        // runs; the Hive path sets different values for both.
        patternTx.setProperty("MODULE_NAME@@@", "pmdppatterninf");
        patternTx.setProperty("FUNCTION_NAME@@@", "dppatterninf");
        patternTx.setProperty("DP_MAX_PATTERNS_TO_INFER", maxPatterns);
        patternTx.setProperty("DP_PATTERN_FREQUENCY", minPatternFreq);
        // Date-time inference is read from the shared properties file, not from the tuning, and
        // only the non-Hive path sets this property at all.
        patternTx.setProperty("DP_INFER_DATETIME", PropertiesReader.getInstance().getProperty("DateTimeInferenceEnabled"));

        // The input group is created before the output group. Both target builders rely on this
        // order, because they read the output group as the second group of the transformation.
        Group patternInputGroup   = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", patternTx);
        Group patternOutputGroup1 = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", patternTx);

        // Connect value frequency output group to input group of pattern inference transformation.
        Group valueFreqOutputGrp = valueFreqTx.getGroups().get(0);
        // Each call pairs a port name in the value-frequency output with a new input port name
        // here, so key columns are renamed on the way in; for example FUNCTION_KEY_DI_@@@ arrives
        // as COLUMN_FUNCTION_KEY.
        mapping.createAndLink(valueFreqOutputGrp, patternInputGroup, "PROFILE_VERSION_KEY_@@@", "PROFILE_VERSION_KEY");
        mapping.createAndLink(valueFreqOutputGrp, patternInputGroup, "PROFILE_RUN_KEY_@@@", "PROFILE_RUN_KEY");
        mapping.createAndLink(valueFreqOutputGrp, patternInputGroup, "FUNCTION_KEY_DI_@@@", "COLUMN_FUNCTION_KEY");
        
        // COLUMN_VALUE is built explicitly rather than through createAndLink so that it gets a
        // fixed string type with MAX_VALUE_PRECISION, independent of the source port's definition.
        Port columnValue = patternInputGroup.addPort(new PortImpl.Builder(patternInputGroup, "COLUMN_VALUE")
        		   .setIsOutput(false)
                   .setIsInput(true)
                   .setType(Platform.stringDT)
                   .setPrecision(MAX_VALUE_PRECISION)
                   .setScale(0)
                   .build());
        
        // Links the source column-value port, looked up by name, to the port just built. The
        // getPort lookup is only reachable through the GroupImpl cast.
        mapping.linkColumn(((GroupImpl)valueFreqOutputGrp).getPort("ColumnValue@@@_1"), columnValue);
        // The frequency count arrives under the name OCCURENCE_COUNT, spelled as written here; the
        // name must stay as the pattern routine's input expects it.
        mapping.createAndLink(valueFreqOutputGrp, patternInputGroup, "VALUE_FREQ_@@@", "OCCURENCE_COUNT");





        
        // Pattern inference output group.
        patternOutputGroup1.addPort(new PortImpl.Builder(patternOutputGroup1, "PROFILE_VERSION_KEY_OUT1")
                                                .setIsOutput(true)
                                                .setType(Platform.integerDT)
                                                .setPrecision(10)
                                                .setScale(0)
                                                .build());                                         
        // Key output ports carry an _OUT1 suffix, and ROW_IDENTIFIER1 a trailing 1; both summary
        // builders link these by exact name, so renaming a port here means changing the matching
        // createAndLink calls in both builders.
        patternOutputGroup1.addPort(new PortImpl.Builder(patternOutputGroup1, "PROFILE_RUN_KEY_OUT1")
                                                .setIsOutput(true)
                                                .setType(Platform.integerDT)
                                                .setPrecision(10)
                                                .setScale(0)
                                                .build());    
        patternOutputGroup1.addPort(new PortImpl.Builder(patternOutputGroup1, "COLUMN_FUNCTION_KEY_OUT1")
                                                .setIsOutput(true)
                                                .setType(Platform.integerDT)
                                                .setPrecision(10)
                                                .setScale(0)
                                                .build());  
        patternOutputGroup1.addPort(new PortImpl.Builder(patternOutputGroup1, "DOMAIN_TYPE")
                                                .setIsOutput(true)
                                                .setType(Platform.stringDT)
                                                .setPrecision(50)
                                                .setScale(0)
                                                .build());
        // INFERRED_DATATYPE is 4000 wide in this path, much wider than the 255 used for the same
        // port in the Hive path.
        patternOutputGroup1.addPort(new PortImpl.Builder(patternOutputGroup1, "INFERRED_DATATYPE")
                                                .setIsOutput(true)
                                                .setType(Platform.stringDT)
                                                .setPrecision(4000)
                                                .setScale(0)
                                                .build());                                                                                                        
        patternOutputGroup1.addPort(new PortImpl.Builder(patternOutputGroup1, "TYPE_INFER_ERROR")
                                                .setIsOutput(true)
                                                .setType(Platform.integerDT)
                                                .setPrecision(10)
                                                .setScale(0)
                                                .build());
        patternOutputGroup1.addPort(new PortImpl.Builder(patternOutputGroup1, "TOTAL_ROWS")
                                                .setIsOutput(true)
                                                .setType(Platform.integerDT)
                                                .setPrecision(10)
                                                .setScale(0)
                                                .build());                                               
        patternOutputGroup1.addPort(new PortImpl.Builder(patternOutputGroup1, "NULL_COUNT")
                                                .setIsOutput(true)
                                                .setType(Platform.integerDT)
                                                .setPrecision(10)
                                                .setScale(0)
                                                .build());                                                
        // Percent ports use decimal precision 5 and scale 2, which holds values up to 999.99 and
        // so covers 100.00.
        patternOutputGroup1.addPort(new PortImpl.Builder(patternOutputGroup1, "NULL_COUNT_PERCENT")
                                                .setIsOutput(true)
                                                .setType(Platform.decimalDT)
                                                .setPrecision(5)
                                                .setScale(2)
                                                .build());
        // ROW_IDENTIFIER1 is linked to the ROW_IDENTIFIER column in both summary tables, which
        // makes it the one non-key-prefixed port both tables share.
        patternOutputGroup1.addPort(new PortImpl.Builder(patternOutputGroup1, "ROW_IDENTIFIER1")
                                                .setIsOutput(true)
                                                .setType(Platform.integerDT)
                                                .setPrecision(10)
                                                .setScale(0)
                                                .build());
        patternOutputGroup1.addPort(new PortImpl.Builder(patternOutputGroup1, "DOMAIN_VALUE")
                                                .setIsOutput(true)
                                                .setType(Platform.stringDT)
                                                .setPrecision(255)
                                                .setScale(0)
                                                .build());                                                 
        patternOutputGroup1.addPort(new PortImpl.Builder(patternOutputGroup1, "DOMAIN_NAME")
                                                .setIsOutput(true)
			                                    .setType(Platform.stringDT)
			                                    .setPrecision(80)
			                                    .setScale(0)
			                                    .build());          
        patternOutputGroup1.addPort(new PortImpl.Builder(patternOutputGroup1, "NUM_SATISFIED")
			                                    .setIsOutput(true)
			                                    .setType(Platform.integerDT)
			                                    .setPrecision(10)
			                                    .setScale(0)
			                                    .build());      
        patternOutputGroup1.addPort(new PortImpl.Builder(patternOutputGroup1, "NUM_SATISFIED_PERCENT")
			                                    .setIsOutput(true)
			                                    .setType(Platform.decimalDT)
			                                    .setPrecision(5)
			                                    .setScale(2)
			                                    .build());          
        // The transformation is registered with the mapping only after all groups and ports exist.
        // The caller then links the summary targets to the returned instance.
        mapping.addTransformation(patternTx);
        return patternTx;
    }
    
    /**
     * Writes only the four key ports (version, run, function key, row identifier) to the
     * function-result summary table; the domain and count ports go only to the domain-inference
     * table.
     */
    private void createFuncResSmryTable(Transformation patternTx, ConnectInfo tgtConnectInfo) {
        MappingImpl mapping = (MappingImpl)patternTx.getParent();         
        // The table definition comes from TargetUtil; this method only wraps it in a new target
        // transformation and wires the ports.
        Table funcResSmry = TargetUtil.getInstance().createFunctionResSmryTarget();
        Transformation targetTx = new TransformationImpl(mapping
                                                       , Transformation.Type.eTargetTransformation
                                                       , "t_DP_IDP_FUNCTION_RES_SMRY");
        // The target input group is unnamed and starts without ports; the createAndLink calls
        // below create them under the target column names.
        Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, targetTx);
        targetTx.setProperty("TARGET_TABLE", funcResSmry);
        targetTx.setProperty("TARGET_CONNECT_INFO", tgtConnectInfo);

        // Index 1 is the pattern output group only because the input group was created first.
        // Changing the group creation order would wire these targets to the input ports instead.
        GroupImpl patternOutputGrp = (GroupImpl)patternTx.getGroups().get(1);
        // Source names carry the _OUT1 suffix and target names do not, e.g.
        // PROFILE_VERSION_KEY_OUT1 lands in PROFILE_VERSION_KEY.
        mapping.createAndLink(patternOutputGrp
        		            , targetGroup
        		            , "PROFILE_VERSION_KEY_OUT1"
        		            , "PROFILE_VERSION_KEY");
        mapping.createAndLink(patternOutputGrp
                			, targetGroup
                			, "PROFILE_RUN_KEY_OUT1"
                			, "PROFILE_RUN_KEY");
        // COLUMN_FUNCTION_KEY_OUT1 lands in FUNCTION_KEY, so the function key ends under a
        // different name than the input side used.
        mapping.createAndLink(patternOutputGrp
        		            , targetGroup
                            , "COLUMN_FUNCTION_KEY_OUT1"
                            , "FUNCTION_KEY");
        mapping.createAndLink(patternOutputGrp
                            , targetGroup
                            , "ROW_IDENTIFIER1"
                            , "ROW_IDENTIFIER");
        // Added to the mapping after its ports are linked, the same build-then-add order the
        // pattern transformation follows.
        mapping.addTransformation(targetTx);
	}
    
    /**
     * Links all 14 non-Hive output ports to the domain-inference summary table. Seven of them
     * change name: the three _OUT1 keys, ROW_IDENTIFIER1, NULL_COUNT_PERCENT and the two
     * NUM_SATISFIED ports.
     */
    private void createPatternInfResSmryTable(Transformation patternTx, ConnectInfo tgtConnectInfo) {
        MappingImpl mapping = (MappingImpl)patternTx.getParent();         
        // Uses a separate table definition from TargetUtil than the function-result target, though
        // both targets share the key columns.
        Table domInfResSmry = TargetUtil.getInstance().createDomInfResSmryTarget();
        Transformation targetTx = new TransformationImpl(mapping
                                                       , Transformation.Type.eTargetTransformation
                                                       , "t_DP_IDP_DOM_INF_RES_SMRY");
        Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, targetTx);
        targetTx.setProperty("TARGET_TABLE", domInfResSmry);
        targetTx.setProperty("TARGET_CONNECT_INFO", tgtConnectInfo);

        // Same index lookup as the function-result builder, so both targets read the same output
        // group and its 14 ports.
        GroupImpl patternOutputGrp = (GroupImpl)patternTx.getGroups().get(1);
        mapping.createAndLink(patternOutputGrp
        		            , targetGroup
                            , "PROFILE_VERSION_KEY_OUT1"
                            , "PROFILE_VERSION_KEY");
        mapping.createAndLink(patternOutputGrp
                			, targetGroup
                			, "PROFILE_RUN_KEY_OUT1"
                			, "PROFILE_RUN_KEY");
        mapping.createAndLink(patternOutputGrp
        		            , targetGroup
                            , "COLUMN_FUNCTION_KEY_OUT1"
                            , "FUNCTION_KEY");
        mapping.createAndLink(patternOutputGrp
	                        , targetGroup
	                        , "ROW_IDENTIFIER1"
	                        , "ROW_IDENTIFIER");
        // From here on, most pairs keep the same name on both sides; only the percent and
        // satisfied pairs below differ.
        mapping.createAndLink(patternOutputGrp
                            , targetGroup
                            , "INFERRED_DATATYPE"
                            , "INFERRED_DATATYPE");
        mapping.createAndLink(patternOutputGrp
						    , targetGroup
						    , "NULL_COUNT"
						    , "NULL_COUNT");
        // The target column is NULL_PERCENT, not NULL_COUNT_PERCENT, so this pair must keep the
        // differing names.
        mapping.createAndLink(patternOutputGrp
                			, targetGroup
                			, "NULL_COUNT_PERCENT"
                			, "NULL_PERCENT");
        mapping.createAndLink(patternOutputGrp
		                    , targetGroup
		                    , "TOTAL_ROWS"
		                    , "TOTAL_ROWS");
        mapping.createAndLink(patternOutputGrp
					        , targetGroup
					        , "TYPE_INFER_ERROR"
					        , "TYPE_INFER_ERROR");        
        mapping.createAndLink(patternOutputGrp
                            , targetGroup
                            , "DOMAIN_TYPE"
                            , "DOMAIN_TYPE");    
        mapping.createAndLink(patternOutputGrp
			                , targetGroup
			                , "DOMAIN_NAME"
			                , "DOMAIN_NAME");
        mapping.createAndLink(patternOutputGrp
				            , targetGroup
				            , "DOMAIN_VALUE"
				            , "DOMAIN_VALUE");
        // The NUM_SATISFIED pair lands in the SATISFIED_COUNT columns, the names the Hive output
        // ports already carry.
        mapping.createAndLink(patternOutputGrp
	                        , targetGroup
	                        , "NUM_SATISFIED"
	                        , "SATISFIED_COUNT");
        mapping.createAndLink(patternOutputGrp
			                , targetGroup
			                , "NUM_SATISFIED_PERCENT"
			                , "SATISFIED_COUNT_PERCENT");
        mapping.addTransformation(targetTx);
	}
    
    // Creates and returns Pattern inference transformations.
    private Transformation createHivePatternTx(Transformation valueFreqTx) {
        // Same tuning lookup and tuning properties as the non-Hive builder, but with its own
        // module and function names, no date-time property, a whole-group input link and
        // differently named output ports.
        MappingImpl mapping = (MappingImpl)valueFreqTx.getParent();
        List<ProfileTuning> profileTunings = funcMappingMetadata.getProfileTunings();
        DomainInferenceTuning domainInferenceTuning = null;
        for (int i = 0; i < profileTunings.size(); ++i) {
            if (profileTunings.get(i) instanceof DomainInferenceTuning) {
                domainInferenceTuning = (DomainInferenceTuning)profileTunings.get(i);
                break;
            }
        }
        // Same precondition as the non-Hive builder: without a DomainInferenceTuning the next line
        // throws a NullPointerException when assertions are disabled.
        assert(domainInferenceTuning != null);
        String maxPatterns     = new Integer(domainInferenceTuning.getMaximumPatterns()).toString();
        String minPatternFreq  = new Float(domainInferenceTuning.getMinimumPatternFrequency()).toString();

        // Create pattern inference transformation.
        Transformation patternTx = new TransformationImpl(mapping
        		                                        , Transformation.Type.eCustomTransformation
                                                        , "PatternInferCT");
        // Module and function names differ from the non-Hive path, and DP_INFER_DATETIME is never
        // set in this path.
        patternTx.setProperty("MODULE_NAME@@@", "pmdppatternInf");
        patternTx.setProperty("FUNCTION_NAME@@@", "dppattern");
        patternTx.setProperty("DP_MAX_PATTERNS_TO_INFER", maxPatterns);
        patternTx.setProperty("DP_PATTERN_FREQUENCY", minPatternFreq);

        // Same creation order as the non-Hive path, so index 1 again finds the output group in the
        // Hive target builders.
        Group patternInGroup   = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", patternTx);
        Group patternOutGroup  = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", patternTx);
        // The first group of the value-frequency transformation is the source here, as in the
        // non-Hive path.
        Group fromGroup        = valueFreqTx.getGroups().get(0);
        // Links the whole value-frequency output group to the input group in one call instead of
        // naming each port, and no port is added to the input group here.
        mapping.link(fromGroup, patternInGroup);
        // Output ports here already use the target column names, so most summary links below are
        // same-name. The version key's name comes from HivePortConstants, and numeric ports are
        // decimal with precision 10 rather than integer.
        patternOutGroup.addPort(new PortImpl.Builder(patternOutGroup
        		                                   , HivePortConstants.PROFILE_VERSION_KEY)
                                            .setIsOutput(true)
                                            .setType(Platform.decimalDT)
			                                .setPrecision(10)
			                                .setScale(0)
			                                .build());
        patternOutGroup.addPort(new PortImpl.Builder(patternOutGroup
        		                                   , "PROFILE_RUN_KEY")
                                            .setIsOutput(true)
			                                .setType(Platform.decimalDT)
			                                .setPrecision(10)
			                                .setScale(0)
			                                .build());
        patternOutGroup.addPort(new PortImpl.Builder(patternOutGroup
        		                                   , "FUNCTION_KEY")
                                            .setIsOutput(true)
			                                .setType(Platform.decimalDT)
			                                .setPrecision(10)
			                                .setScale(0)
			                                .build());
        patternOutGroup.addPort(new PortImpl.Builder(patternOutGroup
        		                                   , "ROW_IDENTIFIER")
                                            .setIsOutput(true)
			                                .setType(Platform.decimalDT)
			                                .setPrecision(10)
			                                .setScale(0)
			                                .build());	
        // INFERRED_DATATYPE is 255 wide here, narrower than the 4000 used in the non-Hive path.
        patternOutGroup.addPort(new PortImpl.Builder(patternOutGroup
        		                                   , "INFERRED_DATATYPE")
		                                   .setIsOutput(true)
		                                   .setType(Platform.stringDT)
		                                   .setPrecision(255)
		                                   .setScale(0)
		                                   .build());
        // INFERRED_DOMAIN exists only in the Hive output and is written only to the
        // domain-inference summary table.
        patternOutGroup.addPort(new PortImpl.Builder(patternOutGroup
                                                  , "INFERRED_DOMAIN")
		                           .setIsOutput(true)
		                           .setType(Platform.stringDT)
		                           .setPrecision(255)
		                           .setScale(0)
		                           .build());
        patternOutGroup.addPort(new PortImpl.Builder(patternOutGroup
                                                  , "NULL_COUNT")
		                           .setIsOutput(true)
		                           .setType(Platform.decimalDT)
		                           .setPrecision(10)
		                           .setScale(0)
		                           .build());	                                           
        patternOutGroup.addPort(new PortImpl.Builder(patternOutGroup
        		                                   , "NULL_COUNT_PERCENT")
		                                   .setIsOutput(true)
		                                   .setType(Platform.decimalDT)
		                                   .setPrecision(5)
		                                   .setScale(2)
		                                   .build());	                                           
        patternOutGroup.addPort(new PortImpl.Builder(patternOutGroup
        		                                   , "TOTAL_ROWS")
		                                   .setIsOutput(true)
		                                   .setType(Platform.decimalDT)
		                                   .setPrecision(10)
		                                   .setScale(0)
		                                   .build());	                                           
        patternOutGroup.addPort(new PortImpl.Builder(patternOutGroup
        		                                   , "TYPE_INFER_ERROR")
		                                   .setIsOutput(true)
		                                   .setType(Platform.decimalDT)
		                                   .setPrecision(10)
		                                   .setScale(0)
		                                   .build());	
        patternOutGroup.addPort(new PortImpl.Builder(patternOutGroup
        		                                   , "DOMAIN_TYPE")
		                                   .setIsOutput(true)
		                                   .setType(Platform.stringDT)
		                                   .setPrecision(50)
		                                   .setScale(0)
		                                   .build());	
        patternOutGroup.addPort(new PortImpl.Builder(patternOutGroup
        		                                   , "DOMAIN_VALUE")
		                                   .setIsOutput(true)
		                                   .setType(Platform.stringDT)
		                                   .setPrecision(255)
		                                   .setScale(0)
		                                   .build());	
        patternOutGroup.addPort(new PortImpl.Builder(patternOutGroup
        		                                   , "SATISFIED_COUNT")
		                                   .setIsOutput(true)
		                                   .setType(Platform.decimalDT)
		                                   .setPrecision(10)
		                                   .setScale(0)
		                                   .build());	
        patternOutGroup.addPort(new PortImpl.Builder(patternOutGroup
        		                                   , "SATISFIED_COUNT_PERCENT")
		                                   .setIsOutput(true)
		                                   .setType(Platform.decimalDT)
		                                   .setPrecision(5)
		                                   .setScale(2)
		                                   .build());	
        // DOMAIN_NAME is 255 wide here, while the non-Hive path gives the same port 80.
        patternOutGroup.addPort(new PortImpl.Builder(patternOutGroup
        		                                   , "DOMAIN_NAME")
		                                   .setIsOutput(true)
		                                   .setType(Platform.stringDT)
		                                   .setPrecision(255)
		                                   .setScale(0)
		                                   .build());	
                                                
        // Registered after all ports exist; the Hive target builders then link to the returned
        // instance.
        mapping.addTransformation(patternTx);
        return patternTx;
    }
        
    /**
     * Mirrors createFuncResSmryTable with the Hive port names, and links only the four key ports
     * to the function-result summary table.
     */
    private void createHiveFuncResSmryTable(Transformation patternTx, ConnectInfo tgtConnectInfo) {
        MappingImpl mapping = (MappingImpl)patternTx.getParent();         
        Table funcResSmry = TargetUtil.getInstance().createFunctionResSmryTarget();
        funcResSmry.setName(funcResSmry.getName());
        Transformation targetTx = new TransformationImpl(mapping
                                                       , Transformation.Type.eTargetTransformation
                                                       , "t_DP_IDP_FUNCTION_RES_SMRY");
        // Unnamed input group whose ports are created by the createAndLink calls below.
        Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, targetTx);
        targetTx.setProperty("TARGET_TABLE", funcResSmry);
        targetTx.setProperty("TARGET_CONNECT_INFO", tgtConnectInfo);

        // Relies on the output group being the second group, as createHivePatternTx creates it.
        GroupImpl patternOutputGrp = (GroupImpl)patternTx.getGroups().get(1);
        // The version key's source name comes from HivePortConstants to match the port created in
        // createHivePatternTx; the target column is still PROFILE_VERSION_KEY.
        mapping.createAndLink(patternOutputGrp
        		            , targetGroup
        		            , HivePortConstants.PROFILE_VERSION_KEY
        		            , "PROFILE_VERSION_KEY");
        mapping.createAndLink(patternOutputGrp
                			, targetGroup
                			, "PROFILE_RUN_KEY"
                			, "PROFILE_RUN_KEY");
        mapping.createAndLink(patternOutputGrp
        		            , targetGroup
                            , "FUNCTION_KEY"
                            , "FUNCTION_KEY");
        mapping.createAndLink(patternOutputGrp
                            , targetGroup
                            , "ROW_IDENTIFIER"
                            , "ROW_IDENTIFIER");
        mapping.addTransformation(targetTx);
	}
    
    /**
     * Links all 15 Hive output ports to the domain-inference summary table. Apart from the version
     * key taken from HivePortConstants, only NULL_COUNT_PERCENT changes name on the way.
     */
    private void createHivePatternInfResSmryTable(Transformation patternTx, ConnectInfo tgtConnectInfo) {
        MappingImpl mapping = (MappingImpl)patternTx.getParent();         
        // Same TargetUtil table definition as the non-Hive domain-inference target, but the set of
        // linked ports differs.
        Table domInfResSmry = TargetUtil.getInstance().createDomInfResSmryTarget();
        domInfResSmry.setName(domInfResSmry.getName());
        Transformation targetTx = new TransformationImpl(mapping
                                                       , Transformation.Type.eTargetTransformation
                                                       , "t_DP_IDP_DOM_INF_RES_SMRY");
        Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, targetTx);
        targetTx.setProperty("TARGET_TABLE", domInfResSmry);
        targetTx.setProperty("TARGET_CONNECT_INFO", tgtConnectInfo);

        GroupImpl patternOutputGrp = (GroupImpl)patternTx.getGroups().get(1);
        mapping.createAndLink(patternOutputGrp
        		            , targetGroup
                            , HivePortConstants.PROFILE_VERSION_KEY
                            , "PROFILE_VERSION_KEY");
        mapping.createAndLink(patternOutputGrp
                			, targetGroup
                			, "PROFILE_RUN_KEY"
                			, "PROFILE_RUN_KEY");
        mapping.createAndLink(patternOutputGrp
        		            , targetGroup
                            , "FUNCTION_KEY"
                            , "FUNCTION_KEY");
        mapping.createAndLink(patternOutputGrp
	                        , targetGroup
	                        , "ROW_IDENTIFIER"
	                        , "ROW_IDENTIFIER");
        mapping.createAndLink(patternOutputGrp
                            , targetGroup
                            , "INFERRED_DATATYPE"
                            , "INFERRED_DATATYPE");
        // INFERRED_DOMAIN has no counterpart in the non-Hive link list, so the two paths fill
        // different column sets of this table.
        mapping.createAndLink(patternOutputGrp
                            , targetGroup
                            , "INFERRED_DOMAIN"
                            , "INFERRED_DOMAIN");
        mapping.createAndLink(patternOutputGrp
						    , targetGroup
						    , "NULL_COUNT"
						    , "NULL_COUNT");
        // The one renamed pair in this method apart from the version key: NULL_COUNT_PERCENT lands
        // in NULL_PERCENT.
        mapping.createAndLink(patternOutputGrp
                			, targetGroup
                			, "NULL_COUNT_PERCENT"
                			, "NULL_PERCENT");
        mapping.createAndLink(patternOutputGrp
		                    , targetGroup
		                    , "TOTAL_ROWS"
		                    , "TOTAL_ROWS");
        mapping.createAndLink(patternOutputGrp
					        , targetGroup
					        , "TYPE_INFER_ERROR"
					        , "TYPE_INFER_ERROR");        
        mapping.createAndLink(patternOutputGrp
                            , targetGroup
                            , "DOMAIN_TYPE"
                            , "DOMAIN_TYPE");    
        mapping.createAndLink(patternOutputGrp
				            , targetGroup
				            , "DOMAIN_VALUE"
				            , "DOMAIN_VALUE");
        mapping.createAndLink(patternOutputGrp
	                        , targetGroup
	                        , "SATISFIED_COUNT"
	                        , "SATISFIED_COUNT");
        mapping.createAndLink(patternOutputGrp
			                , targetGroup
			                , "SATISFIED_COUNT_PERCENT"
			                , "SATISFIED_COUNT_PERCENT");
        mapping.createAndLink(patternOutputGrp
			                , targetGroup
			                , "DOMAIN_NAME"
			                , "DOMAIN_NAME");
        // Added to the mapping last, after every port link is in place.
        mapping.addTransformation(targetTx);
	}
}
