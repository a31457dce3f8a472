package com.valmeto.profiling.mapping.drilldown;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.runtime.RuntimeCharacteristic;
import com.valmeto.metadata.common.transformation.TransformationScope;
import com.valmeto.metadata.common.txhandlerconfig.generic.GenericTxHandlerConfig;
import com.valmeto.metadata.common.txhandlerconfig.source.SourceIFactory;
import com.valmeto.metadata.common.txhandlerconfig.source.SourceTxHandlerConfig;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.profile.FilterCriteria;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.relational.connectinfo.SQLServerNativeConnectInfo;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.metadata.seed.odbc.ODBC;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.metadata.seed.relational.CanonicalRelational;
import com.valmeto.products.semanticlayer.adapter.relational.SemanticReadRelationalDataSourceOperationImpl;
import com.valmeto.products.semanticlayer.adapter.relational.SemanticTableImpl;
import com.valmeto.products.semanticlayer.field.impl.SemanticExpressionFieldImpl;
import com.valmeto.products.semanticlayer.field.impl.SemanticFilterFieldImpl;
import com.valmeto.products.semanticlayer.field.impl.SemanticOutputFieldImpl;
import com.valmeto.products.semanticlayer.field.impl.SemanticSourceTxFieldImpl;
import com.valmeto.products.semanticlayer.generic.SemanticGenericHelper;
import com.valmeto.products.semanticlayer.impl.SemanticMappingImpl;
import com.valmeto.products.semanticlayer.interfaces.SemanticExpressionField;
import com.valmeto.products.semanticlayer.interfaces.SemanticExpressionTx;
import com.valmeto.products.semanticlayer.interfaces.SemanticFilterField;
import com.valmeto.products.semanticlayer.interfaces.SemanticFilterTx;
import com.valmeto.products.semanticlayer.interfaces.SemanticGenericField;
import com.valmeto.products.semanticlayer.interfaces.SemanticGenericInterface;
import com.valmeto.products.semanticlayer.interfaces.SemanticGenericTx;
import com.valmeto.products.semanticlayer.interfaces.SemanticInstance;
import com.valmeto.products.semanticlayer.interfaces.SemanticMapping;
import com.valmeto.products.semanticlayer.interfaces.SemanticOutputField;
import com.valmeto.products.semanticlayer.interfaces.SemanticOutputTx;
import com.valmeto.products.semanticlayer.interfaces.SemanticReadRelationalDataSourceOperation;
import com.valmeto.products.semanticlayer.interfaces.SemanticSourceTx;
import com.valmeto.products.semanticlayer.interfaces.SemanticSourceTxField;
import com.valmeto.products.semanticlayer.interfaces.SemanticTable;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformationDataInterface;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformationField;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticExpressionTxImpl;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticFilterTxImpl;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticGenericTxImpl;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticOutputTxImpl;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticSourceTxImpl;
import com.valmeto.products.semanticlayer.utils.SemanticUtils;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;
import com.valmeto.profiling.services.api.ProfilingException;
import com.valmeto.profiling.services.api.ServiceFactory;
import com.valmeto.profiling.services.model.StagedResultsDrilldownFilter;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class generates the mapping for Iterative drill down feature. This uses the data that has been
 * stored in IDP_VERBOSE_FIELD_DTL_RES table in place of the source records. The mapping has the 
 * following flow:
 * 	Source ---> Verbose detail resource table ---> Expression Transformation (Change the data type to string) 
 * 	---> UnPivot Transformation (restructure rows, so that one row contains values for all the fields 
 * 			for a single record) ---> Filter (to apply filter that corresponds to drill down filter specified by user)
 * 	---> Sink
 *
 */
public class StagedDrilldownMappingGenerator {
	private static ProfilingLogger log = ProfilingLogger.getLogger(DrilldownMappingGenerator.class);

	//Static SQL query to fetch values for various fields for one particular row from verbose detail resource table
	private static final String DRILLDOWN_SQL = "SELECT B.FIELD_VALUE " +
            "FROM %1$sIDP_FIELD_VIEW A, "+ 
            "%1$sIDP_VERBOSE_FIELD_DTL_RES B, " +
            "%1$sIDP_VERBOSE_SOURCE_MAP C " +
            "WHERE A.FIELD_KEY = B.FIELD_KEY AND " +
            "B.SOURCE_ID = C.SOURCE_ID AND " +			//The query joins with the IDP_VERBOSE_SOURCE_MAP table to fetch all rows for the particular run
            "C.PROFILE_VERSION_KEY = %2$d AND " +
            "C.PROFILE_RUN_KEY = %3$d " +
            " ORDER BY DP_ROW_NUMBER, A.FIELD_KEY";
    
