/*
 * Builds a runtime mapping that reads value-frequency summary rows for one profile from a
 * relational profiling warehouse and writes them to a character-delimited flat file.
 * generateVerboseSummaryMapping drives the work in order: it records the database type, builds a
 * relational read operation over a six-column table model and gives it an SQL query, builds a
 * flat-file write operation, then wires both through an expression step in createVFResultsMapping.
 * The instance fields carry state between these steps, so dbType must be set before the table
 * model is built. A null code page is replaced by UTF-8 on first use and stays replaced for later
 * calls on the same instance. The finished mapping is annotated as an export mapping and given a
 * processed-column count that is passed back through a StringBuilder.
 */
package com.valmeto.profiling.mapping.export;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.common.codepage.CodePage;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.runtime.RuntimeCharacteristic;
import com.valmeto.metadata.common.txhandlerconfig.source.SourceIFactory;
import com.valmeto.metadata.common.txhandlerconfig.source.SourceTxHandlerConfig;
import com.valmeto.metadata.common.txhandlerconfig.target.TargetIFactory;
import com.valmeto.metadata.common.txhandlerconfig.target.TargetTxHandlerConfig;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.flatbyte.datarecord.CharacterDelimitedRecordStrategy;
import com.valmeto.metadata.flatbyte.datarecord.DatarecordIFactory;
import com.valmeto.metadata.flatbyte.generate.datasourceoperation.FlatByteGenerateDataSourceOperation;
import com.valmeto.metadata.flatbyte.parse.datasourceoperation.FlatByteParseDataSourceOperation;
import com.valmeto.metadata.profile.FunctionType;
import com.valmeto.metadata.relational.connectinfo.SQLServerNativeConnectInfo;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.metadata.seed.flatbyte.FlatFile;
import com.valmeto.metadata.seed.flatbyte.FlatFileTypeSystem;
import com.valmeto.metadata.seed.odbc.ODBC;
import com.valmeto.metadata.seed.platform.CodePages;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.metadata.seed.relational.CanonicalRelational;
import com.valmeto.products.semanticlayer.adapter.flatfile.SemanticCharacterDelimitedFlatByteDefinitionImpl;
import com.valmeto.products.semanticlayer.adapter.flatfile.SemanticCharacterDelimitedFlatByteGenerateDSOImpl;
import com.valmeto.products.semanticlayer.adapter.relational.SemanticReadRelationalDataSourceOperationImpl;
import com.valmeto.products.semanticlayer.adapter.relational.SemanticTableImpl;
import com.valmeto.products.semanticlayer.field.impl.SemanticExpressionFieldImpl;
import com.valmeto.products.semanticlayer.field.impl.SemanticSourceTxFieldImpl;
import com.valmeto.products.semanticlayer.field.impl.SemanticTargetTxFieldImpl;
import com.valmeto.products.semanticlayer.impl.SemanticMappingImpl;
import com.valmeto.products.semanticlayer.interfaces.SemanticCharacterDelimitedFlatByteDefinition;
import com.valmeto.products.semanticlayer.interfaces.SemanticCharacterDelimitedFlatByteGenerateDSO;
import com.valmeto.products.semanticlayer.interfaces.SemanticDataSourceOperation;
import com.valmeto.products.semanticlayer.interfaces.SemanticExpressionField;
import com.valmeto.products.semanticlayer.interfaces.SemanticExpressionTx;
import com.valmeto.products.semanticlayer.interfaces.SemanticInstance;
import com.valmeto.products.semanticlayer.interfaces.SemanticMapping;
import com.valmeto.products.semanticlayer.interfaces.SemanticReadRelationalDataSourceOperation;
import com.valmeto.products.semanticlayer.interfaces.SemanticSourceTx;
import com.valmeto.products.semanticlayer.interfaces.SemanticSourceTxField;
import com.valmeto.products.semanticlayer.interfaces.SemanticTable;
import com.valmeto.products.semanticlayer.interfaces.SemanticTargetTx;
import com.valmeto.products.semanticlayer.interfaces.SemanticTargetTxField;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformation;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticExpressionTxImpl;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticSourceTxImpl;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticTargetTxImpl;
import com.valmeto.profiling.common.VerboseInternalFilter;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;
import com.valmeto.profiling.services.model.ProfileTaskIdentifier;
import com.valmeto.profiling.services.model.ResultsSummaryDetailFilter;
import com.valmeto.profiling.services.model.TargetConnectInfo;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.io.File;

