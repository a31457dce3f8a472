/*
 * Builds the aggregation stage of a profiling mapping. A custom transformation is fed from the
 * first group of a value frequency transformation, and target transformations write its outputs to
 * summary tables. handleFunctions is the only entry point: it picks a Hive or a non-Hive layout,
 * creates the aggregate transformation first, and then runs three target builders that find its
 * output groups by position. The group creation order in each builder and the indexes used by the
 * targets must therefore change together, and the two layouts place the statistics and the rank
 * rows in opposite output groups. When a third output group is requested, the finished aggregate
 * transformation is passed to DistinctCountHandler after the targets are wired.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.profile.FieldFunction;
import com.valmeto.metadata.profile.ProfileTuning;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.RankTuning;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.platform.edit.core.PlatformDataType;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;
import com.valmeto.profiling.mapping.metadata.impl.GroupImpl;
import com.valmeto.profiling.mapping.metadata.impl.MappingImpl;
import com.valmeto.profiling.mapping.metadata.impl.PortImpl;
import com.valmeto.profiling.mapping.metadata.impl.TransformationImpl;
import com.valmeto.profiling.mapping.utils.HivePortConstants;
import com.valmeto.profiling.mapping.utils.TargetUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the inputs for one aggregation build. Instances are made only through the newInstance
 * factories and keep no state beyond the final fields set by the constructor.
 */
public final class AggregateHandler
{
    /**
     * Property key under which both aggregate builders store the rank count as a decimal string,
     * such as "3" for the non-Hive default or "5" for the Hive default.
     */
    private static String MAX_RANK = "MAX_RANK_@@@";

    /**
     * Type codes attached to the non-Hive aggregate transformation. Only each constant's ordinal
     * is written out, so reordering or inserting constants changes the number every aggregated
     * column is tagged with: eSTRING is 0, eDECIMAL is 5 and eANY is 8.
     */
    enum DPDataType
    {
        eSTRING,
        eINTEGER,
        eBIGINT,
        eTEXT,
        eBINARY,
        eDECIMAL,
        eDOUBLE,
        eDATE,
        eANY
    }

    /**
     * Maps platform data types to the type codes above. It is filled once in the static block and
     * afterwards only read, by createAggregateTransformation.
     */
    private static Map<PlatformDataType, DPDataType> platformDTToprofilingDT =
            new HashMap<PlatformDataType, DPDataType>();

    /**
     * Adds one entry for each of the nine DPDataType constants, so every code can be produced. A
     * platform type missing from this list makes the lookup return null.
     */
    static
    {
        platformDTToprofilingDT.put(PlatformDataType.stringDT,DPDataType.eSTRING);
        platformDTToprofilingDT.put(PlatformDataType.integerDT,DPDataType.eINTEGER);
        platformDTToprofilingDT.put(PlatformDataType.bigintDT,DPDataType.eBIGINT);
        platformDTToprofilingDT.put(PlatformDataType.textDT,DPDataType.eTEXT);
        platformDTToprofilingDT.put(PlatformDataType.binaryDT,DPDataType.eBINARY);
        platformDTToprofilingDT.put(PlatformDataType.decimalDT,DPDataType.eDECIMAL);
        platformDTToprofilingDT.put(PlatformDataType.doubleDT,DPDataType.eDOUBLE);
        platformDTToprofilingDT.put(PlatformDataType.dateDT,DPDataType.eDATE);
        platformDTToprofilingDT.put(PlatformDataType.anyDT,DPDataType.eANY);
    }

    /**
     * Upstream value frequency transformation. Its parent is the mapping that receives every
     * transformation built here, and its first group supplies all input links of the aggregate
     * transformation.
     */
    private final Transformation valueFreqTx;
    /**
     * Supplies the aggregation list, the profile tunings and the one target connection that all
     * three target transformations share.
     */
    private final FunctionMappingMetadata funcMappingMetadata;
    /**
     * Resolves each profiled field to its structural element, whose name and type name tag the
     * non-Hive aggregate transformation.
     */
    private final Map<ProfileableField, StructuralFeature> fieldToElementMap;
    /**
     * When true, both layouts add OutputGroup3 and handleFunctions also runs DistinctCountHandler.
     */
    private final boolean outputGroup3;
    /**
     * Chooses the Hive or non-Hive branch in handleFunctions and is passed on unchanged to
     * DistinctCountHandler.
     */
    private final boolean isHiveContext;

    /**
     * Factory without a third output group: outputGroup3 is fixed to false, so no distinct count
     * ports are declared and DistinctCountHandler is never called.
     */
    public static AggregateHandler newInstance(Transformation tx,
                                               FunctionMappingMetadata mappingMetadata,
                                               Map<ProfileableField, StructuralFeature> fieldToElementMap,
					                           boolean isHiveContext)
    {
    	return new AggregateHandler(tx, mappingMetadata, fieldToElementMap, false, isHiveContext);
    }

    /**
     * Full factory. Setting outputGroup3 adds the distinct count output group in either layout and
     * the follow-up DistinctCountHandler step.
     */
    public static AggregateHandler newInstance(Transformation tx,
                                               FunctionMappingMetadata mappingMetadata,
                                               Map<ProfileableField, StructuralFeature> fieldToElementMap,
                                               boolean outputGroup3,
					       boolean isHiveContext)
    {
        return new AggregateHandler(tx, mappingMetadata, fieldToElementMap, outputGroup3, isHiveContext);
    }

    /**
     * Stores the arguments as given without checks. A null transformation or metadata object only
     * fails once handleFunctions first dereferences it.
     */
    private
    AggregateHandler(Transformation tx,
                     FunctionMappingMetadata mappingMetadata,
                     Map<ProfileableField, StructuralFeature> fieldToElementMap,
                     boolean outputGroup3,
		     boolean isHiveContext)
    {
        valueFreqTx = tx;
        funcMappingMetadata = mappingMetadata;
        this.fieldToElementMap = fieldToElementMap;
        this.outputGroup3 = outputGroup3;
        this.isHiveContext = isHiveContext;
    }