    /**
     * Generates the iterative drill down mapping that reads the staged verbose results.
     * @param stagedFilter
     * @param fieldNames
     * @return Mapping
     */
    public Mapping generateIterativeDrilldownMapping(StagedResultsDrilldownFilter stagedFilter, List<String> fieldNames) {
    	// The nanoTime suffix keeps mapping names distinct across calls.
    	SemanticMapping mapping = new SemanticMappingImpl("Profile_DrilldownMapping_" + System.nanoTime());

    	// Any exception is logged here and rethrown, so no partially built mapping is
    	// returned.
    	try {
    		RuntimeCharacteristic rtCharacteristic = (RuntimeCharacteristic) RuntimeCharacteristic.ICLASS.create();
    		mapping.getCharacteristics().add(rtCharacteristic);

    		//Map that contains one to one mapping between ProfileableField and StructuralFeature.
    		Map<ProfileableField, StructuralFeature> fieldToElementMap = MappingGenUtil.buildProfileableFieldToDataAccessElementMap(stagedFilter.getProfileableRecord());

    		//List of StructuralFeatures corresponding to the fields for which drill down is applied.
    		//These values will be used in preview
    		LinkedList<StructuralFeature> features = new LinkedList<StructuralFeature>();
    		// Features follow the order of fieldNames. Index i here is the same i used for
    		// FIELD_VALUE_out(i+1) and for the filter links, so these lists must stay aligned. A
    		// name with no matching field adds null.
    		for(int i = 0; i < fieldNames.size(); i++) {
    			ProfileableField field = MappingGenUtil.getProfileableField(stagedFilter.getProfileableRecord(), fieldNames.get(i));
    			features.add(fieldToElementMap.get(field));
    		}

    		//Create Source DSO and a source transformation reading from the above created DSO
    		SemanticReadRelationalDataSourceOperation sourceDSO = createSourceDSO(stagedFilter);
    		SemanticSourceTx sourceTx = new SemanticSourceTxImpl("SOURCE_TX");
    		sourceTx.setDso((ReadRelationalDataSourceOperation) sourceDSO.getAdaptee());

    		// Create SourceTx handler with read config for the DSO created above.
    		SourceTxHandlerConfig readConfig = SourceIFactory.I_INSTANCE.createSourceTxHandlerConfig();
    		readConfig.setSelectedAdapter(CanonicalRelational.relationalReaderDataAdapter);

    		// The first owned capability type of the DSO is taken as the row type. Its features
    		// become the expression inputs.
    		ComplexType sourceDsoType = (ComplexType) sourceDSO.getOwnedCapabilityTypes().get(0);
    		// A single field carries the whole row type, which is why the links below use column
    		// index 0.
    		SemanticSourceTxField sourceField = new SemanticSourceTxFieldImpl("REL_FIELD", sourceDsoType, 0, 0);		//Read relation field & creating an instance of sourcetx of that field
    		sourceTx.addField(sourceField);
    		SemanticInstance srcInst = mapping.addTransformation(sourceTx);

    		// The read config can only be bound after addTransformation has returned the instance.
    		readConfig.setTxInstance(srcInst);
    		// Adding source TX to the characteristic for the top level of hierarchy
    		rtCharacteristic.getHandlers().add(readConfig);

    		//Create Expression transform to change all fields to String by applying the expression TO_CHAR on the field
    		SemanticExpressionTx expressionTx = createExpressionTx(sourceDsoType);
    		SemanticInstance expressionInst = mapping.addTransformation(expressionTx);

    		//Link input of Expression transform to Source Transformation
    		mapping.linkTxByColIdx(srcInst, 0, expressionInst, 0, false);

    		//Create generic transform (UnPivot) to restructure rows
    		SemanticGenericTx unPivoterTx = new SemanticGenericTxImpl("UNPIVOTER_TX", true);
    		// The unpivoter needs all input rather than one row at a time, because one output row
    		// gathers several input rows. The query orders rows by DP_ROW_NUMBER, then FIELD_KEY.
    		// With 3 drilled fields, the three consecutive FIELD_VALUE rows of a record become one
    		// row with FIELD_VALUE_out1 to FIELD_VALUE_out3.
    		unPivoterTx.setScope(TransformationScope.allInput);
    		SemanticGenericInterface inGroup = unPivoterTx.addGenericInterface("InputGroup", true, false);
    		SemanticGenericInterface outGroup = unPivoterTx.addGenericInterface("OutputGroup", false, true);
    		// Length 255 matches the FIELD_VALUE column declared on the source table.
    		SemanticGenericField fieldValue = inGroup.addField("FIELD_VALUE", Platform.stringDT, 255, 0, true, false);
    		for(int i = 0; i < features.size(); i++) {
    			StructuralFeature feature = features.get(i);
    			// Output names are 1-based: i = 0 gives "FIELD_VALUE_out1". Precision and scale
    			// come from the drilled field.
    			outGroup.addField("FIELD_VALUE_out" + (i + 1), Platform.stringDT, feature.getPrecision(), feature.getScale(), false, true);
    		}
    		SemanticInstance unPivoterInstance = mapping.addTransformation(unPivoterTx);
    		GenericTxHandlerConfig genericTxConfig = SemanticGenericHelper.createCTxHandlerConfig(unPivoterInstance, "pmdpunpivoter", "dpunpivoter", null);
    		rtCharacteristic.getHandlers().add(genericTxConfig);
    		//Link input of Generic (Unpivot) transform to Expression transform
    		mapping.createAndLinkPorts(expressionInst, (SemanticTransformationField) expressionInst.getAllSemanticFields().get(1), null, unPivoterInstance, fieldValue, null, false);

    		//Link output of Generic (Unpivot) transform to Filter
    		SemanticFilterTx filterTx = createSemanticFilterTx(stagedFilter, features);
    		SemanticInstance filterInst = mapping.addTransformation(filterTx);
    		for(int i = 0; i < features.size(); i++) {
    			// Interface index 1 is the OutputGroup, because it was added after InputGroup.
    			// Each unpivot output is linked to the filter field that has the name of the same
    			// feature.
    			mapping.createAndLinkPorts(unPivoterInstance, ((SemanticTransformationDataInterface)unPivoterInstance.getSemanticTransformation().getAllSemanticTransformationDataInterfaces().get(1)).getSemanticField("FIELD_VALUE_out" + (i + 1)), null, filterInst, filterTx.getSemanticField(features.get(i).getName()), null, false);
    		}

    		SemanticOutputTx outputTx = createOutputTx(features);
    		SemanticInstance outputTxInstance = mapping.addTransformation(outputTx);
    		mapping.linkTxByColIdx(filterInst, 0, outputTxInstance, 0, false);

        } catch (Exception ex) {
        	log.error(ex);
        	throw new RuntimeException(ex);
        }

        log.info(IdpMsg.MAPPING_GENERATION_COMPLETED.getInfaMessage().getMessageWithCode());

        return (Mapping) mapping.getAdaptee();
    }
    