public class ExportProfileResultsMappingGenerator {
	/**
	 * Prefix of each generated mapping name; createVFResultsMapping appends an underscore and
	 * System.nanoTime(), giving names like Profile_ExportMapping__ followed by the timer value.
	 */
	private static final String MAPPING_NAME = "Profile_ExportMapping_";

	/**
	 * Names of the three target file columns declared, in this order, by
	 * createSemanticTargetFileDefn.
	 */
	private static String columnName = "column_###";
	private static String columnValue = "columnValue";
	private static String frequencyName = "FREQUENCY";

	/**
	 * Summary table read by the query; the same name also labels the source table model and the
	 * read operation.
	 */
	private static final String VAL_FREQ_SMRY_TABLE = "IDP_FIELD_VERBOSE_SMRY_DATA";

	/**
	 * Code page of the export file; it may arrive null from the constructor, in which case
	 * createSemanticTargetFileDefn sets it to UTF-8.
	 */
	private CodePage codePageId;
	/**
	 * Set at the start of each generateVerboseSummaryMapping call and read by
	 * createFieldVerboseSmryTable to choose the FIELD_VALUE column type.
	 */
	private String dbType;
	private static ProfilingLogger log = ProfilingLogger.getLogger(ExportMappingGenerator.class);

	/**
	 * The constructor.
	 * @param cpId
	 * 				- The code page of the export file
	 * 
	 */
	public ExportProfileResultsMappingGenerator(CodePage cpId) {
		// No check is made here; a null code page is accepted and resolved when the target file
		// definition is built.
		this.codePageId = cpId;
	}