    /**
     * Performs the whole build. The method has no guard against repeat calls, so a second call on
     * the same instance creates a second aggregate transformation and a second set of three
     * targets in the same mapping.
     */
    public void
    handleFunctions()
    {
    	// The aggregate transformation has to exist before any target, because each target builder
    	// reads its output groups by index and takes the mapping from its parent.
    	Transformation aggTx = null;
    	if(isHiveContext){
    		aggTx = createHiveAggregateTx();
    		// In the Hive layout both summary targets read OutputGroup2 (index 2) and the detail
    		// target reads OutputGroup1 (index 1). This is the reverse of the non-Hive branch
    		// below.
    		createHiveFunctionResultSummaryTable(aggTx, funcMappingMetadata.getTargetConnectInfo());
            createHiveAggregateResultSummaryTable(aggTx, funcMappingMetadata.getTargetConnectInfo());
            createHiveAggResSmryDtlTarget(aggTx, funcMappingMetadata.getTargetConnectInfo());
    	}
    	else{
    		aggTx = createAggregateTransformation();
    		// In the non-Hive layout the two summary targets read OutputGroup1 (index 1) and the
    		// detail target reads OutputGroup2 (index 2).
    		createFunctionResultSummaryTable(aggTx, funcMappingMetadata.getTargetConnectInfo());
            createAggregateResultSummaryTable(aggTx, funcMappingMetadata.getTargetConnectInfo());
            createAggResSmryDtlTarget(aggTx, funcMappingMetadata.getTargetConnectInfo());
    	}

        // Runs only after the aggregate transformation and its three targets are in the mapping.
        // The same aggregate transformation is passed along together with the value frequency
        // transformation.
        if (outputGroup3) {
        	DistinctCountHandler.newInstance(valueFreqTx, funcMappingMetadata, fieldToElementMap, aggTx, isHiveContext).
                handleFunctions();
        }
    }