    /**
     * Builds one output field whose type nests a subtype with one feature per drilled field, in
     * the same order as the features.
     */
    private SemanticOutputTx createOutputTx(List<StructuralFeature> features) {
    	SemanticOutputTx outputTx = new SemanticOutputTxImpl("PreviewOutputTx");
    	ComplexType outputType = (ComplexType) ComplexType.ICLASS.create();
        outputType.setName(outputTx.getName());
        List<StructuralFeature> outputTypeFeatures = outputType.getFeatures();
        ComplexType complexType = (ComplexType) ComplexType.ICLASS.create();
        complexType.setName(outputTx.getName()+"Subtype");
        StructuralFeature complexFeature = SemanticUtils.createStructuralFeature("FIELD_NAME", complexType, 0, 0);
        // This raises the occurrence bound of the nested FIELD_NAME feature above the single
        // occurrence that the other fields carry.
        complexFeature.setUpper(1000000);
        outputTypeFeatures.add(complexFeature);
        List<StructuralFeature> complexTypeFeatures = complexType.getFeatures();
        for(StructuralFeature feature : features) {
        	complexTypeFeatures.add(SemanticUtils.createStructuralFeature(feature.getName(), feature.getType(), feature.getPrecision(), feature.getScale()));
        }
        SemanticOutputField field = new SemanticOutputFieldImpl("FIELD_NAME");
        field.setType(outputType);
        outputTx.addField(field);
        return outputTx;
    }

    /**
     * This method creates the Expression transform to change all fields to String by applying the expression TO_CHAR on the field
     * @param sourceDsoType
     * @return SemanticExpressionTx
     */
    private SemanticExpressionTx createExpressionTx(ComplexType sourceDsoType) {
    	SemanticExpressionTxImpl impl = new SemanticExpressionTxImpl("EXPRESSION_TX");

    	//Add all connceted input fields
    	for(StructuralFeature feature : sourceDsoType.getFeatures()) {
    		SemanticExpressionField exprInField = new SemanticExpressionFieldImpl(feature.getName(), feature.getType(), feature.getPrecision(), feature.getScale(), true, false);
    		impl.addField(exprInField);
    	}

    	//Add all disconnected output ports for the source transform.
    	for(StructuralFeature feature : sourceDsoType.getFeatures()) {
    		String fieldExpr = "TO_CHAR(" + feature.getName() + ")";
    		// String precision is derived from each feature's type so the converted value fits.
    		int precision = MappingGenUtil.getStringLengthForData(feature);
    		SemanticExpressionField exprOutField = new SemanticExpressionFieldImpl(feature.getName(), Platform.stringDT, precision, 0, false, true);
    		exprOutField.setExpression(fieldExpr);
    		impl.addField(exprOutField, true);
    	}
    	return impl;
    }