	/**
	 * Generates export mapping.
	 * @param exportFilter
	 *            - The filter for export.
	 * @param profileTaskIdentifier
	 *            - Id for profile task
	 * @param exportFile
	 *            - file to export to.
	 * @param pwhConnection
	 *            - connection for pwh.
	 * @return Mapping for exporting.
	 */
	public Mapping generateVerboseSummaryMapping(ResultsSummaryDetailFilter exportFilter,
			ProfileTaskIdentifier profileTaskIdentifier, File exportFile, TargetConnectInfo pwhConnection, VerboseInternalFilter internalFilter) {
		Mapping mapping = null;
		
		// Must come before generateSourceDSO, which reaches createFieldVerboseSmryTable and reads
		// this field there.
		dbType = ProfileCommonUtility.getDbType(pwhConnection.getConnectInfo());
		
		// The SQL set below is what this read operation runs, and its six aliases match the names
		// and order of the columns in the table model. It keeps only rows whose field key and run
		// key are the per-group maxima, grouped by DBD, record and field name, across the latest
		// successful runs that match the profile filter. That filter is inserted into both
		// subqueries. Rows are sorted by field key, then by frequency and value descending.
		SemanticReadRelationalDataSourceOperation sourceDSO = generateSourceDSO(exportFilter.getFunctionType(),
				pwhConnection.getConnectInfo());

		//Fetch filter condition based on Profile Task Identifier
		String filterCondition = getFilterCondition(profileTaskIdentifier);

		//Source Query to get the value levels frequency for fields
		sourceDSO.setSqlQuery(
				"select A.PROFILE_VERSION_KEY AS PROFILE_VERSION_KEY,A.PROFILE_RUN_KEY AS PROFILE_RUN_KEY,A.FUNCTION_KEY AS FUNCTION_KEY,B.FIELD_NAME AS FIELD_NAME,A.FIELD_VALUE AS FIELD_VALUE,A.FREQUENCY_COUNT AS FREQUENCY_COUNT FROM " 
				+ VAL_FREQ_SMRY_TABLE + " A,IDP_FIELD_VIEW B WHERE A.FIELD_KEY = B.FIELD_KEY AND A.FIELD_KEY IN "
				+ "(SELECT MAX(IFRI.FIELD_KEY) FROM IDP_PROFILE_RUN IPRI, IDP_FIELD_RUN IFRI, IDP_PROFILE_VERSION IPVI,IDP_FIELD_VIEW IFVI WHERE "
				+ filterCondition+ " AND IPRI.IS_LATEST = 1 "
				+ "AND IPRI.RUN_STATUS = 'Success' AND IFRI.PROFILE_VERSION_KEY = IPRI.PROFILE_VERSION_KEY "
				+ "AND IFRI.PROFILE_RUN_KEY = IPRI.PROFILE_RUN_KEY "
				+ "AND IPVI.PROFILE_VERSION_KEY = IFRI.PROFILE_VERSION_KEY "
				+ "AND IFRI.FIELD_KEY = IFVI.FIELD_KEY  "
				+ "GROUP BY IFVI.DBD_NAME, IFVI.RECORD_NAME, IFVI.FIELD_NAME) "
				+ "AND A.PROFILE_RUN_KEY IN (SELECT MAX(IFRI.PROFILE_RUN_KEY) FROM "
				+ "IDP_PROFILE_RUN IPRI, IDP_FIELD_RUN IFRI, IDP_PROFILE_VERSION IPVI,IDP_FIELD_VIEW IFVI "
				+ "WHERE "+ filterCondition +" AND IPRI.IS_LATEST = 1 "
				+ "AND IPRI.RUN_STATUS = 'Success' AND IFRI.PROFILE_VERSION_KEY = IPRI.PROFILE_VERSION_KEY "
				+ "AND IFRI.PROFILE_RUN_KEY = IPRI.PROFILE_RUN_KEY "
				+ "AND IPVI.PROFILE_VERSION_KEY = IFRI.PROFILE_VERSION_KEY "
				+ "AND IFRI.FIELD_KEY = IFVI.FIELD_KEY  "
				+ "GROUP BY IFVI.DBD_NAME, IFVI.RECORD_NAME, IFVI.FIELD_NAME) "
				+ "ORDER BY B.FIELD_KEY, A.FREQUENCY_COUNT DESC, A.FIELD_VALUE DESC");
		
		// Out-parameter: createSemanticTargetFileDefn appends the processed-column count here, and
		// it is parsed back once the mapping exists.
		StringBuilder processedColumns = new StringBuilder();
		
		// Built outside the try block, so a failure here, like one from generateSourceDSO above,
		// propagates without the RuntimeException wrapping below.
		SemanticCharacterDelimitedFlatByteGenerateDSO targetDSO = generateTargetDSO(exportFile, processedColumns);
		try {
			//Create the export mapping
			mapping = createVFResultsMapping(sourceDSO, targetDSO, exportFilter, internalFilter);
			//Set export mapping property
			IMFRuntime.getInstance().getIObjectInfo(mapping).setAnnotation("com.valmeto.products.profiling",
					"exportMapping", "true");
			// The builder holds the text 2 from createSemanticTargetFileDefn, so parseInt stores 2
			// as the processed-column count.
			ProfileCommonUtility.setProcessedColumns(mapping, Integer.parseInt(processedColumns.toString()));
		} catch (Exception ex) {
			// Any failure while building, annotating or counting is logged and then rethrown
			// unchecked, so callers need not declare Exception.
			log.error(ex);
			throw new RuntimeException(ex);
		}
		return mapping;
	}
	
	/**
	 * Generates filter condition based on Profile Task ID.
	 * @param profileTaskIdentifier
	 *            - Id for profile task
	 * @return producedFilter string
	 */
	private String getFilterCondition(ProfileTaskIdentifier profileTaskIdentifier) {

			// Single quotes are doubled so the id stays inside the SQL string literal
			String filterCondition = "IPVI.PROFILE_ID = '"
					+ String.valueOf(profileTaskIdentifier.getProfileTaskID()).replace("'", "''") + "'";

		// With a task id of ab'c the result is IPVI.PROFILE_ID = 'ab''c'. The alias IPVI must
		// exist wherever this fragment is inserted, which holds for both subqueries.
		return (filterCondition);
	}
	