    /**
     * Builds the non-Hive aggregate custom transformation in six steps: tag it with column type
     * codes and the rank count, create its groups, link inputs from the value frequency output,
     * declare fixed output ports, add it to the mapping, and return it.
     */
    private Transformation 
    createAggregateTransformation()
    {
        // The cast requires the value frequency transformation to sit in a MappingImpl. Every
        // transformation built by this class is created against that mapping.
        MappingImpl mapping = (MappingImpl) valueFreqTx.getParent();
        Transformation aggTx = new TransformationImpl(mapping,Transformation.Type.eCustomTransformation,"t_DP_AGG_CT");
        aggTx.setProperty("MODULE_NAME@@@","pmdpaggregate");
        aggTx.setProperty("FUNCTION_NAME@@@","pmdpaggregate");


        // Each entry's function definition is cast to FieldFunction, so every entry in the
        // aggregation list must carry a field-level function or the cast throws
        // ClassCastException.
        List<FieldRecordFunctionContext> aggList = funcMappingMetadata.getAggList();
        for(int i=0;i<aggList.size();i++)
        {
            ProfileableField field = ((FieldFunction) aggList.get(i).getFunctionDefinition()).getProfileField();
            // The element's type name is turned into a PlatformDataType and then into a type code.
            // The field must be a key of fieldToElementMap and its type one of the nine mapped
            // types; otherwise a null is dereferenced and a NullPointerException follows.
            DPDataType dataType = AggregateHandler.platformDTToprofilingDT.
                    get(PlatformDataType.getByName(fieldToElementMap.get(field).getType().getName()));
            // Stores the code as a string keyed by the element name. For example, a decimal
            // element named AMOUNT produces the property AMOUNT = "5". Two fields whose elements
            // share a name write to the same key.
            aggTx.setProperty(fieldToElementMap.get(field).getName(), dataType.ordinal()+"");
        }

        // Three ranks are kept when no RankTuning is present. Otherwise the first RankTuning in
        // list order wins: tunings [other, RankTuning of 10, RankTuning of 4] yield "10", because
        // the loop breaks at the first match.
        int maxRanks = 3;
        for(ProfileTuning tuning : funcMappingMetadata.getProfileTunings())
        {
            if(tuning instanceof RankTuning) {
                maxRanks = ((RankTuning) tuning).getRankCount();
                break;
            }
        }
        aggTx.setProperty(MAX_RANK, maxRanks+"");

        // Groups are created in the order the target builders index them: input at 0, OutputGroup1
        // at 1, OutputGroup2 at 2, and OutputGroup3 at 3 only when requested. Moving a constructor
        // call here shifts those indexes.
        Group aggOutputGroup3 = null;
        Group aggInputGroup = new GroupImpl(Group.GroupType.eInputGroup,"InputGroup1",aggTx);
        Group aggOutputGroup1 = new GroupImpl(Group.GroupType.eOutputGroup,"OutputGroup1",aggTx);
        Group aggOutputGroup2 = new GroupImpl(Group.GroupType.eOutputGroup,"OutputGroup2",aggTx);

        if(outputGroup3){
            aggOutputGroup3 = new GroupImpl(Group.GroupType.eOutputGroup,"OutputGroup3",aggTx);
        }

        // The first group of the value frequency transformation is taken as its output group.
        // Every source port name linked below, but FUNCTION_KEY_VF_@@@, must exist there.
        Group valueFreqOutputGrp = valueFreqTx.getGroups().get(0);
        // Each link looks up a source port by its value frequency name and gives the new aggregate
        // input port the name on the right. The two run keys therefore arrive as
        // PROFILE_VERSION_KEY and PROFILE_RUN_KEY.
        mapping.createAndLink(valueFreqOutputGrp, aggInputGroup, "PROFILE_VERSION_KEY_@@@", "PROFILE_VERSION_KEY");
        mapping.createAndLink(valueFreqOutputGrp, aggInputGroup, "PROFILE_RUN_KEY_@@@", "PROFILE_RUN_KEY");
        // The aggregation function key from the value frequency output is renamed
        // COLUMN_FUNCTION_KEY on the aggregate input.
        mapping.createAndLink(valueFreqOutputGrp, aggInputGroup, "FUNCTION_KEY_AGG_@@@", "COLUMN_FUNCTION_KEY");

        // COLUMN_VALUE is built by hand as an input-only string of precision 255 and then joined
        // with linkColumn. Its type and size are therefore set here, not left to createAndLink.
        Port columnValue = aggInputGroup.addPort(new PortImpl.Builder(aggInputGroup, "COLUMN_VALUE").setIsOutput(false).setIsInput(true)
                .setType(Platform.stringDT).setPrecision(255).setScale(0).build());
        // getPort on the cast group finds the source port by name, so the value frequency output
        // is expected to offer ColumnValue@@@_1 when this link is made.
        mapping.linkColumn(((GroupImpl)valueFreqOutputGrp).getPort("ColumnValue@@@_1"),columnValue);
        mapping.createAndLink(valueFreqOutputGrp, aggInputGroup, "ColumnName@@@_1", "COLUMN_NAME");
        mapping.createAndLink(valueFreqOutputGrp, aggInputGroup, "VALUE_FREQ_@@@", "FREQ");
        // The same name is used on both sides of this link. The row-reading path gives the value
        // frequency transformation this port only when value frequencies are asked.
        if(((GroupImpl)valueFreqOutputGrp).getPort("FUNCTION_KEY_VF_@@@") != null)
            mapping.createAndLink(valueFreqOutputGrp, aggInputGroup, "FUNCTION_KEY_VF_@@@", "FUNCTION_KEY_VF_@@@");


        // OutputGroup1 carries one statistics row: four keys with a "1" suffix that the summary
        // targets rename, then average, minimum and maximum values, minimum and maximum lengths,
        // standard deviation, and null, zero and blank counts with their percentages.
        aggOutputGroup1.addPort(new PortImpl.Builder(aggOutputGroup1,"PROFILE_VERSION_KEY1").setIsOutput(true)
                .setType(Platform.integerDT).setPrecision(10).setScale(0).build());

        aggOutputGroup1.addPort(new PortImpl.Builder(aggOutputGroup1,"PROFILE_RUN_KEY1").setIsOutput(true)
                .setType(Platform.integerDT).setPrecision(10).setScale(0).build());

        aggOutputGroup1.addPort(new PortImpl.Builder(aggOutputGroup1,"FUNCTION_KEY1").setIsOutput(true)
                .setType(Platform.integerDT).setPrecision(10).setScale(0).build());

        aggOutputGroup1.addPort(new PortImpl.Builder(aggOutputGroup1,"ROW_IDENTIFIER1").setIsOutput(true)
                .setType(Platform.integerDT).setPrecision(10).setScale(0).build());

        // Average and standard deviation are 64-character strings. The minimum and maximum values
        // below are 255-character strings, the same size as COLUMN_VALUE.
        aggOutputGroup1.addPort(new PortImpl.Builder(aggOutputGroup1,"AVERAGE_VALUE").setIsOutput(true)
                .setType(Platform.stringDT).setPrecision(64).setScale(0).build());

        aggOutputGroup1.addPort(new PortImpl.Builder(aggOutputGroup1,"MINIMUM_VALUE").setIsOutput(true)
                .setType(Platform.stringDT).setPrecision(255).setScale(0).build());

        aggOutputGroup1.addPort(new PortImpl.Builder(aggOutputGroup1,"MAXIMUM_VALUE").setIsOutput(true)
                .setType(Platform.stringDT).setPrecision(255).setScale(0).build());

        aggOutputGroup1.addPort(new PortImpl.Builder(aggOutputGroup1,"MINIMUM_LENGTH").setIsOutput(true)
                .setType(Platform.integerDT).setPrecision(10).setScale(0).build());

        aggOutputGroup1.addPort(new PortImpl.Builder(aggOutputGroup1,"MAXIMUM_LENGTH").setIsOutput(true)
                .setType(Platform.integerDT).setPrecision(10).setScale(0).build());

        aggOutputGroup1.addPort(new PortImpl.Builder(aggOutputGroup1,"STANDARD_DEVIATION").setIsOutput(true)
                .setType(Platform.stringDT).setPrecision(64).setScale(0).build());

        aggOutputGroup1.addPort(new PortImpl.Builder(aggOutputGroup1,"NULL_COUNT").setIsOutput(true)
                .setType(Platform.integerDT).setPrecision(10).setScale(0).build());

		// Percentages use decimal precision 5 and scale 2, which holds values up to 999.99, so a
		// full 100.00 fits.
		aggOutputGroup1.addPort(new PortImpl.Builder(aggOutputGroup1,"NULL_PERCENT").setIsOutput(true)
                .setType(Platform.decimalDT).setPrecision(5).setScale(2).build());

		aggOutputGroup1.addPort(new PortImpl.Builder(aggOutputGroup1,"ZERO_COUNT").setIsOutput(true)
                .setType(Platform.integerDT).setPrecision(10).setScale(0).build());

		aggOutputGroup1.addPort(new PortImpl.Builder(aggOutputGroup1,"ZERO_PERCENT").setIsOutput(true)
                .setType(Platform.decimalDT).setPrecision(5).setScale(2).build());

		aggOutputGroup1.addPort(new PortImpl.Builder(aggOutputGroup1,"BLANK_COUNT").setIsOutput(true)
                .setType(Platform.integerDT).setPrecision(10).setScale(0).build());

		aggOutputGroup1.addPort(new PortImpl.Builder(aggOutputGroup1,"BLANK_PERCENT").setIsOutput(true)
                .setType(Platform.decimalDT).setPrecision(5).setScale(2).build());

		aggOutputGroup1.addPort(new PortImpl.Builder(aggOutputGroup1,"TOTAL_ROWS").setIsOutput(true)
                .setType(Platform.integerDT).setPrecision(10).setScale(0).build());

        // OutputGroup2 carries rank rows: four keys with a "2" suffix, plus the rank type, the
        // position within that rank and the ranked value. The detail target strips the suffix from
        // the keys.
        aggOutputGroup2.addPort(new PortImpl.Builder(aggOutputGroup2,"PROFILE_VERSION_KEY2").setIsOutput(true)
                .setType(Platform.integerDT).setPrecision(10).setScale(0).build());

        aggOutputGroup2.addPort(new PortImpl.Builder(aggOutputGroup2,"PROFILE_RUN_KEY2").setIsOutput(true)
                .setType(Platform.integerDT).setPrecision(10).setScale(0).build());

        aggOutputGroup2.addPort(new PortImpl.Builder(aggOutputGroup2,"FUNCTION_KEY2").setIsOutput(true)
                .setType(Platform.integerDT).setPrecision(10).setScale(0).build());

        aggOutputGroup2.addPort(new PortImpl.Builder(aggOutputGroup2,"ROW_IDENTIFIER2").setIsOutput(true)
                .setType(Platform.integerDT).setPrecision(10).setScale(0).build());

        aggOutputGroup2.addPort(new PortImpl.Builder(aggOutputGroup2,"RANK_TYPE").setIsOutput(true)
                .setType(Platform.integerDT).setPrecision(10).setScale(0).build());

        aggOutputGroup2.addPort(new PortImpl.Builder(aggOutputGroup2,"RANK_INDEX").setIsOutput(true)
                .setType(Platform.integerDT).setPrecision(10).setScale(0).build());

        // The ranked value uses the same 255-character string size as COLUMN_VALUE and the minimum
        // and maximum values.
        aggOutputGroup2.addPort(new PortImpl.Builder(aggOutputGroup2,"RANK_FIELD_VALUE").setIsOutput(true)
                .setType(Platform.stringDT).setPrecision(255).setScale(0).build());

        // The distinct count group keeps the @@@-suffixed naming of the value frequency ports.
        // None of the target builders in this class links these ports; the transformation is later
        // passed to DistinctCountHandler.
        if(outputGroup3){

            aggOutputGroup3.addPort(new PortImpl.Builder(aggOutputGroup3,"PROFILE_VERSION_KEY_@@@").setIsOutput(true)
                    .setType(Platform.integerDT).setPrecision(10).setScale(0).build());

            aggOutputGroup3.addPort(new PortImpl.Builder(aggOutputGroup3,"PROFILE_RUN_KEY_@@@").setIsOutput(true)
                    .setType(Platform.integerDT).setPrecision(10).setScale(0).build());

            aggOutputGroup3.addPort(new PortImpl.Builder(aggOutputGroup3,"FUNCTION_KEY_VF_@@@").setIsOutput(true)
                    .setType(Platform.integerDT).setPrecision(10).setScale(0).build());

            aggOutputGroup3.addPort(new PortImpl.Builder(aggOutputGroup3,"ROW_IDENTIFIER_@@@").setIsOutput(true)
                    .setType(Platform.integerDT).setPrecision(10).setScale(0).build());

            aggOutputGroup3.addPort(new PortImpl.Builder(aggOutputGroup3,"DistinctCount_@@@").setIsOutput(true)
                    .setType(Platform.integerDT).setPrecision(10).setScale(0).build());

            aggOutputGroup3.addPort(new PortImpl.Builder(aggOutputGroup3,"DuplicateCount_@@@").setIsOutput(true)
                    .setType(Platform.integerDT).setPrecision(10).setScale(0).build());

            aggOutputGroup3.addPort(new PortImpl.Builder(aggOutputGroup3,"DistinctPerc_@@@").setIsOutput(true)
                    .setType(Platform.decimalDT).setPrecision(5).setScale(2).build());

            aggOutputGroup3.addPort(new PortImpl.Builder(aggOutputGroup3,"DuplicatePerc_@@@").setIsOutput(true)
                    .setType(Platform.decimalDT).setPrecision(5).setScale(2).build());

            // A port named TOTAL_ROWS also exists in OutputGroup1. The two ports are separate
            // because each belongs to its own group.
            aggOutputGroup3.addPort(new PortImpl.Builder(aggOutputGroup3,"TOTAL_ROWS").setIsOutput(true)
                    .setType(Platform.integerDT).setPrecision(10).setScale(0).build());
        }


        // The transformation is added to the mapping only after all of its groups and ports exist,
        // and before any target is built from it.
        mapping.addTransformation(aggTx);
        return aggTx;
    }