    /**
     * This method creates source DSO
     * @param stagedFilter
     * @return
     * @throws ProfilingException
     */
    private SemanticReadRelationalDataSourceOperation createSourceDSO(StagedResultsDrilldownFilter stagedFilter) throws ProfilingException {
    	//Fetch connection information from targetConnectInfo
    	TargetConnectInfo tgtConnectInfo = ServiceFactory.getInstance().getTargetConnection();
    	String dbType = ProfileCommonUtility.getDbType(tgtConnectInfo.getConnectInfo());
    	ConnectInfo srcConnectInfo = tgtConnectInfo.getConnectInfo();
    	String prefix = "";
    	String schemaName = null;
    	// A schema prefix is used only for SQL Server native connections with a non-blank schema,
    	// e.g. "dbo" gives "dbo.IDP_FIELD_VIEW". In all other cases the table names are
    	// unqualified.
    	if (srcConnectInfo instanceof SQLServerNativeConnectInfo) {
    		schemaName = ((SQLServerNativeConnectInfo) srcConnectInfo).getSchemaName();
    		if(schemaName != null && schemaName.trim().length() != 0) {
    			prefix = schemaName +".";
    		}
    	} 

    	//Create the source table on which Relational DSO is to be created.
    	String VERBOSE_DTL_TABLE = "IDP_VERBOSE_FIELD_DTL_RES";
    	SemanticTable sourceTable = new SemanticTableImpl(VERBOSE_DTL_TABLE);
    	// The owner is set even when schemaName is null, which it is for every other connection
    	// type.
    	sourceTable.setOwnerName(schemaName);
    	// The Fieldvalue in the table is always of datatype varchar(255)
    	if("MSSqlServer".equals(dbType)) {
    		// SQL Server uses nvarchar and other databases use varchar, both at length 255.
    		sourceTable.addColumn("FIELD_VALUE", ODBC.nvarcharDT, 255, 0);
    	}
    	else {
    		sourceTable.addColumn("FIELD_VALUE", ODBC.varcharDT, 255, 0);
    	}

    	//Creating a source DSO for the verbose detail resource table.
    	SemanticReadRelationalDataSourceOperation sourceDSO = new SemanticReadRelationalDataSourceOperationImpl(VERBOSE_DTL_TABLE, sourceTable, tgtConnectInfo.getConnectInfo(), ODBC.typesystem);
    	// %1$s puts the prefix before all three tables, and %2$d and %3$d take these keys. With no
    	// prefix, version 5 and run 7, the query ends "C.PROFILE_VERSION_KEY = 5 AND
    	// C.PROFILE_RUN_KEY = 7 ORDER BY ...".
    	long versionKey = stagedFilter.getProfileResultsIdentifier().getProfileVersionKey();
    	long runKey = stagedFilter.getProfileResultsIdentifier().getProfileRunKey();
    	//Applying a custom SQL query to read rows from the IDP_VERBOSE_FIELD_DTL_RES table
    	sourceDSO.setSqlQuery(String.format(DRILLDOWN_SQL, prefix, versionKey, runKey));
    	return sourceDSO;
    }

    /**
     * This method create semantic filter transformation based on drilldown filter from user.
     * @param drilldownFilter
     * @param features
     * @return
     */
    private SemanticFilterTx createSemanticFilterTx(StagedResultsDrilldownFilter drilldownFilter, LinkedList<StructuralFeature> features)  {
        // One filter field is added per drilled feature, named like the feature, so the unpivot
        // links can find them by name.
        SemanticFilterTx filterTx = new SemanticFilterTxImpl("FILTER_TX");
            
            //Adding all input fields
            Iterator<StructuralFeature> featuresIterator = features.iterator();
            while(featuresIterator.hasNext()) {
            	StructuralFeature feature = featuresIterator.next();
            	SemanticFilterField filterFieldValue = new SemanticFilterFieldImpl(
                        feature.getName(), feature.getType(), feature.getPrecision(),
                        feature.getScale());
                filterTx.addField(filterFieldValue);
            }
     
            //Get filter condition from stagedFilter for the verbose detail resource table instead of converting the condition to the fields for the respective sources
            String filterCondition = ((FilterCriteria) drilldownFilter.getProfileableRecord().getDrilldownFilters().get(0)).getCondition();
            // Only the first drilldown filter is used, and its condition is applied unchanged. It
            // must therefore refer to the drilled field names. An empty filter list throws here.
            filterTx.setFilterCondition(filterCondition);
        log.info(IdpMsg.FILTER_CONDITION.getInfaMessage().getMessageWithCode() + filterCondition);
            
        return filterTx;
    }
}