	/**
	 * Generates source DSO.
	 * 
	 * @param fType
	 *            - Type of Function
	 * @param pwhConnection
	 *            - PWH connection.
	 * @return source DSO. 
	 */
	private SemanticReadRelationalDataSourceOperation generateSourceDSO(FunctionType fType, ConnectInfo pwhConnection) {
		String tableName = VAL_FREQ_SMRY_TABLE;
		SemanticTable sourceTable = null;	
		String schemaName = null;
		// Only SQL Server native connections supply a schema; for any other connection the owner
		// name stays null.
		if(pwhConnection instanceof SQLServerNativeConnectInfo){
			schemaName = ((SQLServerNativeConnectInfo)pwhConnection).getSchemaName();
		}
			
		// The summary table model is built only for the DVC function type.
		if (fType.equals(FunctionType.DVC)){
			sourceTable = createFieldVerboseSmryTable(tableName);			
		}
		
		sourceTable.setOwnerName(schemaName);

		// Uses the ODBC type system, which matches the ODBC column types declared in
		// createFieldVerboseSmryTable.
		SemanticReadRelationalDataSourceOperation readDSO = 
				new SemanticReadRelationalDataSourceOperationImpl(tableName, sourceTable, pwhConnection, ODBC.typesystem);
		return readDSO;
	}
    
    /**
     * Add Source Fields to Source Table
     * @param tableName - Name of the Table
     * @return semantic Table
     */
	private SemanticTable createFieldVerboseSmryTable(String tableName) {
		SemanticTable sourceTable = new SemanticTableImpl(tableName);	
	
		// Column order matches the alias order of the query set in generateVerboseSummaryMapping;
		// keys are numeric with precision 19 and scale 0.
		sourceTable.addColumn("PROFILE_VERSION_KEY", ODBC.numericDT, 19, 0);
		sourceTable.addColumn("PROFILE_RUN_KEY", ODBC.numericDT, 19, 0);
		sourceTable.addColumn("FUNCTION_KEY", ODBC.numericDT, 19, 0);
		sourceTable.addColumn("FIELD_NAME", ODBC.nvarcharDT, 255, 0);
		
		// Depends on dbType being set first: for MSSqlServer field values are declared nvarchar,
		// otherwise varchar, both with length 255.
		if ("MSSqlServer".equals(dbType)) { 
			sourceTable.addColumn("FIELD_VALUE", ODBC.nvarcharDT, 255, 0);
		} else {
			sourceTable.addColumn("FIELD_VALUE", ODBC.varcharDT, 255, 0);
		} 
		
		// Frequency counts use precision 10, narrower than the 19 used for the keys.
		sourceTable.addColumn("FREQUENCY_COUNT", ODBC.numericDT, 10, 0);
		
		return sourceTable;
	}
	
	/**
     * Generates Target DSO.
     * 
     * @param file - file to export to.
     * @param processedColumns
     *            - Number of columns processed.
     * @return target DSO. 
     */
    private SemanticCharacterDelimitedFlatByteGenerateDSO generateTargetDSO(File file, StringBuilder processedColumns) {
        SemanticCharacterDelimitedFlatByteDefinition fileDefinition = createSemanticTargetFileDefn(processedColumns);
        // Keeps the directory part including the trailing separator: with separator /,
        // /tmp/out/export.csv gives /tmp/out/. For a bare name such as export.csv, lastIndexOf
        // returns -1, so substring(0, 0) is empty and the check below substitutes the current
        // directory.
        String path = file.getPath().substring(0, file.getPath().lastIndexOf(File.separator) + 1);
        if (path.equals("")) {
            path = ".";
        }
        SemanticCharacterDelimitedFlatByteGenerateDSO targetDSO =
            new SemanticCharacterDelimitedFlatByteGenerateDSOImpl("FF_DSO", fileDefinition, path, file.getName());
        // Allows the write operation to create its output directory.
        targetDSO.setDirectoryCreationAllowed(true);
        return targetDSO;
    }
    