    /**
     * Writes the four key columns of OutputGroup1 to the function result summary table through a
     * new target transformation.
     */
    private void
    createFunctionResultSummaryTable(Transformation aggTx,ConnectInfo tgtConnectInfo)
    {
        MappingImpl mapping = (MappingImpl)aggTx.getParent();
        // The table definition from the TargetUtil singleton is stored as the TARGET_TABLE
        // property, next to the shared connection under TARGET_CONNECT_INFO.
        Table funcResSmry = TargetUtil.getInstance().createFunctionResSmryTarget();

        Transformation targetTx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation,
                "t_DP_IDP_FUNCTION_RES_SMRY");
        // The target input group has a null name and starts empty. Each createAndLink below adds
        // one port to it and links it.
        Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, targetTx);
        targetTx.setProperty("TARGET_TABLE", funcResSmry);
        targetTx.setProperty("TARGET_CONNECT_INFO", tgtConnectInfo);


        // Index 1 is OutputGroup1 in the non-Hive layout. Any change to the group order in
        // createAggregateTransformation must be matched here.
        GroupImpl aggOutputGrp = (GroupImpl) aggTx.getGroups().get(1);
        mapping.createAndLink(aggOutputGrp, targetGroup, "PROFILE_VERSION_KEY1", "PROFILE_VERSION_KEY");
        mapping.createAndLink(aggOutputGrp, targetGroup, "PROFILE_RUN_KEY1", "PROFILE_RUN_KEY");
        mapping.createAndLink(aggOutputGrp, targetGroup, "FUNCTION_KEY1", "FUNCTION_KEY");
        // Only the keys go to this table. The statistic columns of the same group go to the
        // aggregate result summary table.
        mapping.createAndLink(aggOutputGrp, targetGroup, "ROW_IDENTIFIER1", "ROW_IDENTIFIER");

        mapping.addTransformation(targetTx);

    }

    /**
     * Writes OutputGroup1 in full to the aggregate result summary table, dropping the "1" suffix
     * from the four key names.
     */
    private void
    createAggregateResultSummaryTable(Transformation aggTx,ConnectInfo tgtConnectInfo)
    {
    	MappingImpl mapping = (MappingImpl)aggTx.getParent();
        Table aggResSmry = TargetUtil.getInstance().createAggResSmryTarget();

        Transformation targetTx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation,
                "t_DP_IDP_AGG_RES_SMRY");
        Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, targetTx);
        targetTx.setProperty("TARGET_TABLE", aggResSmry);
        targetTx.setProperty("TARGET_CONNECT_INFO", tgtConnectInfo);

        // Reads the same group as the function result summary target, so both tables take their
        // keys from the same output ports.
        GroupImpl aggOutputGrp = (GroupImpl) aggTx.getGroups().get(1);
        mapping.createAndLink(aggOutputGrp, targetGroup, "PROFILE_VERSION_KEY1", "PROFILE_VERSION_KEY");
        mapping.createAndLink(aggOutputGrp, targetGroup, "PROFILE_RUN_KEY1", "PROFILE_RUN_KEY");
        mapping.createAndLink(aggOutputGrp, targetGroup, "FUNCTION_KEY1", "FUNCTION_KEY");
        mapping.createAndLink(aggOutputGrp, targetGroup, "ROW_IDENTIFIER1", "ROW_IDENTIFIER");
        mapping.createAndLink(aggOutputGrp, targetGroup, "AVERAGE_VALUE", "AVERAGE_VALUE");
        mapping.createAndLink(aggOutputGrp, targetGroup, "MINIMUM_VALUE", "MINIMUM_VALUE");
        mapping.createAndLink(aggOutputGrp, targetGroup, "MAXIMUM_VALUE", "MAXIMUM_VALUE");
        mapping.createAndLink(aggOutputGrp, targetGroup, "MINIMUM_LENGTH", "MINIMUM_LENGTH");
        mapping.createAndLink(aggOutputGrp, targetGroup, "MAXIMUM_LENGTH", "MAXIMUM_LENGTH");
        mapping.createAndLink(aggOutputGrp, targetGroup, "STANDARD_DEVIATION", "STANDARD_DEVIATION");
        mapping.createAndLink(aggOutputGrp, targetGroup, "NULL_COUNT", "NULL_COUNT");
        mapping.createAndLink(aggOutputGrp, targetGroup, "NULL_PERCENT", "NULL_PERCENT");
        mapping.createAndLink(aggOutputGrp, targetGroup, "ZERO_COUNT", "ZERO_COUNT");
        mapping.createAndLink(aggOutputGrp, targetGroup, "ZERO_PERCENT", "ZERO_PERCENT");
        mapping.createAndLink(aggOutputGrp, targetGroup, "BLANK_COUNT", "BLANK_COUNT");
        mapping.createAndLink(aggOutputGrp, targetGroup, "BLANK_PERCENT", "BLANK_PERCENT");
        // This links all seventeen OutputGroup1 ports. A port added to that group reaches the
        // table only if a link is also added here.
        mapping.createAndLink(aggOutputGrp, targetGroup, "TOTAL_ROWS", "TOTAL_ROWS");   

        mapping.addTransformation(targetTx);

    }

    /**
     * Writes the rank rows of OutputGroup2 to the aggregate result summary detail table, dropping
     * the "2" suffix from the keys.
     */
    private void
    createAggResSmryDtlTarget(Transformation aggTx,ConnectInfo tgtConnectInfo)
    {
        MappingImpl mapping = (MappingImpl)aggTx.getParent();
        Table aggResSmryDtl = TargetUtil.getInstance().createAggResSmryDtlTarget();

        Transformation targetTx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation,
                "t_DP_IDP_AGG_RES_SMRY_DTL");
        Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, targetTx);
        targetTx.setProperty("TARGET_TABLE", aggResSmryDtl);
        targetTx.setProperty("TARGET_CONNECT_INFO", tgtConnectInfo);


        // Index 2 is OutputGroup2 in the non-Hive layout, the group that holds RANK_TYPE,
        // RANK_INDEX and RANK_FIELD_VALUE.
        GroupImpl aggOutputGrp = (GroupImpl) aggTx.getGroups().get(2);
        mapping.createAndLink(aggOutputGrp, targetGroup, "PROFILE_VERSION_KEY2", "PROFILE_VERSION_KEY");
        mapping.createAndLink(aggOutputGrp, targetGroup, "PROFILE_RUN_KEY2", "PROFILE_RUN_KEY");
        mapping.createAndLink(aggOutputGrp, targetGroup, "FUNCTION_KEY2", "FUNCTION_KEY");
        mapping.createAndLink(aggOutputGrp, targetGroup, "ROW_IDENTIFIER2", "ROW_IDENTIFIER");
        mapping.createAndLink(aggOutputGrp, targetGroup, "RANK_TYPE", "RANK_TYPE");
        mapping.createAndLink(aggOutputGrp, targetGroup, "RANK_INDEX", "RANK_INDEX");
        mapping.createAndLink(aggOutputGrp, targetGroup, "RANK_FIELD_VALUE", "RANK_FIELD_VALUE");

        mapping.addTransformation(targetTx);
    }
    
    /**
     * Hive counterpart of createAggregateTransformation. It uses a different transformation name
     * and function name, adds no per-column type properties, uses a different default rank count,
     * and reverses the roles of the two output groups.
     */
    private Transformation
    createHiveAggregateTx()
    {
        MappingImpl mapping = (MappingImpl) valueFreqTx.getParent();
        Transformation aggregateTx = new TransformationImpl(mapping,Transformation.Type.eCustomTransformation, "AggregateCT");

        aggregateTx.setProperty("MODULE_NAME@@@","pmdpaggregate");
        // Uses the same module as the non-Hive transformation but a different function entry name.
        aggregateTx.setProperty("FUNCTION_NAME@@@","dpaggregate");

        // Five ranks are kept when no RankTuning is present, instead of three in the non-Hive
        // builder. The first RankTuning in list order still overrides the default.
        int maxRanks = 5;
        for(ProfileTuning tuning : funcMappingMetadata.getProfileTunings())
        {
            if(tuning instanceof RankTuning) {
                maxRanks = ((RankTuning) tuning).getRankCount();
                break;
            }
        }
        aggregateTx.setProperty(MAX_RANK, maxRanks+"");

        //input group
        Group valueFreqOutputGrp = valueFreqTx.getGroups().get(0);
        Group aggregateInGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", aggregateTx);
        // Input ports keep their source names, so the value frequency output must provide all ten
        // linked ports: the two run keys, source, column, the three function keys, type, value and
        // frequency.
        mapping.createAndLink(valueFreqOutputGrp, aggregateInGroup, HivePortConstants.PROFILE_VERSION_KEY, HivePortConstants.PROFILE_VERSION_KEY);
        mapping.createAndLink(valueFreqOutputGrp, aggregateInGroup, "PROFILE_RUN_KEY", "PROFILE_RUN_KEY");
        mapping.createAndLink(valueFreqOutputGrp, aggregateInGroup, "SOURCE_KEY", "SOURCE_KEY");
        mapping.createAndLink(valueFreqOutputGrp, aggregateInGroup, "FUNCTION_KEY_VF", "FUNCTION_KEY_VF");
        mapping.createAndLink(valueFreqOutputGrp, aggregateInGroup, "FUNCTION_KEY_DI", "FUNCTION_KEY_DI");
        mapping.createAndLink(valueFreqOutputGrp, aggregateInGroup, "FUNCTION_KEY_AGG", "FUNCTION_KEY_AGG");
        mapping.createAndLink(valueFreqOutputGrp, aggregateInGroup, "COLUMN_KEY", "COLUMN_KEY");
        mapping.createAndLink(valueFreqOutputGrp, aggregateInGroup, "TYPE", "TYPE");
        mapping.createAndLink(valueFreqOutputGrp, aggregateInGroup, "VALUE", "VALUE");
        mapping.createAndLink(valueFreqOutputGrp, aggregateInGroup, "FREQ", "FREQ");

        //OUTPUTGROUP 1
        Group aggregateOutGroup1 = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", aggregateTx);
        // In this layout OutputGroup1 holds the rank rows that the non-Hive layout puts in
        // OutputGroup2. Its keys and rank numbers are decimals of precision 19.
        aggregateOutGroup1.addPort(new PortImpl.Builder(aggregateOutGroup1,HivePortConstants.PROFILE_VERSION_KEY).setIsOutput(true)
                .setType(Platform.decimalDT).setPrecision(19).setScale(0).build());
        aggregateOutGroup1.addPort(new PortImpl.Builder(aggregateOutGroup1,"PROFILE_RUN_KEY").setIsOutput(true)
                .setType(Platform.decimalDT).setPrecision(19).setScale(0).build());
        aggregateOutGroup1.addPort(new PortImpl.Builder(aggregateOutGroup1,"FUNCTION_KEY").setIsOutput(true)
                .setType(Platform.decimalDT).setPrecision(19).setScale(0).build());
        aggregateOutGroup1.addPort(new PortImpl.Builder(aggregateOutGroup1,"ROW_IDENTIFIER").setIsOutput(true)
                .setType(Platform.decimalDT).setPrecision(19).setScale(0).build());
        aggregateOutGroup1.addPort(new PortImpl.Builder(aggregateOutGroup1,"RANK_TYPE").setIsOutput(true)
                .setType(Platform.decimalDT).setPrecision(19).setScale(0).build());
        aggregateOutGroup1.addPort(new PortImpl.Builder(aggregateOutGroup1,"RANK_INDEX").setIsOutput(true)
                .setType(Platform.decimalDT).setPrecision(19).setScale(0).build());
        aggregateOutGroup1.addPort(new PortImpl.Builder(aggregateOutGroup1,"RANK_FIELD_VALUE").setIsOutput(true)
                .setType(Platform.stringDT).setPrecision(255).setScale(0).build());

        //OUTPUTGROUP 2
        Group aggregateOutGroup2 = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup2", aggregateTx);
        // OutputGroup2 holds the statistics, including a MEDIAN port that the non-Hive layout
        // lacks. Port names repeat those of OutputGroup1 without a suffix, because each target
        // selects its group by index, not by port name.
        aggregateOutGroup2.addPort(new PortImpl.Builder(aggregateOutGroup2,HivePortConstants.PROFILE_VERSION_KEY).setIsOutput(true)
                .setType(Platform.decimalDT).setPrecision(10).setScale(0).build());
        aggregateOutGroup2.addPort(new PortImpl.Builder(aggregateOutGroup2,"PROFILE_RUN_KEY").setIsOutput(true)
                .setType(Platform.decimalDT).setPrecision(10).setScale(0).build());
        aggregateOutGroup2.addPort(new PortImpl.Builder(aggregateOutGroup2,"FUNCTION_KEY").setIsOutput(true)
                .setType(Platform.decimalDT).setPrecision(10).setScale(0).build());
        aggregateOutGroup2.addPort(new PortImpl.Builder(aggregateOutGroup2,"ROW_IDENTIFIER").setIsOutput(true)
                .setType(Platform.decimalDT).setPrecision(19).setScale(0).build());
        aggregateOutGroup2.addPort(new PortImpl.Builder(aggregateOutGroup2,"AVERAGE_VALUE").setIsOutput(true)
                .setType(Platform.stringDT).setPrecision(19).setScale(0).build());
        aggregateOutGroup2.addPort(new PortImpl.Builder(aggregateOutGroup2,"MINIMUM_VALUE").setIsOutput(true)
                .setType(Platform.stringDT).setPrecision(19).setScale(0).build());
        aggregateOutGroup2.addPort(new PortImpl.Builder(aggregateOutGroup2,"MAXIMUM_VALUE").setIsOutput(true)
                .setType(Platform.stringDT).setPrecision(19).setScale(0).build());
        aggregateOutGroup2.addPort(new PortImpl.Builder(aggregateOutGroup2,"MINIMUM_LENGTH").setIsOutput(true)
                .setType(Platform.decimalDT).setPrecision(19).setScale(0).build());
        aggregateOutGroup2.addPort(new PortImpl.Builder(aggregateOutGroup2,"MAXIMUM_LENGTH").setIsOutput(true)
                .setType(Platform.decimalDT).setPrecision(19).setScale(0).build());
        // Standard deviation and median are 30-character strings here, while the average, minimum
        // and maximum value strings above use precision 19.
        aggregateOutGroup2.addPort(new PortImpl.Builder(aggregateOutGroup2,"STANDARD_DEVIATION").setIsOutput(true)
                .setType(Platform.stringDT).setPrecision(30).setScale(0).build());
        aggregateOutGroup2.addPort(new PortImpl.Builder(aggregateOutGroup2,"MEDIAN").setIsOutput(true)
        		.setType(Platform.stringDT).setPrecision(30).setScale(0).build());
        aggregateOutGroup2.addPort(new PortImpl.Builder(aggregateOutGroup2,"NULL_COUNT").setIsOutput(true)
                .setType(Platform.decimalDT).setPrecision(19).setScale(0).build());
		aggregateOutGroup2.addPort(new PortImpl.Builder(aggregateOutGroup2,"NULL_PERCENT").setIsOutput(true)
                .setType(Platform.decimalDT).setPrecision(5).setScale(2).build());
		aggregateOutGroup2.addPort(new PortImpl.Builder(aggregateOutGroup2,"ZERO_COUNT").setIsOutput(true)
                .setType(Platform.decimalDT).setPrecision(19).setScale(0).build());
		aggregateOutGroup2.addPort(new PortImpl.Builder(aggregateOutGroup2,"ZERO_PERCENT").setIsOutput(true)
                .setType(Platform.decimalDT).setPrecision(5).setScale(2).build());
		aggregateOutGroup2.addPort(new PortImpl.Builder(aggregateOutGroup2,"BLANK_COUNT").setIsOutput(true)
                .setType(Platform.decimalDT).setPrecision(19).setScale(0).build());
		aggregateOutGroup2.addPort(new PortImpl.Builder(aggregateOutGroup2,"BLANK_PERCENT").setIsOutput(true)
                .setType(Platform.decimalDT).setPrecision(5).setScale(2).build());
        aggregateOutGroup2.addPort(new PortImpl.Builder(aggregateOutGroup2,"TOTAL_ROWS").setIsOutput(true)
        		.setType(Platform.decimalDT).setPrecision(19).setScale(0).build());

        //OUTPUT GROUP3
        if(outputGroup3) {
            // Hive distinct count ports use uppercase names without the @@@ suffix, and their two
            // percentages are doubles instead of decimals.
            Group aggregateOutGroup3 = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup3", aggregateTx);
            aggregateOutGroup3.addPort(new PortImpl.Builder(aggregateOutGroup3, HivePortConstants.PROFILE_VERSION_KEY).setIsOutput(true)
                    .setType(Platform.decimalDT).setPrecision(10).setScale(0).build());
            aggregateOutGroup3.addPort(new PortImpl.Builder(aggregateOutGroup3, "PROFILE_RUN_KEY").setIsOutput(true)
                    .setType(Platform.decimalDT).setPrecision(10).setScale(0).build());
            aggregateOutGroup3.addPort(new PortImpl.Builder(aggregateOutGroup3, "FUNCTION_KEY").setIsOutput(true)
                    .setType(Platform.decimalDT).setPrecision(19).setScale(0).build());
            aggregateOutGroup3.addPort(new PortImpl.Builder(aggregateOutGroup3, "ROW_IDENTIFIER").setIsOutput(true)
                    .setType(Platform.integerDT).setPrecision(10).setScale(0).build());
            aggregateOutGroup3.addPort(new PortImpl.Builder(aggregateOutGroup3, "DISTINCTCOUNT").setIsOutput(true)
                    .setType(Platform.stringDT).setPrecision(19).setScale(0).build());
            aggregateOutGroup3.addPort(new PortImpl.Builder(aggregateOutGroup3, "DUPLICATECOUNT").setIsOutput(true)
                    .setType(Platform.stringDT).setPrecision(19).setScale(0).build());
            aggregateOutGroup3.addPort(new PortImpl.Builder(aggregateOutGroup3, "DISTINCT_PERCENTAGE").setIsOutput(true)
                    .setType(Platform.doubleDT).setPrecision(5).setScale(2).build());
            aggregateOutGroup3.addPort(new PortImpl.Builder(aggregateOutGroup3, "DUPLICATE_PERCENTAGE").setIsOutput(true)
                    .setType(Platform.doubleDT).setPrecision(5).setScale(2).build());
            aggregateOutGroup3.addPort(new PortImpl.Builder(aggregateOutGroup3, "TOTAL_ROWS").setIsOutput(true)
                    .setType(Platform.decimalDT).setPrecision(19).setScale(0).build());
        }
        // As in the non-Hive builder, the transformation is added after its groups are complete,
        // so the target builders find all of them.
        mapping.addTransformation(aggregateTx);
        
        return aggregateTx;
    }
    
    /**
     * Hive version of the function result summary target. It links the four keys from
     * OutputGroup2, which is the statistics group in this layout.
     */
    private void
    createHiveFunctionResultSummaryTable(Transformation aggTx,ConnectInfo tgtConnectInfo)
    {
        MappingImpl mapping = (MappingImpl)aggTx.getParent();
        Table funcResSmry = TargetUtil.getInstance().createFunctionResSmryTarget();
        // The table is given its own current name back, so its name ends up as TargetUtil produced
        // it.
        funcResSmry.setName(funcResSmry.getName());

        Transformation targetTx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation,
                "t_DP_IDP_FUNCTION_RES_SMRY");
        Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, targetTx);
        targetTx.setProperty("TARGET_TABLE", funcResSmry);
        targetTx.setProperty("TARGET_CONNECT_INFO", tgtConnectInfo);

        // Index 2 is the statistics group here, while the non-Hive builder reads this same table's
        // keys from index 1.
        GroupImpl aggOutputGrp = (GroupImpl)aggTx.getGroups().get(2);
        mapping.createAndLink(aggOutputGrp, targetGroup, "PROFILE_VERSION_KEY", "PROFILE_VERSION_KEY");
        mapping.createAndLink(aggOutputGrp, targetGroup, "PROFILE_RUN_KEY", "PROFILE_RUN_KEY");
        mapping.createAndLink(aggOutputGrp, targetGroup, "FUNCTION_KEY", "FUNCTION_KEY");
        mapping.createAndLink(aggOutputGrp, targetGroup, "ROW_IDENTIFIER", "ROW_IDENTIFIER");
        mapping.addTransformation(targetTx);

    }

    /**
     * Writes every OutputGroup2 port to the aggregate result summary table, MEDIAN included. Apart
     * from the version key, source and column names are the same.
     */
    private void
    createHiveAggregateResultSummaryTable(Transformation aggTx,ConnectInfo tgtConnectInfo)
    {
    	MappingImpl mapping = (MappingImpl)aggTx.getParent();
        Table aggResSmry = TargetUtil.getInstance().createAggResSmryTarget();
        aggResSmry.setName(aggResSmry.getName());

        Transformation targetTx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation,
                "t_DP_IDP_AGG_RES_SMRY");
        Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, targetTx);
        targetTx.setProperty("TARGET_TABLE", aggResSmry);
        targetTx.setProperty("TARGET_CONNECT_INFO", tgtConnectInfo);

        GroupImpl aggOutputGrp = (GroupImpl)aggTx.getGroups().get(2);
        // This links all eighteen OutputGroup2 ports. The version key source name comes from
        // HivePortConstants, which is also the name used when the port was declared.
        mapping.createAndLink(aggOutputGrp, targetGroup, HivePortConstants.PROFILE_VERSION_KEY, "PROFILE_VERSION_KEY");
        mapping.createAndLink(aggOutputGrp, targetGroup, "PROFILE_RUN_KEY", "PROFILE_RUN_KEY");
        mapping.createAndLink(aggOutputGrp, targetGroup, "FUNCTION_KEY", "FUNCTION_KEY");
        mapping.createAndLink(aggOutputGrp, targetGroup, "ROW_IDENTIFIER", "ROW_IDENTIFIER");
        mapping.createAndLink(aggOutputGrp, targetGroup, "AVERAGE_VALUE", "AVERAGE_VALUE");
        mapping.createAndLink(aggOutputGrp, targetGroup, "MINIMUM_VALUE", "MINIMUM_VALUE");
        mapping.createAndLink(aggOutputGrp, targetGroup, "MAXIMUM_VALUE", "MAXIMUM_VALUE");
        mapping.createAndLink(aggOutputGrp, targetGroup, "MINIMUM_LENGTH", "MINIMUM_LENGTH");
        mapping.createAndLink(aggOutputGrp, targetGroup, "MAXIMUM_LENGTH", "MAXIMUM_LENGTH");
        mapping.createAndLink(aggOutputGrp, targetGroup, "STANDARD_DEVIATION", "STANDARD_DEVIATION");
        mapping.createAndLink(aggOutputGrp, targetGroup, "MEDIAN", "MEDIAN");
        mapping.createAndLink(aggOutputGrp, targetGroup, "NULL_COUNT", "NULL_COUNT");
        mapping.createAndLink(aggOutputGrp, targetGroup, "NULL_PERCENT", "NULL_PERCENT");
        mapping.createAndLink(aggOutputGrp, targetGroup, "ZERO_COUNT", "ZERO_COUNT");
        mapping.createAndLink(aggOutputGrp, targetGroup, "ZERO_PERCENT", "ZERO_PERCENT");
        mapping.createAndLink(aggOutputGrp, targetGroup, "BLANK_COUNT", "BLANK_COUNT");
        mapping.createAndLink(aggOutputGrp, targetGroup, "BLANK_PERCENT", "BLANK_PERCENT");
        mapping.createAndLink(aggOutputGrp, targetGroup, "TOTAL_ROWS", "TOTAL_ROWS");
        mapping.addTransformation(targetTx);

    }
    
    /**
     * Hive version of the detail target. It writes the rank rows of OutputGroup1 to the aggregate
     * result summary detail table.
     */
    private void
    createHiveAggResSmryDtlTarget(Transformation aggTx,ConnectInfo tgtConnectInfo)
    {
        MappingImpl mapping = (MappingImpl)aggTx.getParent();
        Table aggResSmryDtl = TargetUtil.getInstance().createAggResSmryDtlTarget();
        aggResSmryDtl.setName(aggResSmryDtl.getName());

        Transformation targetTx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation,
                "t_DP_IDP_AGG_RES_SMRY_DTL");
        Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, targetTx);
        targetTx.setProperty("TARGET_TABLE", aggResSmryDtl);
        targetTx.setProperty("TARGET_CONNECT_INFO", tgtConnectInfo);

        // Index 1 is the rank group in the Hive layout, where the non-Hive detail builder reads
        // index 2. Port names already match the table columns.
        GroupImpl aggOutputGrp = (GroupImpl)aggTx.getGroups().get(1);
        mapping.createAndLink(aggOutputGrp, targetGroup, HivePortConstants.PROFILE_VERSION_KEY, "PROFILE_VERSION_KEY");
        mapping.createAndLink(aggOutputGrp, targetGroup, "PROFILE_RUN_KEY","PROFILE_RUN_KEY");
        mapping.createAndLink(aggOutputGrp, targetGroup, "FUNCTION_KEY", "FUNCTION_KEY");
        mapping.createAndLink(aggOutputGrp, targetGroup, "ROW_IDENTIFIER", "ROW_IDENTIFIER");
        mapping.createAndLink(aggOutputGrp, targetGroup, "RANK_TYPE", "RANK_TYPE");
        mapping.createAndLink(aggOutputGrp, targetGroup, "RANK_INDEX", "RANK_INDEX");
        mapping.createAndLink(aggOutputGrp, targetGroup, "RANK_FIELD_VALUE", "RANK_FIELD_VALUE");
        mapping.addTransformation(targetTx);
    } 
}