    /**
     * Creation of SemanticCharacterDelimitedFlatByteDefinition for Target DSO.
     * @return SemanticCharacterDelimitedFlatByteDefinition.
     */
	private SemanticCharacterDelimitedFlatByteDefinition createSemanticTargetFileDefn(StringBuilder processedColumns) {
		SemanticCharacterDelimitedFlatByteDefinition definition = new SemanticCharacterDelimitedFlatByteDefinitionImpl(
				"Write");
		
		CharacterDelimitedRecordStrategy cdelimitedRecordStrategy = DatarecordIFactory
                .I_INSTANCE.createCharacterDelimitedRecordStrategy();
		cdelimitedRecordStrategy.setColumnDelimiterCharacters("@@@_###,");
		definition.setRecordStrategy(cdelimitedRecordStrategy);
		
		// Writes the default back into the field, so a later call on the same instance also sees
		// UTF-8 rather than null.
		if(null == codePageId){
	         codePageId = CodePages.utf_8_codepage;
	    }   	    
		definition.setCodePageObject(codePageId);	
		// Decimal values use a period as separator, and quoting uses double quotes.
		definition.setDefaultDecimalSeparator(".");
		definition.setQuotationMarks("\"");
		
		// Three columns in order: name, value and frequency; the frequency column is an integer of
		// precision 19.
		definition.addColumn(columnName, FlatFileTypeSystem.stringDT, 255, 0);
		definition.addColumn(columnValue, FlatFileTypeSystem.stringDT, 255, 0);
		definition.addColumn(frequencyName, FlatFileTypeSystem.intDT, 19, 0);
        
		// Appends the digit 2 to the caller's builder; generateVerboseSummaryMapping parses it
		// into the processed-column count.
		processedColumns.append(2);
		
		return definition;
	}

	/**
	 * Creates Verbose Results Mapping
	 * 
	 * @param sourceDso
	 *            - source DSO.
	 * @param targetDso
	 *            - target file DSO.
	 * @param filter
	 *            - Filter for verbose results.
	 * @return the SemanticMapping object.
	 * @throws Exception
	 *             - if something goes wrong.
	 */
	private Mapping createVFResultsMapping(SemanticDataSourceOperation sourceDso,
			SemanticCharacterDelimitedFlatByteGenerateDSO targetDso, ResultsSummaryDetailFilter filter, VerboseInternalFilter internalFilter)
					throws Exception {
		log.info(IdpMsg.MAPPING_GENERATION_FOR_PROFILE_EXPORT.getInfaMessage().getMessageWithCode());
		String mappingName = MAPPING_NAME + '_' + System.nanoTime();
		SemanticMapping mapping = new SemanticMappingImpl(mappingName);
		// Collects the read and write handler configs added below; it is attached to the mapping
		// before they are added.
		RuntimeCharacteristic rtCharacteristic = (RuntimeCharacteristic) RuntimeCharacteristic.ICLASS.create();
		mapping.getCharacteristics().add(rtCharacteristic);
		try {
			// Read Transformation
			SourceTxHandlerConfig readConfig = SourceIFactory.I_INSTANCE.createSourceTxHandlerConfig();
			SemanticSourceTx sourceTx = new SemanticSourceTxImpl("SOURCE_TX");

			// The adapter follows the concrete operation type: the relational reader for a
			// relational read, and the flat-file parser for a flat-file parse.
			if (sourceDso.getAdaptee() instanceof ReadRelationalDataSourceOperation) {
				sourceTx.setDso((ReadRelationalDataSourceOperation) sourceDso.getAdaptee());
				readConfig.setSelectedAdapter(CanonicalRelational.relationalReaderDataAdapter);
			} else if (sourceDso.getAdaptee() instanceof FlatByteParseDataSourceOperation) {
				sourceTx.setDso((FlatByteParseDataSourceOperation) sourceDso.getAdaptee());
				readConfig.setSelectedAdapter(FlatFile.flatFileParseDataAdapter);
			}

			// The operation's first owned capability type is the row type; the source exposes it
			// as a single complex field, which linkTxByColIdx later connects at index 0.
			ComplexType sourceDsoType = (ComplexType) sourceDso.getOwnedCapabilityTypes().get(0);
			SemanticSourceTxField sourceField = new SemanticSourceTxFieldImpl("REL_FIELD", sourceDsoType, 0, 0);
			sourceTx.addField(sourceField);
			SemanticInstance srcInst = mapping.addTransformation(sourceTx);
			readConfig.setTxInstance(srcInst);
			rtCharacteristic.getHandlers().add(readConfig);

			// Expression Transformation
			SemanticExpressionTxImpl impl = new SemanticExpressionTxImpl("EXPRESSION_TX");
			// Source Fields added to Expression Transformation

			for (StructuralFeature feature : sourceDsoType.getFeatures()) {
				SemanticExpressionField exprInField = new SemanticExpressionFieldImpl(feature.getName(),
						feature.getType(), feature.getPrecision(), 
						feature.getScale(), true, false);
				((SemanticExpressionTx) impl).addField(exprInField);
			}
			
			// Second pass adds, for each column, a string field computed as TO_CHAR of that
			// column, for example TO_CHAR(FREQUENCY_COUNT), with a length taken from
			// MappingGenUtil.getStringLengthForData.
			for (StructuralFeature feature : sourceDsoType.getFeatures()) {
				String fieldExpr = "TO_CHAR(" 
						   + feature.getName() 
						   + ")";
				int precision = MappingGenUtil.getStringLengthForData(feature);
				SemanticExpressionField exprOutField = new SemanticExpressionFieldImpl(feature.getName(),
						Platform.stringDT, precision, 0, false, true);
				exprOutField.setExpression(fieldExpr);
				((SemanticExpressionTx) impl).addField(exprOutField, true);
			}

			SemanticInstance expressionInst = mapping.addTransformation((SemanticTransformation) impl);
			// Links source field 0, the complex row field, to expression field 0.
			mapping.linkTxByColIdx(srcInst, 0, expressionInst, 0, false);

			// Write Transformation
			SemanticTargetTx tgtTx = new SemanticTargetTxImpl("TARGET_TX");
			tgtTx.setDso((FlatByteGenerateDataSourceOperation) targetDso.getAdaptee());
			ComplexType tgtType = (ComplexType) targetDso.getOwnedCapabilityTypes().get(0);
			SemanticTargetTxField targetField = new SemanticTargetTxFieldImpl("FF_FIELD", tgtType, 0, 0);
			tgtTx.addField(targetField);
			SemanticInstance wrtInst = mapping.addTransformation(tgtTx);
			TargetTxHandlerConfig writeConfig = TargetIFactory.I_INSTANCE.createTargetTxHandlerConfig();
			writeConfig.setTxInstance(wrtInst);
			writeConfig.setSelectedAdapter(FlatFile.flatFileGenerateDataAdapter);
			// Rows the writer rejects go to exportReject.txt in the profiling log directory.
			writeConfig.setRejectDirectory(ProfilingLogger.getLogDirectory());
			writeConfig.setRejectFile("exportReject.txt");
			rtCharacteristic.getHandlers().add(writeConfig);

			// The expression start index depends on the filter: with the six source columns, a
			// non-null filter links from index 9 and a null filter links from index 11.
			if (null != filter) {				
				mapping.linkTxByColIdx(expressionInst, sourceDsoType.getFeatures().size() + 3, wrtInst, 0, false);
			} else {				
				mapping.linkTxByColIdx(expressionInst, sourceDsoType.getFeatures().size() + 5, wrtInst, 0, false);
			}

		} catch (Exception ex) {
			log.error(ex);
			throw ex;
		}
		log.info(IdpMsg.MAPPING_GENERATION_COMPLETED.getInfaMessage().getMessageWithCode());
		// Returns the underlying model object held by the semantic wrapper, cast to Mapping.
		return (Mapping) mapping.getAdaptee();
	}	

}
