/*
 * Builds the profiling mapping for one group of column functions (distinct value frequency, domain
 * inference and aggregate) in two stages: it first produces transformations that emit value and
 * frequency rows, then passes each of them to the pattern inference, aggregate and distinct-count
 * handlers. generateColumnFunctionMapping picks one of three nested generators. The SQL pushdown
 * generator counts values with a GROUP BY query run by the relational source. The Hive generator
 * is used whenever run details are supplied, and the non-SQL generator otherwise counts values
 * inside the mapping itself. All three share base-class state filled by
 * populateFunctionMappingMetadata, which must run before the dimension-update, expression and
 * frequency steps that read the per-column function slots; every step adds its transformations to
 * the one shared MappingImpl.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.adapters.sdoadapter.relational.RelationalDSOAdapter;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.datasourceoperation.ReadCapability;
import com.valmeto.metadata.common.datasourceoperation.util.impl.DSOUtilsImpl;
import com.valmeto.metadata.common.sourcespec.SourceSpec;
import com.valmeto.metadata.common.sourcespec.datasourceoperation.DSOSourceSpec;
import com.valmeto.metadata.common.types.Type;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.TypeSystem;
import com.valmeto.metadata.common.typesystem.directmaps.util.DirectMapUtils;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.profile.FieldFunction;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.relational.connectinfo.QuoteCharEnum;
import com.valmeto.metadata.relational.datarecord.Column;
import com.valmeto.metadata.relational.datarecord.DatarecordIFactory;
import com.valmeto.metadata.relational.datarecord.RelationalRecord;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.relational.datasourceoperation.DatasourceoperationIFactory;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.metadata.relational.dsoconfig.RelationalDSORuntimeConfig;
import com.valmeto.metadata.relational.sourcespec.TableSourceSpec;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.metadata.seed.relational.CanonicalRelational;
import com.valmeto.platform.edit.core.PlatformDataType;
import com.valmeto.platform.utils.sourcespecconverter.Converter;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecConverterException;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecUtils;
import com.valmeto.platform.utils.sourcespecconverter.impl.SourceSpecUtilsImpl;
import com.valmeto.platform.utils.sourcespecconverterimpl.ConverterImpl;
import com.valmeto.profiling.common.ProfilingRunDetail;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.grouping.ColumnFunctionGroup;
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
import com.valmeto.profiling.mapping.utils.HivePortConstants;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;
import com.valmeto.profiling.mapping.utils.PropertiesReader;
import com.valmeto.profiling.mapping.utils.SequenceGenerator;
import com.valmeto.profiling.services.util.ReservedWordsReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no instance state, since its only field is a static constant; each call creates its own
 * mapping and generator, so one instance can serve many function groups.
 */
public class ColumnFunctionHandler
{
	/**
	 * Number of function slots kept per profiled column. Slot 0 holds the distinct value-frequency
	 * function, slot 1 domain inference and slot 2 the aggregate function, as assigned in
	 * populateFunctionMappingMetadata; the slot walks in the create methods switch on the same
	 * three positions.
	 */
	private static final int MAX_COLUMN_FUNCTIONS = 3;

	//Generate column functions mapping
	public Mapping generateColumnFunctionMapping(FunctionGroup functionGroup, String mappingName, ProfilingRunDetail runDetail) {
		
		// The mapping is named by the caller and set synchronous; every transformation created
		// below, by the generator and by the handlers, is added to this one object.
		MappingImpl mapping = new MappingImpl(mappingName);
		// Hive mode depends only on whether run details were passed, not on the generator chosen
		// below, so an SQL or validation group that comes with run details still passes true to
		// every handler and to setHiveMapping.
		boolean isHiveMapping = (runDetail!=null) ? true : false;
		mapping.setSynchronous(true);
		
		//Step 1: Generate (value, frequency) pairs (Mandatory).
		ValueFrequencyGenerator valFreqGen = null;
		// SQL and validation groups push the counting into the database; every other group type is
		// counted inside the mapping, through the Hive generator when run details exist and
		// through the non-SQL generator otherwise.
		switch (functionGroup.getType())
		{
			case eColumnFunctionSQL:
			case eColumnValidationFunction:{
		
				//Offload SQL on relational database
				valFreqGen = new ValueFrequencySqlOffloadGenerator(mapping, functionGroup);
				break;
			}
			default:
				//Load column data from flat file or hive table 
				if(runDetail != null)
				valFreqGen = new ValueFrequencyHiveGenerator(mapping, functionGroup,runDetail); 
				else
				valFreqGen = new ValueFrequencyNonSqlGenerator(mapping, functionGroup,runDetail);
		}
		
		// Each generator builds its whole chain here and returns only the last transformations of
		// it, the ones that carry value and frequency rows for the handlers to attach to.
		List<Transformation> valFreqTxs = valFreqGen.generateValueFrequency();
		
		// A null result means the group had no distinct, domain or aggregate function, and then no
		// handler runs; the mapping keeps whatever the generator added before returning.
		if (valFreqTxs != null)
		{
			for (Transformation tx: valFreqTxs)
			{
				// Both branches run the same handler sequence and differ only in the flag value
				// they pass on to each handler.
				if(isHiveMapping)
				{
					// Records whether the aggregate handler already took over the value-frequency
					// output for this transformation.
					boolean isVFProcess = false;
					//Step 3b: if domain patterns are required
					if(valFreqGen.getFunctionMappingMetadata().getDomainInferList().size() > 0)
						PatternInferenceHandler.newInstance(tx, valFreqGen.getFunctionMappingMetadata(),isHiveMapping).handleFunctions();
					
					// When value frequencies are also requested, the aggregate handler is built
					// with the extra true argument and counts as covering them, so the
					// distinct-count handler below is skipped for this transformation.
					if(valFreqGen.getFunctionMappingMetadata().getAggList().size() > 0)
					{	
						if(valFreqGen.getFunctionMappingMetadata().getValueFreqList().size() > 0)
						{
							AggregateHandler.newInstance(tx, valFreqGen.getFunctionMappingMetadata(), valFreqGen.getFieldElementMap(), true,isHiveMapping).handleFunctions();
							 isVFProcess = true;
						}
						else {
							AggregateHandler.newInstance(tx, valFreqGen.getFunctionMappingMetadata(), valFreqGen.getFieldElementMap(),isHiveMapping).handleFunctions();
						}
					}
					
					// Value frequencies not yet handled by the aggregate handler
					if (valFreqGen.getFunctionMappingMetadata().getValueFreqList().size() > 0 &&
						isVFProcess == false)
						DistinctCountHandler.newInstance(tx, valFreqGen.getFunctionMappingMetadata(), valFreqGen.getFieldElementMap(), null,isHiveMapping).handleFunctions();
				}
				else
				{
					boolean isVFProcess = false;
					//Step 3b: if domain patterns are required
					if(valFreqGen.getFunctionMappingMetadata().getDomainInferList().size() > 0)
						PatternInferenceHandler.newInstance(tx, valFreqGen.getFunctionMappingMetadata(),isHiveMapping).handleFunctions();
					
					if(valFreqGen.getFunctionMappingMetadata().getAggList().size() > 0)
					{	
						if(valFreqGen.getFunctionMappingMetadata().getValueFreqList().size() > 0)
						{
							AggregateHandler.newInstance(tx, valFreqGen.getFunctionMappingMetadata(), valFreqGen.getFieldElementMap(), true,isHiveMapping).handleFunctions();
							 isVFProcess = true;
						}
						else {
							AggregateHandler.newInstance(tx, valFreqGen.getFunctionMappingMetadata(), valFreqGen.getFieldElementMap(),isHiveMapping).handleFunctions();
						}
					}
					
					// Value frequencies not yet handled by the aggregate handler
					if (valFreqGen.getFunctionMappingMetadata().getValueFreqList().size() > 0 &&
							isVFProcess == false)
							DistinctCountHandler.newInstance(tx, valFreqGen.getFunctionMappingMetadata(), valFreqGen.getFieldElementMap(), null,isHiveMapping).handleFunctions();
				}
			}
		}
		
		// Set after all handlers ran, from the same run-details test made at the start.
		mapping.setHiveMapping(isHiveMapping);

		//Step: Handle verbose columns for Column Functions
		if (((ColumnFunctionGroup)functionGroup).isVerboseEnabled() &&
			valFreqGen.isVerboseEnabled()) {
			// Verbose detail ports are produced only when the group asks for them and at least one
			// column or dependent column is itself verbose, as found while
			// populateFunctionMappingMetadata walked the fields.
			VerboseDetailHandler.newInstance(mapping, functionGroup).
			generateColumnFunctionVerboseMapping(valFreqGen.getExprTxList(), valFreqGen.getFieldElementMap());
		}
		
		return mapping;
	}

	//******************* Helper classes for column functions generation **************** //

	private abstract static class ValueFrequencyGenerator {

		/**
		 * Shared mapping that every create method adds its transformations and links to.
		 */
		protected MappingImpl mapping;
		protected ColumnFunctionGroup functionGroup;
		/**
		 * Record owning the group's first column; fieldElementMap is built from this record only,
		 * so every column and dependent column of the group must belong to it for the lookups
		 * below to find an element.
		 */
		protected ProfileableRecord record;
		//Map from profileable fields to their data access elements
		protected Map<ProfileableField, StructuralFeature> fieldElementMap;
		/**
		 * Keyed by the data-access element name of each profiled field in insertion order; each
		 * value is a list of exactly MAX_COLUMN_FUNCTIONS contexts, empty until a function is
		 * assigned. The frequency and pivoter steps number their input sets by walking these keys.
		 */
		protected Map<String, List<FieldRecordFunctionContext>> columnFunCntxtMap;
		/**
		 * Columns followed by dependent columns, filled by populateFunctionMappingMetadata;
		 * createRuleTransformation may later remove the main column from it, which changes what
		 * later steps visit.
		 */
		protected List<ProfileableField> profileableFields;
		/**
		 * Last expression transformation built; set by the non-SQL generator's createExpression
		 * and read through getExprTx.
		 */
		protected Transformation exprTx;
		protected List<Transformation> exprTxList;
		/**
		 * Shared with the handlers after generation; holds the distinct, domain-inference and
		 * aggregate context lists and the verbose field key map.
		 */
		protected FunctionMappingMetadata functionMappingMetadata;
		/**
		 * Becomes true once any field in profileableFields is verbose, and never goes back to
		 * false.
		 */
		protected boolean isVerboseEnabled;
		/**
		 * Position of the record in the rule-set builder, used to build column key, source key and
		 * source id port names.
		 */
		protected int recordIndex;
		/**
		 * Running maxima of field-name length and value string length; both start at -1 and only
		 * grow as the create methods visit fields, so their final values depend on which of those
		 * methods have already run.
		 */
		protected int maxColumnNamePrec;
		protected int maxColumnValuePrec;
		/**
		 * Database type of the group's target connection, compared with "Oracle" in the non-SQL
		 * expression step.
		 */
		protected String dbType;

		/**
		 * Reads the record from the group's first column, so the group must have at least one
		 * column; the function group is cast to ColumnFunctionGroup here and in every later use.
		 */
		protected ValueFrequencyGenerator(Mapping mapping, FunctionGroup functionGroup) {

			assert mapping != null;
			this.mapping = (MappingImpl)mapping;
			this.functionGroup = (ColumnFunctionGroup)functionGroup;
			//Get the data accessor to the column or related columns
			this.record = ((ColumnFunctionGroup)functionGroup).getColumns().get(0).getProfileableRecord();
			//Map from Profileable Fields to its data accessor
			this.fieldElementMap =  MappingGenUtil.buildProfileableFieldToDataAccessElementMap(record);
			// Target connection, profile tunings and sampling policy of the group's profile task
			// go into the metadata object that the handlers read later.
			this.functionMappingMetadata = new FunctionMappingMetadata(functionGroup.getTargetConnectInfo(), functionGroup.getProfileTask().getProfileTunings(), functionGroup.getProfileTask().getSamplingPolicy());
			this.columnFunCntxtMap = new LinkedHashMap<String, List<FieldRecordFunctionContext>>();
			this.maxColumnNamePrec = -1;
			this.maxColumnValuePrec = -1;
			// Sized for the columns only; dependent columns are appended later and grow the list.
			this.profileableFields = new ArrayList<ProfileableField>(((ColumnFunctionGroup)functionGroup).getColumns().size());
			this.dbType = this.dbType = ProfileCommonUtility.getDbType(functionGroup.getTargetConnectInfo());
		}

		/**
		 * Builds this generator's part of the mapping and returns the transformations the handlers
		 * should attach to, or null when the group has no column functions.
		 */
		public abstract List<Transformation> generateValueFrequency();

		/**
		 * Shared with the handlers and the verbose detail step, which need the same
		 * field-to-element lookup.
		 */
		public Map<ProfileableField, StructuralFeature> getFieldElementMap() {
			return this.fieldElementMap;
		}

		public FunctionMappingMetadata getFunctionMappingMetadata(){
			return this.functionMappingMetadata;
		}

		/**
		 * Populate the mapping metadata , which consists of functions and column related
		 * information. This metadata will be used in the mapping generation logic.
		 */

		protected void populateFunctionMappingMetadata() {

			// Must run before any create method that reads columnFunCntxtMap, the function lists
			// or recordIndex. The record must be known to the rule-set builder; a negative index
			// is rejected only when assertions are enabled.
			recordIndex = functionGroup.getRuleSetBuilder().getRecordIndex(record);
			assert recordIndex >= 0;

			String recordKey = SequenceGenerator.createSourceIndex(recordIndex);
			// Columns come before dependent columns, so every later loop over profileableFields
			// visits them in that order.
			profileableFields.addAll(functionGroup.getColumns());
			profileableFields.addAll(functionGroup.getDependentColumns());	
			//Generate mapping verbose ports
			for(ProfileableField field:profileableFields)
			{
				if (!isVerboseEnabled && field.isVerbose())
					isVerboseEnabled = true;

				// Profiled fields and fields that are only verbose get a column key port name in
				// the verbose map, built from the record index and the field's column index.
				if(field.isProfileable() || field.isVerbose())
				{
					int columnIndex = functionGroup.getRuleSetBuilder().getColumnIndex(field);
					functionMappingMetadata.getVerboseFieldsMap().put(field, SequenceGenerator.createColKeyPort(recordIndex, columnIndex));
				}

				// Only profiled fields get function slots; three empty contexts are created up
				// front so later code can index 0, 1 and 2 directly.
				if(field.isProfileable())
				{
					String name = fieldElementMap.get(field).getName();
					columnFunCntxtMap.put(name, new ArrayList<FieldRecordFunctionContext>(MAX_COLUMN_FUNCTIONS));
					for (int i = 0; i < MAX_COLUMN_FUNCTIONS; i++)
						columnFunCntxtMap.get(name).add(new FieldRecordFunctionContext());
				}
			}
			
			// Each function is filed into the slot of its type on its field's context list and
			// appended to the matching metadata list. The field must be profiled, or no slot list
			// exists for its element name. A second function of the same type on the same field
			// fills that slot again and appends the same context to the list a second time.
			for(FunctionDefinition function : functionGroup.getFunctions())
			{
				ProfileableField field = ((FieldFunction)function).getProfileField();
				FieldRecordFunctionContext tc = null;
				String fieldName = fieldElementMap.get(field).getName();

				if(((FieldFunction)function).getFunctionType().equals("CFN_DISTINCT"))
				{
					tc = columnFunCntxtMap.get(fieldName).get(0);
					functionMappingMetadata.getValueFreqList().add(tc);
				}
				else if(((FieldFunction)function).getFunctionType().equals("CFN_DOMAIN_INFERENCE"))
				{
					tc = columnFunCntxtMap.get(fieldName).get(1);
					functionMappingMetadata.getDomainInferList().add(tc);
				}
				else if(((FieldFunction)function).getFunctionType().equals("CFN_AGGREGATE"))
				{
					tc = columnFunCntxtMap.get(fieldName).get(2);
					functionMappingMetadata.getAggList().add(tc);
				}
				else
					assert false;

				// An unknown function type leaves tc null; with assertions off that shows up as a
				// NullPointerException on the next statement.
				assert tc != null;

				// Field key, function key and record key are port names derived from indexes; the
				// create methods find and link ports by exactly these strings.
				tc.setFunctionDefinition((FieldFunction)function);
				int columnIndex = functionGroup.getRuleSetBuilder().getColumnIndex(field);
				tc.setFieldkey(SequenceGenerator.createColKeyPort(recordIndex, columnIndex));
				int functionIndex = functionGroup.getRuleSetBuilder().getFunctionIndex(function);
				tc.setFunctionKey(SequenceGenerator.createColumnFunctionKey(functionIndex));
				tc.setRecordKey(recordKey);
			}
		}
		
		public Transformation getExprTx()
		{
			return exprTx;
		}

		/**
		 * Expression transformations built per source group; the non-SQL generator appends one per
		 * group, while the Hive generator assigns an empty list.
		 */
		public List<Transformation> getExprTxList()
		{
			return exprTxList;
		}

		public boolean isVerboseEnabled(){
			return isVerboseEnabled;
		}
	}

	/**
	 * Pushes the value counting into the source database: one SQL override returns value and count
	 * rows, which then pass a dimension update and an expression that adds keys, the column name
	 * and optional row numbers. Only one column per group is expected.
	 */
	private static class ValueFrequencySqlOffloadGenerator extends ValueFrequencyGenerator {

		/**
		 * Number of top value/frequency pairs to keep, read from configuration when the generator
		 * is created; -1 by default, and any value above 0 turns on ordered queries and row
		 * numbering. A non-numeric setting makes construction fail with NumberFormatException.
		 */
		private final int loadTopNFrequencies =
				Integer.parseInt(PropertiesReader.getInstance().getProperty("MaxValueFrequencyPairs", 
						"-1"));

		public ValueFrequencySqlOffloadGenerator(Mapping mapping, FunctionGroup functionGroup) {
			super(mapping, functionGroup);
		}

		@Override
		public List<Transformation> generateValueFrequency() {
			List<Transformation> valFreqTxs = new ArrayList<Transformation>();
			
			//Populate value freq metadata, this metadata is used by function handler classes
			populateFunctionMappingMetadata();
			// Metadata is filled before any transformation exists, so a group with no functions
			// leaves the mapping untouched and returns null.
			if (functionMappingMetadata.getAggList().size() == 0 &&
					functionMappingMetadata.getValueFreqList().size() == 0 &&
					functionMappingMetadata.getDomainInferList().size() == 0){
				return null;
			}

			//Step 1: Create Source
			Transformation srcTx = createSource(functionGroup.getType());

			//Step 2: Create Dimension update transformation
			Transformation dimupdateTx = createDimupdate(srcTx.getGroups().get(0));

			//Step 3: Create Expression for preparing virtual columns (one virtual column per source column)
			Transformation exprTx = createExpression(dimupdateTx.getGroups().get(1));
			// Only the expression is returned; source and dimension update are already in the
			// mapping and reach it through links. The source's group 0 is its only group, and the
			// dimension update's group 1 is its output group, the second one created.
			valFreqTxs.add(exprTx);

			//useful for complexity calculation
			mapping.setWeight(functionGroup.getColumns().size());

			mapping.setSQLOffloadMapping(true);
			return valFreqTxs;
		}
		
		/**
		 *  Create Source transformation for Value Frequency
		 *         - one value frequency port
		 *         - top N 
		 *         - mapping properties
		 *         - sql
		 * @param funcGrpType type of the function group
		 */

		private Transformation createSource(FunctionGroup.FunctionGroupType funcGrpType) {
			SourceSpec srcSpec = record.getSourceSpec();
			RelationalRecord relRecord = null;
			// The read operation comes from the record, and only its first table definition is
			// used for names, schema and column types.
			ReadRelationalDataSourceOperation readDSO = (ReadRelationalDataSourceOperation) ProfileCommonUtility.getDSO(record);
			relRecord = (RelationalRecord)readDSO.getTableDefinitions().get(0);
			if(relRecord == null)
				relRecord = (RelationalRecord)readDSO.getTableDefinitions().get(0);

			ConnectInfo srcConnectInfo = null;
			// Connection info is taken only when the default config is a relational runtime
			// config; otherwise it stays null and the quoting and reserved-word lookups below
			// receive null.
			ReadCapability readCapability = DSOUtilsImpl.getInstance().getReadSignature(readDSO);
			if (readCapability.getDefaultConfig() instanceof RelationalDSORuntimeConfig) {
				RelationalDSORuntimeConfig runtimeConfig = (RelationalDSORuntimeConfig) readCapability.getDefaultConfig();
				srcConnectInfo = runtimeConfig.getConnectInfo();
			}
			
			// Get the schema name
			// If available, represent details using physical schema, else owner name
			String schemaName ="";
			// The schema comes from the logical schema's physical name when one exists, otherwise
			// from the owner name; an empty result drops the schema prefix below.
			if(relRecord.getLogicalSchema() != null)
			{
				schemaName = relRecord.getLogicalSchema().getPhysicalName();
			}
			else
				{
					schemaName = relRecord.getOwnerName();
					relRecord.setLogicalSchema(null);
				}
			
			//Check MixedCaseIdentifiers and quote character to decide on quoting names
			boolean isQuoteEnabled = false;//MixedCaseIdentifiers & QuoteCharEnum(NONE)		
		 	// Names are quoted when a quote character is configured or mixed-case identifiers are
		 	// enabled; the connection type's reserved words are passed too, so getQuotedName can
		 	// decide per name.
		 	QuoteCharEnum quoteCharEnum = ProfileCommonUtility.getQuoteCharEnum(srcConnectInfo);
		 	boolean isMixedCaseEnabled = ProfileCommonUtility.isMixedCaseEnabled(srcConnectInfo);
		 	if(null != quoteCharEnum || isMixedCaseEnabled){
		 		isQuoteEnabled = true;
		 	}
		 	
		 	String tableName="";
		 	List<String> dbSpecificReservedWords = null;
		 	//Get schemaName and tableName after putting double quotes
		 	HashMap<String, List<String>> reservedWordsMap = ReservedWordsReader.getInstance().fetchReservedWords();
		 	if(reservedWordsMap !=null && srcConnectInfo !=null)
		 		dbSpecificReservedWords = reservedWordsMap.get(srcConnectInfo.getConnectionType());
		 	schemaName = MappingGenUtil.getQuotedName(schemaName, quoteCharEnum, isQuoteEnabled, dbSpecificReservedWords);
		 	tableName = MappingGenUtil.getQuotedName(relRecord.getPhysicalName(), quoteCharEnum, isQuoteEnabled, dbSpecificReservedWords);
		 	
		 	//Update table name with schema name
		 	String qualifiedTableName ="";
		 	// Example: schema SALES and table ORDERS give SALES.ORDERS after quoting, while an
		 	// empty schema gives just ORDERS.
		 	if(!schemaName.isEmpty())
		 		qualifiedTableName = schemaName + "." + tableName;
		 	else
		 		qualifiedTableName = tableName;
	 	
			//Create sql query for all columns related to the source column
			StringBuilder sqlQuery = new StringBuilder();
			// Only one column is expected; element ends as that column's data-access element and
			// sets the port and table types below.
			assert functionGroup.getColumns().size() == 1;
			StructuralFeature element = null;
			//Update SQL query
			for(ProfileableField field : functionGroup.getColumns())
			{
				//Create sql override
				element = fieldElementMap.get(field);
				// For column functions the query is SELECT <col> AS "ColumnValue@@@",COUNT(*) AS
				// "VALUE_FREQ_@@@" FROM <table><filter> GROUP BY <col>, so each result row is one
				// distinct value with its row count. The aliases equal the source port names
				// created below, and the source filter comes before GROUP BY.
				if(field.isProfileable() && funcGrpType == FunctionGroup.FunctionGroupType.eColumnFunctionSQL)
				{
					sqlQuery.append("SELECT ");
					sqlQuery.append(MappingGenUtil.getQuotedName(field.getName(), quoteCharEnum, isQuoteEnabled, dbSpecificReservedWords)).append(" AS \"").append("ColumnValue@@@").append("\"");
					sqlQuery.append(",");
					sqlQuery.append("COUNT(*)").append(" AS \"").append("VALUE_FREQ_@@@").append("\" FROM ").append(qualifiedTableName);
					//Apply query condition, if available
					sqlQuery.append(MappingGenUtil.insertSourceFilter(field.getProfileableRecord(),functionGroup.getFilterCondition()));
					sqlQuery.append(" GROUP BY ");
					sqlQuery.append(MappingGenUtil.getQuotedName(field.getName(), quoteCharEnum, isQuoteEnabled, dbSpecificReservedWords));
					// With a top-N limit the rows come highest count first and, for equal counts,
					// by ascending value, so the row numbers added in createExpression follow that
					// rank.
					if (loadTopNFrequencies > 0) {
						sqlQuery.append(" ORDER BY 2 DESC, 1 ASC ");
					}
					// The SQL path keeps the element's own precision for the value port, while the
					// validation path uses the string length for the data.
					int requiredPrecision = fieldElementMap.get(field).getPrecision();
					if (maxColumnValuePrec < requiredPrecision)
						maxColumnValuePrec = requiredPrecision;
					if (maxColumnNamePrec < field.getName().length())
						maxColumnNamePrec = field.getName().length();
				}
				else if(field.isProfileable() && funcGrpType == FunctionGroup.FunctionGroupType.eColumnValidationFunction)
				{
					// Validation groups count rule outcomes instead of values: the inner query
					// maps each row to 1 when the rule SQL holds, 0 when the negated rule holds
					// and NULL otherwise, and the outer query groups by that value. For example,
					// three passing rows and one failing row give the pairs (1, 3) and (0, 1).
					String ruleSql = functionGroup.getValidationRuleData().
							getRuleSqlScript();
					String ruleNotSql = functionGroup.getValidationRuleData().
							getNotRuleSqlScript();
					String filterSql = functionGroup.getValidationRuleData().
							getFilterSql();
					if(field.isProfileable())
					{
						sqlQuery.append("SELECT ");
						sqlQuery.append("value AS \"").append("ColumnValue@@@").append("\"");
						sqlQuery.append(",");
						sqlQuery.append("COUNT(*)").append(" AS \"").append("VALUE_FREQ_@@@").append("\" FROM (");
						sqlQuery.append(" SELECT CASE WHEN ").append(ruleSql).append(" THEN 1 ");
						sqlQuery.append(" WHEN ").append(ruleNotSql).append(" THEN 0 ");
						sqlQuery.append(" ELSE NULL ");
						sqlQuery.append(" END AS value FROM ").append(qualifiedTableName);
						//Apply filter, if available
						if(filterSql != null && filterSql.length() > 0)
							sqlQuery.append(" WHERE ").append(filterSql);
						sqlQuery.append(" ) TEMP GROUP BY value ");
						if (loadTopNFrequencies > 0)
							sqlQuery.append(" ORDER BY 2 DESC, 1 ASC ");

						int requiredPrecision = MappingGenUtil.getStringLengthForData(fieldElementMap.get(field));
						if (maxColumnValuePrec < requiredPrecision)
							maxColumnValuePrec = requiredPrecision;
						if (maxColumnNamePrec < field.getName().length())
							maxColumnNamePrec = field.getName().length();
					}
				}
			}

			// Create Source definition
			Transformation srcTx = new TransformationImpl(mapping, Transformation.Type.eDataSource, "t_DP_SRC");
			Group srcGroup = new GroupImpl(Group.GroupType.eOutputGroup, null, srcTx);
			srcGroup.addPort(new PortImpl.Builder(srcGroup, "ColumnValue@@@").
					setIsInput(false).
					setIsOutput(true).
					setType((DataType)element.getType()).
					setPrecision(maxColumnValuePrec).
					setScale(element.getScale()).
					build());
			srcGroup.addPort(
					new PortImpl.Builder(srcGroup, "VALUE_FREQ_@@@").
					setIsInput(false).
					setIsOutput(true).
					setType(Platform.integerDT).
					setPrecision(10).
					setScale(0).build());

			// Column types for the generated table are expressed in the source's own type system.
			TypeSystem typeSystem = readDSO.getTypeSystem();

			//Create a reusable data access element
			Table table = DatarecordIFactory.I_INSTANCE.createTable();
			
			// A new table definition is built only to describe the two query columns; it takes the
			// source's connection name and the schema name worked out above.
			table.setName("t_DP_SRC_PDO");
			table.setPhysicalName("t_DP_SRC_PDO");
			table.setConnectionName(relRecord.getConnectionName());
			table.setOwnerName(schemaName);

			// The frequency column gets the source type system's best match for the platform
			// integer type.
			Type frequencyType = DirectMapUtils.INSTANCE.findBestDataType(Platform.typesystem, Platform.integerDT, typeSystem);

			//Use the type of the matching source column, if found
			Type columnType = null;
			// The value column reuses the type of the source column whose name equals the element
			// name; when none matches, the best mapping of the element's platform type is used.
			for (Column column: relRecord.getColumns()) {
				if (column.getName().equals(element.getName())) {
					columnType = column.getType();
					break;
				}
			}
			
			// Add the columns to the table object
			if (columnType == null) {
		    	columnType = DirectMapUtils.INSTANCE.findBestDataType(Platform.typesystem, (DataType)element.getType(), typeSystem);
		    }
			MappingGenUtil.addColumnToTable(table, "ColumnValue@@@", columnType,
					maxColumnValuePrec, element.getScale());		
			MappingGenUtil.addColumnToTable(table, "VALUE_FREQ_@@@", 
					frequencyType, 10, 0);

			// The adapter fills the new read operation from the generated table in the source's
			// type system.
			RelationalDSOAdapter dsoAdapter = new RelationalDSOAdapter();
			ReadRelationalDataSourceOperation srcReadRelDso = DatasourceoperationIFactory.I_INSTANCE.createReadRelationalDataSourceOperation();			
			dsoAdapter.createReadRelationalDataSourceOperation(srcReadRelDso, table, typeSystem);

			// Get connection info from read signature.
			if (srcSpec instanceof DSOSourceSpec || srcSpec instanceof TableSourceSpec) {
				// For DSO and table source specs the new read capability takes the original
				// default config, which holds the connection, and the relational reader adapter;
				// for other spec types the adapter's settings stay as they are.
				ReadCapability inputReadCapability = DSOUtilsImpl.getInstance().getReadSignature(readDSO);
				ReadCapability newReadCapability = DSOUtilsImpl.getInstance().getReadSignature(srcReadRelDso);
				newReadCapability.setDefaultConfig(inputReadCapability.getDefaultConfig());
				newReadCapability.setDefaultAdapter(CanonicalRelational.relationalReaderDataAdapter);
			}
			// The operation and the query text are attached as properties; the query text is the
			// only place the real table name appears.
			srcTx.setProperty("DATA_SOURCE_OPERATION", srcReadRelDso);
			srcTx.setProperty("SQL_OVERRIDE@@@", sqlQuery.toString());
			mapping.addTransformation(srcTx);
			return srcTx;
		}

		/**
		 * 
		 * @param srcOutputGroup: output group of the source
		 * @return dimension update transformation
		 */

		private Transformation createDimupdate(Group srcOutputGroup) {
			// Custom transformation for the dimension-update module; its input group takes the
			// value and frequency ports, and its output group lists those plus the key ports.
			// Input is created before output, which is why callers take group 1 as the output.
			Transformation dimupdateTx = new TransformationImpl(mapping, Transformation.Type.eCustomTransformation, "t_DP_DIMUPDATE");
			dimupdateTx.setProperty("MODULE_NAME@@@", "idpdimupdate");
			dimupdateTx.setProperty("FUNCTION_NAME@@@", "dimupdate");

			Group dimupdateInputGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", dimupdateTx);
			Group dimupdateOutputGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", dimupdateTx);
			
			//Add input and output port
			StructuralFeature element = fieldElementMap.get(functionGroup.getColumns().get(0));
			//Link source to dimension update
			mapping.createAndLink(srcOutputGroup, dimupdateInputGroup, 
					"ColumnValue@@@", "ColumnValue@@@");
			mapping.createAndLink(srcOutputGroup, dimupdateInputGroup, 
					"VALUE_FREQ_@@@", "VALUE_FREQ_@@@");

			// The output value port uses the element's own precision, not the maxColumnValuePrec
			// used on the source.
			dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "ColumnValue@@@") // Same column name at the input port
					.setIsInput(false)
					.setIsOutput(true)
					.setType((DataType)element.getType())
					.setPrecision(element.getPrecision())
					.setScale(element.getScale())
					.build());

			dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "VALUE_FREQ_@@@") // Same column name at the input port
					.setIsInput(false)
					.setIsOutput(true)
					.setType(Platform.integerDT)
					.setPrecision(10)
					.setScale(0)
					.build());

			//Add function key port
			for(ProfileableField field : functionGroup.getColumns())
			{
				//Add function keys
				if(!field.isProfileable())
					continue;

				// One output port per filled function slot, named by its function key;
				// createExpression uses these names as port expressions.
				List<FieldRecordFunctionContext> funCtxts = columnFunCntxtMap.get(fieldElementMap.get(field).getName());
				for(int i = 0; i < funCtxts.size(); i++){
					if (funCtxts.get(i).getFunctionDefinition() != null) {
						dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, funCtxts.get(i).getFunctionKey()) // Same column name at the input port
								.setIsInput(false)
								.setIsOutput(true)
								.setType(Platform.integerDT)
								.setPrecision(10)
								.setScale(0)
								.build());
					}
				}
				
				//Add column key
				int columnIndex = functionGroup.getRuleSetBuilder().getColumnIndex(field);
				// Column key port, named from the record and column indexes like the field keys
				// stored in the function contexts.
				dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, SequenceGenerator.createColKeyPort(recordIndex, columnIndex)).
						setIsInput(false).
						setIsOutput(true).
						setType(Platform.integerDT).
						setPrecision(10).
						setScale(0).
						build());
			}

			//Profile version key port
			dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "PROFILE_VERSION_KEY_@@@").
					setIsInput(false).
					setIsOutput(true).
					setType(Platform.integerDT).
					setPrecision(10).
					setScale(0).build());
			
			//Profile run key port
			dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "PROFILE_RUN_KEY_@@@").
					setIsInput(false).
					setIsOutput(true).
					setType(Platform.integerDT).
					setPrecision(10).
					setScale(0).build());
			
			//Source key port
			dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, SequenceGenerator.createSourceIndex(recordIndex)).
					setIsInput(false).
					setIsOutput(true).
					setType(Platform.integerDT).
					setPrecision(10).
					setScale(0).build());

			// Added to the mapping first, then MappingGenUtil adds the dimension-update properties
			// based on the target connection.
			mapping.addTransformation(dimupdateTx);
			
			//Set target type for metadata collection
			ConnectInfo tgtConnectInfo = functionMappingMetadata.getTargetConnectInfo();
			
			//Add Dimension update properties
			MappingGenUtil.addDimensionUpdateProperties(dimupdateTx, tgtConnectInfo, functionGroup);
			
			return dimupdateTx;
		}

		/**
		 * 
		 * @param dimupdateOutputGroup: output group of dimension update
		 * @return expression transformation
		 */
		private Transformation createExpression(Group dimupdateOutputGroup) {

			// Expression stage after the dimension update: it takes every output port of that
			// group, then adds a string copy of the value, the quoted column name, the three
			// function key ports, the column key, the source key and optional row numbering.
			Transformation exprTx = new TransformationImpl(mapping, Transformation.Type.eExpression, "t_DP_EXPRESSION");
			Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, exprTx);
			assert dimupdateOutputGroup.getGroupType() == Group.GroupType.eOutputGroup; 
			// All dimension-update output ports are linked in, so the port expressions below can
			// refer to them by name.
			mapping.link(dimupdateOutputGroup, exprGroup);

			ProfileableField field = functionGroup.getColumns().get(0);
			StructuralFeature element = fieldElementMap.get(functionGroup.getColumns().get(0));
			// Both branches build ColumnValue@@@_1 with TO_CHAR; values that need conversion take
			// the string length for their data as precision, the others keep the element
			// precision.
			if (MappingGenUtil.needsConversion(element)) {
				exprGroup.addPort(new PortImpl.Builder(exprGroup, "ColumnValue@@@_1").
						setIsInput(false).
						setIsOutput(true).
						setType(Platform.stringDT).
						setPrecision(MappingGenUtil.getStringLengthForData(element)).
						setScale(0).
						setPortExpression("TO_CHAR(ColumnValue@@@)").
						build());
			}
			else {
				exprGroup.addPort(new PortImpl.Builder(exprGroup, "ColumnValue@@@_1").
						setIsInput(false).
						setIsOutput(true).
						setType(Platform.stringDT).
						setPrecision(element.getPrecision()).
						setScale(0).
						setPortExpression("TO_CHAR( ColumnValue@@@)").
						build());
			}

			// The column name becomes a string literal with single quotes escaped, so a name such
			// as CUST'S stays one literal; its width is the longest name seen.
			exprGroup.addPort(new PortImpl.Builder(exprGroup, "ColumnName@@@_1").
					setIsInput(false).
					setIsOutput(true).
					setType(Platform.stringDT).
					setPrecision(maxColumnNamePrec).
					setScale(0).
					setPortExpression("'"+MappingGenUtil.escapeSingleQuote(fieldElementMap.get(field).getName())+"'").
					build());

			//Add column key
			String columnKey = null;

			// Each function key port's expression is the function key port name from the first
			// context of its list, or -1 when the group has no function of that type. columnKey
			// ends as the field key of the last non-empty list among distinct, domain and
			// aggregate.
			if(functionMappingMetadata.getValueFreqList().size() > 0)
			{
				String functionKey = functionMappingMetadata.getValueFreqList().get(0).getFunctionKey();
				columnKey = functionMappingMetadata.getValueFreqList().get(0).getFieldkey();
				exprGroup.addPort(new PortImpl.Builder(exprGroup, "FUNCTION_KEY_VF_@@@").
						setIsInput(false).
						setIsOutput(true).
						setType(Platform.integerDT).
						setPrecision(10).
						setScale(0).
						setPortExpression(functionKey).
						build());
			}
			else
			{
				exprGroup.addPort(new PortImpl.Builder(exprGroup, "FUNCTION_KEY_VF_@@@").
						setIsInput(false).
						setIsOutput(true).
						setType(Platform.integerDT).
						setPrecision(10).
						setScale(0).
						setPortExpression("-1").
						build());
			}

			if(functionMappingMetadata.getDomainInferList().size() > 0)
			{
				String functionKey = functionMappingMetadata.getDomainInferList().get(0).getFunctionKey();
				columnKey = functionMappingMetadata.getDomainInferList().get(0).getFieldkey();
				exprGroup.addPort(new PortImpl.Builder(exprGroup, "FUNCTION_KEY_DI_@@@").
						setIsInput(false).
						setIsOutput(true).
						setType(Platform.integerDT).
						setPrecision(10).
						setScale(0).
						setPortExpression(functionKey).
						build());
			}
			else
			{
				exprGroup.addPort(new PortImpl.Builder(exprGroup, "FUNCTION_KEY_DI_@@@").
						setIsInput(false).
						setIsOutput(true).
						setType(Platform.integerDT).
						setPrecision(10).
						setScale(0).
						setPortExpression("-1").
						build());
			}

			if(functionMappingMetadata.getAggList().size() > 0)
			{
				String functionKey = functionMappingMetadata.getAggList().get(0).getFunctionKey();
				columnKey = functionMappingMetadata.getAggList().get(0).getFieldkey();
				exprGroup.addPort(new PortImpl.Builder(exprGroup, "FUNCTION_KEY_AGG_@@@").
						setIsInput(false).
						setIsOutput(true).
						setType(Platform.integerDT).
						setPrecision(10).
						setScale(0).
						setPortExpression(functionKey).
						build());
			}
			else
			{
				exprGroup.addPort(new PortImpl.Builder(exprGroup, "FUNCTION_KEY_AGG_@@@").
						setIsInput(false).
						setIsOutput(true).
						setType(Platform.integerDT).
						setPrecision(10).
						setScale(0).
						setPortExpression("-1").
						build());
			}

			exprGroup.addPort(new PortImpl.Builder(exprGroup, "ColumnKey@@@").
					setIsInput(false).
					setIsOutput(true).
					setType(Platform.integerDT).
					setPrecision(10).
					setScale(0).
					setPortExpression(columnKey).
					build());

			//Link source key
			mapping.createAndLink(dimupdateOutputGroup, exprGroup, SequenceGenerator.createSourceIndex(recordIndex), "SourceKey@@@");

			// Set Row Type
			exprGroup.addPort(new PortImpl.Builder(exprGroup, "ROW_IDENTIFIER_@@@").
					setIsInput(false).
					setIsOutput(true).
					setType(Platform.integerDT).
					setPrecision(10).setScale(0).
					setPortExpression("1").
					build());
			
			// With a top-N limit, a variable port whose expression is itself plus 1 is added, and
			// RowNumber@@@ outputs it; the pair exists only when the query above was also ordered.
			if(loadTopNFrequencies != -1 && loadTopNFrequencies > 0)
			{
				// Set Row Identifier
				exprGroup.addPort(new PortImpl.Builder(exprGroup, "ROWNUM_VAR_@@@").setIsInput(false).setIsOutput(false).setIsVariable(true).
						setType(Platform.integerDT).
						setPrecision(15).setScale(0).
						setPortExpression("ROWNUM_VAR_@@@" + " + 1").
						build());
				// Order by Row Identifier
				exprGroup.addPort(new PortImpl.Builder(exprGroup, "RowNumber@@@").setIsInput(false).setIsOutput(true).
						setType(Platform.integerDT).
						setPrecision(10).setScale(0).
						setPortExpression("ROWNUM_VAR_@@@").build());
			}

			// Marks the expression as a partition point; the non-SQL expression, value-frequency
			// and pivoter transformations set the same property.
			exprTx.getPropertyMap().put("PARTITION_POINT_ENABLED@@@", "true");
			mapping.addTransformation(exprTx);
			return exprTx;
		}

	}
	
	/**
	 * Counts values inside the mapping: rows come from a generated source and pass a dimension
	 * update and an expression that adds per-column keys and names, going through a rule mapplet
	 * when dependent columns exist. They are then counted either by a value-frequency custom
	 * transformation or by a pivoter, sorter and aggregator.
	 */
	private static class ValueFrequencyNonSqlGenerator extends ValueFrequencyGenerator {

		/**
		 * runDetail is not stored.
		 */
		public ValueFrequencyNonSqlGenerator(Mapping mapping, FunctionGroup functionGroup, ProfilingRunDetail runDetail) {
			super(mapping, functionGroup);
		}
		
		@Override
		public List<Transformation> generateValueFrequency() {

			List<Transformation> valFreqTxs = new ArrayList<Transformation>();

			//Step 1: Create Source (data can come from flat file or hive table)
			Transformation srcTx = createSource();
			//Populate value freq metadata, this metadata is used by function handler classes
			populateFunctionMappingMetadata();
			
			//For each source group, build a value frequency transformation
			exprTxList = new ArrayList<Transformation>(srcTx.getGroups().size());
			// One chain is built per source group; each pass appends to exprTxList and to the
			// returned list, and all passes add to the same mapping.
			for( int grpIndex = 0; grpIndex < srcTx.getGroups().size(); grpIndex++)
			{
				//Step 4: If there is rule expression, then create mapplet for it. Else pass on to Step 5.
				//Note that rule transformation takes input from valfreq.
				//rule transformation requires mapplet for the rule expression.
				com.valmeto.metadata.common.mapping.Mapping ruleMapplet = null;
				// Dependent columns mean a validation rule; the record's source spec is converted
				// into a mapplet again for each source group.
				if(functionGroup.getDependentColumns().size() > 0){
					ruleMapplet = createRuleMapplet();
				}

				//For each group in source transformation, create one dimension update transformation
				Transformation dimupdateTx = null;
				// For each built transformation with an input and an output group, index 1 is the
				// output group, since input groups are created first; single-group expressions use
				// index 0.
				dimupdateTx = createDimupdate(srcTx.getGroups().get(grpIndex));

				// if rule expression exists(funcgrp is validation) 
				if(functionGroup.getDependentColumns().size() > 0)
				{
					// Rule path: the dimension update feeds a value-frequency step, whose output
					// feeds both the rule mapplet and the expression, and the mapplet's outputs
					// are linked into the expression by port name. createRuleTransformation may
					// drop the main column from profileableFields before createExpression runs.
					Transformation valFreqTx = createValueFreqTxForRule(dimupdateTx.getGroups().get(1));
					Transformation ruleTx = createRuleTransformation(valFreqTx.getGroups().get(1), ruleMapplet);
					exprTx = createExpression(valFreqTx.getGroups().get(1));
					exprTxList.add(exprTx);
					linkRuleMappletWithExpression(ruleTx.getGroups().get(1), exprTx.getGroups().get(0));
				}
				else{
					exprTx = createExpression(dimupdateTx.getGroups().get(1));
					exprTxList.add(exprTx);
				}

				//If no function is profileable or verbose - return
				//Normally this situation won't come but check has been added as a safety check
				if (functionMappingMetadata.getAggList().size() == 0 &&
						functionMappingMetadata.getDomainInferList().size() == 0 &&
						functionMappingMetadata.getValueFreqList().size() == 0) {
						// Reached only after the first pass has added its transformations, so they
						// stay in the mapping while null is returned.
						return null;
				}
				
				//Use either the value frequency transformation or pivoter, sorter and aggregator
				if ("true".equals(PropertiesReader.getInstance().getProperty("use_value_frequency_transformation","true"))) {
					//create value frequency
					Transformation vfTx = createValueFreqTx(exprTx.getGroups().get(0));
					// Default path: one value-frequency custom transformation fed by the
					// expression. The property must equal "true" exactly; any other value, TRUE
					// included, selects the pivoter, sorter and aggregator chain below.
					valFreqTxs.add(vfTx);
				}
				else {
					// Alternate path: the pivoter takes the per-column ports and exposes one
					// column name and value pair, which the sorter orders and the aggregator
					// counts per value.
					Transformation pivoterTx = createPivoter(exprTx);
					Transformation sorterTx = createSorter(pivoterTx);
					Transformation aggTx = createAggregate1(sorterTx);
					valFreqTxs.add(aggTx);
				}
			}
			// The weight is the number of main columns, not counting dependent ones.
			mapping.setWeight(functionGroup.getColumns().size());
			return valFreqTxs;
		}


		/**
		 * 
		 * @return source transformation
		 */
		private Transformation createSource() {
			// Source creation goes to the shared source creator with the record, field map and
			// mapping; the groups it returns drive the loop in generateValueFrequency.
			return SourceCreatorSingleton.getInstance().
					getSourceCreator().
					createSource(functionGroup, record, fieldElementMap, mapping, true);
		}

		
		
		/**
		 * 
		 * @param outputGroup: output group of the source
		 * @return dimension update transformation
		 */
		private Transformation createDimupdate(Group outputGroup) {
			// Same custom dimension-update module as the SQL path, but with one input/output port
			// pair for each field that the source group exposes under its element name.
			Transformation dimupdateTx = new TransformationImpl(mapping, Transformation.Type.eCustomTransformation, "t_DP_DIMUPDATE");
			dimupdateTx.setProperty("MODULE_NAME@@@", "idpdimupdate");
			dimupdateTx.setProperty("FUNCTION_NAME@@@", "dimupdate");

			Group dimupdateInputGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", dimupdateTx);
			Group dimupdateOutputGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", dimupdateTx);

			Port col;
			// This local flag shadows the field: a source id port is added only when the group is
			// verbose and at least one field is verbose.
			boolean isVerboseEnabled = this.functionGroup.isVerboseEnabled() && this.isVerboseEnabled();

			//Add all input and output ports
			for(ProfileableField field:profileableFields)
			{
				StructuralFeature element = fieldElementMap.get(field);
				// Fields missing from the source group get no value ports but still get function
				// and column key ports.
				if(element != null && ((GroupImpl)outputGroup).getPortMap().get(element.getName()) != null)
				{
					col = new PortImpl.Builder(dimupdateInputGroup, element.getName()). //Same column name at the input port
							setIsInput(true).
							setIsOutput(false).
							setType((DataType)element.getType()).
							setPrecision(element.getPrecision()).
							setScale(element.getScale()).
							build();
					dimupdateInputGroup.addPort(col);
					
					dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, element.getName()). //Same column name at the Output port
							setIsInput(false).
							setIsOutput(true).
							setType((DataType)element.getType()).
							setPrecision(element.getPrecision()).
							setScale(element.getScale()).
							build());
					
					//link source
					mapping.linkColumn(((GroupImpl)outputGroup).getPortMap().get(element.getName()), col);
				}

				if(field.isProfileable())
				{
					List<FieldRecordFunctionContext> funCtxts = columnFunCntxtMap.get(fieldElementMap.get(field).getName());
					for(int i = 0; i < funCtxts.size(); i++){
						if (funCtxts.get(i).getFunctionDefinition() != null) {
							dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, funCtxts.get(i).getFunctionKey()). // Same column name at the input port
									setIsInput(false).
									setIsOutput(true).
									setType(Platform.integerDT).
									setPrecision(10).
									setScale(0).
									build());
						}
					}
				}

				// Verbose-only fields get a column key port as well, matching the verbose map
				// built in populateFunctionMappingMetadata.
				if(field.isProfileable() || field.isVerbose())
				{
					//Add column key
					int columnIndex = functionGroup.getRuleSetBuilder().getColumnIndex(field);
					dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, SequenceGenerator.createColKeyPort(recordIndex, columnIndex)). //Same column name at the input port
							setIsInput(false).
							setIsOutput(true).
							setType(Platform.integerDT).
							setPrecision(10).
							setScale(0).
							build());
				}

				//Get max string length for value port
				int requiredPrecision = MappingGenUtil.getStringLengthForData(element);
				// The precision maxima grow here; createValueFreqTx and createPivoter read them
				// afterwards.
				if (element != null &&
						maxColumnValuePrec < requiredPrecision)
					maxColumnValuePrec = requiredPrecision;
				if (maxColumnNamePrec < field.getName().length())
					maxColumnNamePrec = field.getName().length();
			}

			if(isVerboseEnabled)
			{
				// create sequence id
				dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, SequenceGenerator.createSourceIdPort(recordIndex)). //Same column name at the input port
						setIsInput(false).
						setIsOutput(true).
						setType(Platform.integerDT).
						setPrecision(10).
						setScale(0).
						build());
			}
			
			//Profiling version id
			dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "PROFILE_VERSION_KEY_@@@").
					setIsInput(false).
					setIsOutput(true).
					setType(Platform.integerDT).
					setPrecision(10).
					setScale(0).build());

			//Profiling run id
			dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "PROFILE_RUN_KEY_@@@").
					setIsInput(false).
					setIsOutput(true).
					setType(Platform.integerDT).
					setPrecision(10).
					setScale(0).build());

			//Source id
			dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, SequenceGenerator.createSourceIndex(recordIndex)).
					setIsInput(false).
					setIsOutput(true).
					setType(Platform.integerDT).
					setPrecision(10).
					setScale(0).build());

			mapping.addTransformation(dimupdateTx);

			//Set target type for metadata collection
			ConnectInfo tgtConnectInfo = functionMappingMetadata.getTargetConnectInfo();

			//Add Dimension update properties
			MappingGenUtil.addDimensionUpdateProperties(dimupdateTx, tgtConnectInfo, functionGroup);
			
			return dimupdateTx;
		}
		
		/**
		 * Link rule mapplet ports to next transformation's port 
		 */
		private void linkRuleMappletWithExpression(Group ruleOuputGrp, Group exprGrp)
		{
			// Links every rule mapplet output port to the expression group under the same name.
			for (Port port : ruleOuputGrp.getAllPorts())
				mapping.createAndLink(ruleOuputGrp, exprGrp, port.getName(), port.getName());
		}

		/**
		 * 
		 * @param outputGroup: output group of dimension update
		 * @return expression transformation
		 */
		private Transformation createExpression(Group outputGroup) {

			// Links every port of the incoming output group, then adds per-column string value and
			// name ports suffixed with the column index, the -1 placeholder port and the row
			// identifier.
			Transformation exprTx = new TransformationImpl(mapping, Transformation.Type.eExpression, "t_DP_EXPRESSION");
			Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, exprTx);
			assert outputGroup.getGroupType() == Group.GroupType.eOutputGroup; 
			mapping.link(outputGroup, exprGroup);

			// Port names are captured before new ports are added, so the lookups below see only
			// ports that came through the link.
			List<String> exprPortNames = new ArrayList<String>(exprGroup.getAllPorts().size());
			for(Port port: exprGroup.getAllPorts())
				exprPortNames.add(port.getName());
			
			// Value ports are added only when the group is verbose and the field's element port
			// came through; name ports are added for every field. Example: a field at column index
			// 3 gives ColumnValue@@@_3 and ColumnName@@@_3.
			for(ProfileableField field:profileableFields)
			{
				//Use type to decide whether there is conversion
				if (exprPortNames.contains(fieldElementMap.get(field).getName()) &&
						this.functionGroup.isVerboseEnabled()) {
				
					StructuralFeature element = fieldElementMap.get(field);
					String fieldExpr = "TO_CHAR(" + element.getName() +")";
					if (MappingGenUtil.needsConversion(element)) {
						exprGroup.addPort(new PortImpl.Builder(exprGroup, "ColumnValue@@@_"+functionGroup.getRuleSetBuilder().getColumnIndex(field)).
								setIsInput(false).
								setIsOutput(true).
								setType(Platform.stringDT).
								setPrecision(MappingGenUtil.getStringLengthForData(element)).
								setScale(0).
								setPortExpression(fieldExpr).
								build());
					}
					else {
						exprGroup.addPort(new PortImpl.Builder(exprGroup, "ColumnValue@@@_"+functionGroup.getRuleSetBuilder().getColumnIndex(field)).
								setIsInput(false).
								setIsOutput(true).
								setType(Platform.stringDT).
								setPrecision(element.getPrecision()).
								setScale(0).
								setPortExpression(fieldExpr).
								build());
						//check for Empty String for Oracle char/varchar2 datatypes
						PlatformDataType platformDataType = PlatformDataType.getByName(element.getType().getName());
						// For string fields when dbType is "Oracle", an extra port replaces a
						// zero-length value with a fixed literal and passes other values
						// unchanged; its name is ON_CONDITION_EMPTY_STRING_@@@ followed directly
						// by the column index, with no underscore.
						if("Oracle".equals(dbType) && platformDataType.equals(PlatformDataType.stringDT))
						{
							StringBuilder EmptyStringExpr = new StringBuilder();
							String FieldName = fieldElementMap.get(field).getName();
							EmptyStringExpr.append("IIF(LENGTH(").append(FieldName)
									.append(")").append(" = 0,").append("'*#^@!$$&*%`ORA_EMPTY~`*$%#~'").append(",").append(FieldName).append(")");
							exprGroup.addPort(new PortImpl.Builder(exprGroup, "ON_CONDITION_EMPTY_STRING_@@@"+functionGroup.getRuleSetBuilder().getColumnIndex(field)).
									setIsInput(false).
									setIsOutput(true).
									setType(Platform.stringDT).
									setPrecision(element.getPrecision()).
									setScale(0).
									setPortExpression(EmptyStringExpr.toString()).
									build());
						}
					}
				}
				
				// The name width here is a fixed 255, while the SQL path uses maxColumnNamePrec.
				exprGroup.addPort(new PortImpl.Builder(exprGroup, "ColumnName@@@_"+
						functionGroup.getRuleSetBuilder().getColumnIndex(field)). //Same column name at the input port
						setIsInput(false).
						setIsOutput(true).
						setType(Platform.stringDT).
						setPrecision(255).
						setScale(0).
						setPortExpression("'"+MappingGenUtil.escapeSingleQuote(fieldElementMap.get(field).getName())+"'").
						build());
			}
			
			// Constant -1 port that createValueFreqTx and createPivoter link into the function key
			// inputs for slots a column does not use.
			exprGroup.addPort(new PortImpl.Builder(exprGroup, "CFN_NON_EXISTENT").
					setIsInput(false).
					setIsOutput(true).
					setType(Platform.integerDT).
					setPrecision(10).
					setScale(0).
					setPortExpression("-1").
					build());
			
			// Set Row Type
			exprGroup.addPort(new PortImpl.Builder(exprGroup, "ROW_IDENTIFIER_@@@").
					setIsInput(false).
					setIsOutput(true).
					setType(Platform.integerDT).
					setPrecision(10).setScale(0).
					setPortExpression("1").
					build());
			exprTx.getPropertyMap().put("PARTITION_POINT_ENABLED@@@", "true");
			mapping.addTransformation(exprTx);
			// Kept on the generator so getExprTx returns the last expression built.
			this.exprTx = exprTx;
			return exprTx;
		}

		/**
		 * Convert the record's source spec into a mapplet
		 * @return source mapplet
		 */
		private com.valmeto.metadata.common.mapping.Mapping createRuleMapplet(){

			// Converts the record's source spec into a mapplet whose outputs are the names of the
			// column and dependent fields, and which replaces the spec's source.
			com.valmeto.metadata.common.mapping.Mapping sourceMapplet = null;
			//convert the source spec to a mapplet
			SourceSpecUtils specUtils = new SourceSpecUtilsImpl();
			Converter sourceSpecConverter = new ConverterImpl(specUtils);

			//Desired outputs are column and related columns
			Set<String> desiredRuleOutputs = new LinkedHashSet<String>();
			// The LinkedHashSet keeps field order and drops repeated names.
			for(ProfileableField field : profileableFields)
				desiredRuleOutputs.add(field.getName());

			// Both checked conversion failures are rethrown unchecked, which ends mapping
			// generation.
			try {
				//Convert the source spec to mapplet
				sourceMapplet = sourceSpecConverter.convertSpec(record.getSourceSpec())
						.mappletName("MappletName")
						.requiredOutputs(desiredRuleOutputs)
						.replaceSource()
						.convert();
			} catch (com.valmeto.core.exception.IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (SourceSpecConverterException e) {
				throw new RuntimeException(e);
			}

			return sourceMapplet;
		}

		/**
		 * 
		 * @param valueFreqOutputGrp : output group of the value frequency transformation
		 * @param ruleMapplet        : rule mapplet
		 * @return Rule Transformation
		 */
		private Transformation createRuleTransformation(Group valueFreqOutputGrp, com.valmeto.metadata.common.mapping.Mapping ruleMapplet)
		{
			// Mapplet transformation that carries the rule mapplet as a property; its group names
			// are read from the mapplet's own input and output transformations.
			Transformation ruleTx = new TransformationImpl(mapping, Transformation.Type.eMapplet, "t_DP_MAPPLET_SRC");
			ruleTx.setProperty("MAPPLET", ruleMapplet);
			String ruleInputGroupName = MappingGenUtil.getMappletInputTxGroupName(ruleMapplet);
			String ruleOutputGroupName = MappingGenUtil.getMappletOutTxGroupName(ruleMapplet);
			Group ruleInputGroup = new GroupImpl(Group.GroupType.eInputGroup, ruleInputGroupName, ruleTx);
			Group ruleOutputGroup = new GroupImpl(Group.GroupType.eOutputGroup, ruleOutputGroupName, ruleTx);
			
			//Add input and output port
			for(ProfileableField field:profileableFields)
			{
				// Virtual fields get only an output port on the rule; other fields are linked from
				// the value-frequency output into the rule input under the same name.
				StructuralFeature element = fieldElementMap.get(field);
				//Link source to rule
				if(field.isVirtual())
					ruleOutputGroup.addPort(new PortImpl.Builder(ruleOutputGroup, element.getName()). //Same column name at the input port
							setIsInput(false).
							setIsOutput(true).
							setType((DataType)element.getType()).
							setPrecision(element.getPrecision()).
							setScale(element.getScale()).
							build());
				else
					mapping.createAndLink(valueFreqOutputGrp, ruleInputGroup, element.getName(), element.getName());
			}
			
			mapping.addTransformation(ruleTx);
			// After wiring, a main column that is neither profiled nor verbose is removed from
			// profileableFields, so createExpression and later passes of the group loop skip it.
			assert functionGroup.getColumns().size() == 1;
			if(functionGroup.getColumns().get(0).isProfileable() == false && functionGroup.getColumns().get(0).isVerbose() == false)
				profileableFields.removeAll(functionGroup.getColumns());

			return ruleTx;
		}

		/**
		 * 
		 * @param dimupdateOutputGroup: output group of dimension update
		 * @return value frequency transformation
		 */
		private Transformation createValueFreqTxForRule(Group dimupdateOutputGroup) {
			// Value-frequency custom transformation placed before the rule: it takes the run keys,
			// the source key and the function and column keys with an _in0 suffix and the main
			// column's value with an _in1_value suffix, and outputs the same names without
			// suffixes plus VALUE_FREQ_@@@.
			Transformation valFreqTx = new TransformationImpl(mapping, Transformation.Type.eCustomTransformation, "t_DP_VAL_FREQ_RULE");
			valFreqTx.setProperty("MODULE_NAME@@@", "pmdpvalfreq");
			valFreqTx.setProperty("FUNCTION_NAME@@@", "dpvalfreq");
			// Sort memory comes from configuration here, unlike the fixed 64 in createValueFreqTx;
			// the maximum number of pairs is passed through as text.
			valFreqTx.setProperty("NSORT_MEM_SIZE", PropertiesReader.getInstance().getProperty("ValueFrequencyMemSize"));
			valFreqTx.setProperty("TEMP_DISKS", "$PMTempDir");
			valFreqTx.setProperty("MAX_VAL_FREQ_TO_LOAD",
					PropertiesReader.getInstance().getProperty("MaxValueFrequencyPairs", 
							"-1"));
			
			Group valFreqInGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", valFreqTx);
			Group valFreqOutGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", valFreqTx);
		
			mapping.createAndLink(dimupdateOutputGroup, valFreqInGroup, "PROFILE_VERSION_KEY_@@@"
					, "PROFILE_VERSION_KEY_@@@"+"_in0");
			
			mapping.createAndLink(dimupdateOutputGroup, valFreqInGroup, "PROFILE_RUN_KEY_@@@"
					, "PROFILE_RUN_KEY_@@@"+"_in0");
			
			mapping.createAndLink(dimupdateOutputGroup, valFreqInGroup, SequenceGenerator.createSourceIndex(recordIndex)
					, SequenceGenerator.createSourceIndex(recordIndex)+"_in0");
			
			// Output ports repeat the input names without the _in0 suffix.
			valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, "PROFILE_VERSION_KEY_@@@").
					setIsInput(false).
					setIsOutput(true).
					setType(Platform.integerDT).
					setPrecision(10).
					setScale(0).build());
			
			valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, "PROFILE_RUN_KEY_@@@").
					setIsInput(false).
					setIsOutput(true).
					setType(Platform.integerDT).
					setPrecision(10).
					setScale(0).build());
			
			valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, SequenceGenerator.createSourceIndex(recordIndex)).
					setIsInput(false).
					setIsOutput(true).
					setType(Platform.integerDT).
					setPrecision(10).
					setScale(0).build());
			
			//Add input and output port
			for(ProfileableField field:profileableFields)
			{
				StructuralFeature element = fieldElementMap.get(field);
				if(field.isProfileable()){
				//Add input ports
					List<FieldRecordFunctionContext> funCtxts = columnFunCntxtMap.get(field.getName());
					for(int i = 0; i < funCtxts.size(); i++){
						if (funCtxts.get(i).getFunctionDefinition() != null) {
							mapping.createAndLink(dimupdateOutputGroup, valFreqInGroup, funCtxts.get(i).getFunctionKey(), funCtxts.get(i).getFunctionKey()+"_in0");
							//Add vaue freq output port
							valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, funCtxts.get(i).getFunctionKey()).
									setIsInput(false).
									setIsOutput(true).setType(Platform.integerDT).
									setPrecision(10).
									setScale(0).build());
						}
					}
				}
				
				if(field.isProfileable() || field.isVerbose())
				{
					int columnIndex = functionGroup.getRuleSetBuilder().getColumnIndex(field);
					String columnKey = SequenceGenerator.createColKeyPort(recordIndex, columnIndex);
					mapping.createAndLink(dimupdateOutputGroup, valFreqInGroup, columnKey, columnKey+"_in0");
					valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, columnKey).
							setIsInput(false).
							setIsOutput(true).
							setType(Platform.integerDT).
							setPrecision(10).setScale(0).build());
				}
				
				// The precision maxima grow here as well, from element precision rather than
				// string length.
				if (element != null &&
						maxColumnValuePrec < element.getPrecision())
					maxColumnValuePrec = fieldElementMap.get(field).getPrecision();
				if (maxColumnNamePrec < field.getName().length())
					maxColumnNamePrec = field.getName().length();
				
			}
			
			//Add column, and create and link with current column
			StructuralFeature element = fieldElementMap.get(functionGroup.getColumns().get(0));
			// Only the main column's value is counted; example: a column CITY is linked to input
			// CITY_in1_value and comes out again as CITY.
			mapping.createAndLink(dimupdateOutputGroup, valFreqInGroup, element.getName(),
					element.getName() +"_in1"+"_value");

			valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, element.getName()). //Same column name at the input port
					setIsInput(false).
					setIsOutput(true).
					setType((DataType)element.getType()).
					setPrecision(element.getPrecision()).
					setScale(element.getScale()).
					build());

			valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, "VALUE_FREQ_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
			
			mapping.addTransformation(valFreqTx);
			
			return valFreqTx;
		}

		/**
		 * 
		 * @param exprGroup: group of the expression transformation feeding the value frequency transformation
		 * @return value frequency transformation
		 */
		private Transformation createValueFreqTx(Group exprGroup) {
			// Value-frequency custom transformation after the expression; each main column with an
			// expression port gets its own numbered set of inputs, and every output group carries
			// the same key, name, value and frequency ports.
			Transformation valFreqTx = new TransformationImpl(mapping, Transformation.Type.eCustomTransformation, "t_DP_VAL_FREQ");
			valFreqTx.setProperty("MODULE_NAME@@@", "pmdpvalfreq");
			valFreqTx.setProperty("FUNCTION_NAME@@@", "dpvalfreq");
			valFreqTx.setProperty("NSORT_MEM_SIZE", "64");
			valFreqTx.setProperty("TEMP_DISKS", "$PMTempDir");
			valFreqTx.setProperty("MAX_VAL_FREQ_TO_LOAD",
					PropertiesReader.getInstance().getProperty("MaxValueFrequencyPairs", 
							"-1"));
			// Low-volume flag passed as "1" or "0" from the group.
			valFreqTx.setProperty("LOW_VOLUME_FLAG@@@", functionGroup.getIsLowVolumeFlag()? "1":"0");

            // Add output group
			new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", valFreqTx);
			
			//Extra output group for top N
			int loadTopNFrequencies =
					Integer.parseInt(PropertiesReader.getInstance().getProperty("MaxValueFrequencyPairs", 
							"-1"));
			// A second output group is added only with a top-N limit; output groups are created
			// before the input group, so group 0 is always OutputGroup1.
			if (loadTopNFrequencies > 0)
			{
				new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup2", valFreqTx);
			}
			
			Group valFreqInGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", valFreqTx);

			//Link module global information to value frequency transformation
			mapping.createAndLink(exprGroup, valFreqInGroup, "PROFILE_VERSION_KEY_@@@"
					, "PROFILE_VERSION_KEY_@@@"+"_in0");
			mapping.createAndLink(exprGroup, valFreqInGroup, "PROFILE_RUN_KEY_@@@"
					, "PROFILE_RUN_KEY_@@@"+"_in0");
			// On the input side the source key port is renamed SourceKey@@@_in0, and
			// ROW_IDENTIFIER_@@@ is linked so it can be output again.
			mapping.createAndLink(exprGroup, valFreqInGroup, SequenceGenerator.createSourceIndex(recordIndex), "SourceKey@@@"+"_in0");
			// Row Identifier is a port because we want it as output port in value frequency
			mapping.createAndLink(exprGroup, valFreqInGroup, "ROW_IDENTIFIER_@@@", "ROW_IDENTIFIER_@@@"+"_in0");

			//Create name, value and value frequency ports
			List<String> exprPortNames = new ArrayList<String>(exprGroup.getAllPorts().size());
			for(Port port: exprGroup.getAllPorts())
				exprPortNames.add(port.getName());

			// Walks columns in the order populateFunctionMappingMetadata added them; groupIndex
			// counts only columns found among the expression ports, starting at 1.
			Iterator<String> itr = columnFunCntxtMap.keySet().iterator();
			String columnName = null;
			int groupIndex =1;
			while(itr.hasNext())
			{
				columnName = itr.next();
				//verbose information
				if (exprPortNames.contains(columnName))
				{
					//Add column key to input ports
					List<FieldRecordFunctionContext> funCtxts = columnFunCntxtMap.get(columnName);
					assert funCtxts != null;
					String fieldKey = null;
					ProfileableField field = null;
					// For each function type used anywhere in the group, every column gets a
					// constant input: its own function key port, or CFN_NON_EXISTENT when it lacks
					// that function. Example: column A with distinct only and column B with
					// distinct and aggregate give A FUNCTION_KEY_AGG_@@@_in1_const from
					// CFN_NON_EXISTENT, while B fills both _in2_const inputs from its own keys.
					for (int i = 0; i < MAX_COLUMN_FUNCTIONS; i++) {
						switch(i)
						{
						case 0:
							if(functionMappingMetadata.getValueFreqList().size() > 0){
								if (funCtxts.get(i).getFunctionDefinition() != null) {
									mapping.createAndLink(exprGroup, valFreqInGroup, funCtxts.get(i).getFunctionKey(), "FUNCTION_KEY_VF_@@@"+"_in"+groupIndex+"_const");
									fieldKey = funCtxts.get(i).getFieldkey();
									field = ((FieldFunction)funCtxts.get(i).getFunctionDefinition()).getProfileField();
								}
								else {
									mapping.createAndLink(exprGroup, valFreqInGroup, "CFN_NON_EXISTENT", "FUNCTION_KEY_VF_@@@"+"_in"+groupIndex+"_const");
								}
							}
							break;
						case 1:
							if(functionMappingMetadata.getDomainInferList().size() > 0){
								if (funCtxts.get(i).getFunctionDefinition() != null) {
									mapping.createAndLink(exprGroup, valFreqInGroup, funCtxts.get(i).getFunctionKey(), "FUNCTION_KEY_DI_@@@"+"_in"+groupIndex+"_const");
									fieldKey = funCtxts.get(i).getFieldkey();
									field = ((FieldFunction)funCtxts.get(i).getFunctionDefinition()).getProfileField();
								}
								else {
									mapping.createAndLink(exprGroup, valFreqInGroup, "CFN_NON_EXISTENT", "FUNCTION_KEY_DI_@@@"+"_in"+groupIndex+"_const");
								}
							}
							break;
						case 2:
							if(functionMappingMetadata.getAggList().size() > 0){
								if (funCtxts.get(i).getFunctionDefinition() != null) {
									mapping.createAndLink(exprGroup, valFreqInGroup, funCtxts.get(i).getFunctionKey(), "FUNCTION_KEY_AGG_@@@"+"_in"+groupIndex+"_const");
									fieldKey = funCtxts.get(i).getFieldkey();
									field = ((FieldFunction)funCtxts.get(i).getFunctionDefinition()).getProfileField();
								}
								else {
									mapping.createAndLink(exprGroup, valFreqInGroup, "CFN_NON_EXISTENT", "FUNCTION_KEY_AGG_@@@"+"_in"+groupIndex+"_const");
								}
							}
							break;
						default : assert false;
						}

					}
					// fieldKey and field come from the last filled slot, so each linked column
					// needs at least one function.
					assert fieldKey != null;
					assert field != null;
					
					// A frequency input is linked only when the expression already has a
					// VALUE_FREQ_@@@ port, which happens on the rule path, where the earlier
					// value-frequency step outputs one.
					if(((GroupImpl)exprGroup).getPortMap().get("VALUE_FREQ_@@@")!=null)
						mapping.createAndLink(exprGroup, valFreqInGroup, "VALUE_FREQ_@@@", "VALUE_FREQ_@@@"+"_in"+groupIndex+"_freq");
					mapping.createAndLink(exprGroup, valFreqInGroup, fieldKey, "ColumnKey@@@"+"_in"+groupIndex+"_const");
					// The raw element port is linked as the value, and the column name enters
					// through a new constant input port fed from ColumnName@@@_<column index>.
					mapping.createAndLink(exprGroup, valFreqInGroup, fieldElementMap.get(field).getName(), "ColumnValue@@@"+"_1_in"+groupIndex+"_value");
					Port colName = valFreqInGroup.addPort(new PortImpl.Builder(valFreqInGroup, "ColumnName@@@"+"_1_in"+groupIndex+"_const").
							setIsInput(true).
							setIsOutput(false).
							setType(Platform.stringDT).
							setPrecision(255).
							setScale(0).build());
					mapping.linkColumn(((GroupImpl)exprGroup).getPortMap().get("ColumnName@@@"+"_"+functionGroup.getRuleSetBuilder().getColumnIndex(field)), colName);
					groupIndex++;
				}
			}
			// The same output ports are added to OutputGroup1 and, when present, OutputGroup2.
			for(Group valFreqOutGroup : valFreqTx.getGroups())
			{
				if(valFreqOutGroup.getGroupType() == Group.GroupType.eInputGroup)
					continue;
				valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, "PROFILE_VERSION_KEY_@@@").
						setIsInput(false).
						setIsOutput(true).
						setType(Platform.integerDT).
						setPrecision(10).
						setScale(0).build());
				valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, "PROFILE_RUN_KEY_@@@").
						setIsInput(false).
						setIsOutput(true).
						setType(Platform.integerDT).
						setPrecision(10).
						setScale(0).build());

				// Function key outputs exist only for function types that some column of the group
				// uses, matching the inputs linked above.
				if(functionMappingMetadata.getValueFreqList().size() > 0)
					valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, "FUNCTION_KEY_VF_@@@").
							setIsInput(false).
							setIsOutput(true).
							setType(Platform.integerDT).
							setPrecision(10).
							setScale(0).build());

				if(functionMappingMetadata.getDomainInferList().size() > 0)
					valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, "FUNCTION_KEY_DI_@@@").
							setIsInput(false).
							setIsOutput(true).
							setType(Platform.integerDT).
							setPrecision(10).
							setScale(0).build());

				if(functionMappingMetadata.getAggList().size() > 0)
					valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, "FUNCTION_KEY_AGG_@@@").
							setIsInput(false).
							setIsOutput(true).
							setType(Platform.integerDT).
							setPrecision(10).
							setScale(0).build());

				valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, "ColumnKey@@@").
						setIsInput(false).
						setIsOutput(true).
						setType(Platform.integerDT).
						setPrecision(10).
						setScale(0).build());

				// The value output is two characters wider than the largest value precision; for
				// example 50 becomes 52.
				valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, "ColumnValue@@@"+"_1").
						setIsInput(false).
						setIsOutput(true).
						setType(Platform.stringDT).
						setPrecision(maxColumnValuePrec + 2).
						setScale(0).
						build());

				valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, "ColumnName@@@"+"_1"). //Same column name at the input port
						setIsInput(false).
						setIsOutput(true).
						setType(Platform.stringDT).
						setPrecision(255).
						setScale(0).
						build());

				valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, "SourceKey@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
				valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, "ROW_IDENTIFIER_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());

				valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, "VALUE_FREQ_@@@").
						setIsInput(false).
						setIsOutput(true).setType(Platform.integerDT).
						setPrecision(10).
						setScale(0).build());
			}
			valFreqTx.getPropertyMap().put("PARTITION_POINT_ENABLED@@@", 
					"true");
			mapping.addTransformation(valFreqTx);
			return valFreqTx;
		}

		private Transformation createPivoter(
				Transformation exprTx) {
			// Pivoter custom transformation for the alternate path; inputs are numbered per column
			// from 1 with an _in<index> suffix, and the run and source keys take _in1.
			Transformation pivoterTx = new TransformationImpl(mapping, Transformation.Type.eCustomTransformation, "t_DP_PVT");
			pivoterTx.setProperty("MODULE_NAME@@@", "pmdppivoter");
			pivoterTx.setProperty("FUNCTION_NAME@@@", "dppivoter");
			Group pivoteInGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", pivoterTx);
			Group pivoteOutGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", pivoterTx);

			GroupImpl exprGroup = (GroupImpl)exprTx.getGroups().get(0);
			mapping.createAndLink(exprGroup, pivoteInGroup, "PROFILE_VERSION_KEY_@@@"
					, "PROFILE_VERSION_KEY_@@@"+"_in1");
			mapping.createAndLink(exprGroup, pivoteInGroup, "PROFILE_RUN_KEY_@@@"
					, "PROFILE_RUN_KEY_@@@"+"_in1");
			mapping.createAndLink(exprGroup, pivoteInGroup, SequenceGenerator.createSourceIndex(recordIndex), "SourceKey@@@"+"_in1");

			// Same slot walk as in createValueFreqTx, but every column in the map is used, with no
			// check against the expression ports.
			Iterator<String> itr = columnFunCntxtMap.keySet().iterator();
			int index = 1;
			while(itr.hasNext())
			{
				String columnName = itr.next();
				String fieldKey = null;
				List<FieldRecordFunctionContext> funCtxs = columnFunCntxtMap.get(columnName);
				ProfileableField field = null;
				//Set column functions and their order
				for(int i = 0; i < MAX_COLUMN_FUNCTIONS; i++)
				{
					switch(i)
					{
					case 0:
						if(functionMappingMetadata.getValueFreqList().size() > 0){
							if (funCtxs.get(i).getFunctionDefinition() != null){
								mapping.createAndLink(exprGroup, pivoteInGroup, funCtxs.get(i).getFunctionKey(), "FUNCTION_KEY_VF_@@@" +"_in"+(index));
								fieldKey = funCtxs.get(0).getFieldkey();
								field = ((FieldFunction)funCtxs.get(i).getFunctionDefinition()).getProfileField();
							}
							else {
								mapping.createAndLink(exprGroup, pivoteInGroup, "CFN_NON_EXISTENT", "FUNCTION_KEY_VF_@@@" +"_in"+(index));
							}
						}
						break;
					case 1:
						if(functionMappingMetadata.getDomainInferList().size() > 0){
							if (funCtxs.get(i).getFunctionDefinition() != null){
								mapping.createAndLink(exprGroup, pivoteInGroup, funCtxs.get(i).getFunctionKey(), "FUNCTION_KEY_DI_@@@" +"_in"+(index));
								fieldKey = funCtxs.get(i).getFieldkey();
								field = ((FieldFunction)funCtxs.get(i).getFunctionDefinition()).getProfileField();
							}
							else{
								mapping.createAndLink(exprGroup, pivoteInGroup, "CFN_NON_EXISTENT", "FUNCTION_KEY_DI_@@@" +"_in"+(index));
							}
						}
						break;
					case 2:
						if(functionMappingMetadata.getAggList().size() > 0){
							if (funCtxs.get(i).getFunctionDefinition() != null) {
								mapping.createAndLink(exprGroup, pivoteInGroup, funCtxs.get(i).getFunctionKey(), "FUNCTION_KEY_AGG_@@@" +"_in"+(index));
								fieldKey = funCtxs.get(i).getFieldkey();
								field = ((FieldFunction)funCtxs.get(i).getFunctionDefinition()).getProfileField();
							}
							else {
								mapping.createAndLink(exprGroup, pivoteInGroup, "CFN_NON_EXISTENT", "FUNCTION_KEY_AGG_@@@" +"_in"+(index));
							}
						}
						break;
					default : assert false;
					}
				}
				assert fieldKey != null;
				assert field != null;
				mapping.createAndLink(exprGroup, pivoteInGroup, fieldKey, "ColumnKey@@@"+"_in"+(index));
				// Name and value come from the per-column expression ports, chosen by the column
				// index of the field found in the slots.
				mapping.createAndLink(exprGroup, pivoteInGroup, "ColumnName@@@"+"_"+functionGroup.getRuleSetBuilder().getColumnIndex(field), "ColumnName@@@"+"_1"+"_in"+(index));

				mapping.createAndLink(exprGroup, pivoteInGroup, "ColumnValue@@@"+"_"+functionGroup.getRuleSetBuilder().getColumnIndex(field),
						"ColumnValue@@@"+"_1"+"_in"+(index));
				index++;
			}

			pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, "PROFILE_VERSION_KEY_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
			pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, "PROFILE_RUN_KEY_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
			if(functionMappingMetadata.getValueFreqList().size() > 0)
				pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, "FUNCTION_KEY_VF_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
			if(functionMappingMetadata.getDomainInferList().size() > 0)
				pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, "FUNCTION_KEY_DI_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
			if(functionMappingMetadata.getAggList().size() > 0)
				pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, "FUNCTION_KEY_AGG_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());

			// Output name and value widths are the running maxima, with no extra margin.
			pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, "ColumnName@@@"+"_1").setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(maxColumnNamePrec).setScale(0).build());
			pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, "ColumnValue@@@"+"_1").setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(maxColumnValuePrec).setScale(0).build());
			pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, "ColumnKey@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());

			pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, "SourceKey@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());

			pivoterTx.getPropertyMap().put("PARTITION_POINT_ENABLED@@@", "true");
			mapping.addTransformation(pivoterTx);
			return pivoterTx;
		}

		/**
		 * Sorter fed by the pivoter's output group, index 1: the function keys present, the column
		 * name and the value are marked sorted, while the run keys, column key and source key pass
		 * through.
		 */
		private Transformation createSorter(Transformation pivoterTx) {
			Transformation sorterTx = new TransformationImpl(mapping, Transformation.Type.eSorter, "t_DP_SORTER");
			Group sorterGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, sorterTx);

			GroupImpl pivoterOuputGrp = (GroupImpl) pivoterTx.getGroups().get(1);
			mapping.createAndLink(pivoterOuputGrp, sorterGroup, "PROFILE_VERSION_KEY_@@@", "PROFILE_VERSION_KEY_@@@");
			mapping.createAndLink(pivoterOuputGrp, sorterGroup, "PROFILE_RUN_KEY_@@@", "PROFILE_RUN_KEY_@@@");

			if(functionMappingMetadata.getValueFreqList().size() > 0)
				mapping.createAndLink(pivoterOuputGrp, sorterGroup, "FUNCTION_KEY_VF_@@@", "FUNCTION_KEY_VF_@@@").setIsSorted(true);

			if(functionMappingMetadata.getDomainInferList().size() > 0)
				mapping.createAndLink(pivoterOuputGrp, sorterGroup, "FUNCTION_KEY_DI_@@@", "FUNCTION_KEY_DI_@@@").setIsSorted(true);

			if(functionMappingMetadata.getAggList().size() > 0)
				mapping.createAndLink(pivoterOuputGrp, sorterGroup, "FUNCTION_KEY_AGG_@@@", "FUNCTION_KEY_AGG_@@@").setIsSorted(true);

			//Order by column name and value
			mapping.createAndLink(pivoterOuputGrp, sorterGroup, "ColumnName@@@"+"_1", "ColumnName@@@"+"_1").setIsSorted(true);
			mapping.createAndLink(pivoterOuputGrp, sorterGroup, "ColumnValue@@@"+"_1", "ColumnValue@@@"+"_1").setIsSorted(true);
			mapping.createAndLink(pivoterOuputGrp, sorterGroup, "ColumnKey@@@", "ColumnKey@@@");

			mapping.createAndLink(pivoterOuputGrp, sorterGroup, "SourceKey@@@", "SourceKey@@@");

			mapping.addTransformation(sorterTx);
			return sorterTx;
		}
		
		/**
		 * Aggregator declared as having sorted input, matching the sorter; it groups by the
		 * function keys present, the column name and the value, and writes TO_INTEGER(count(*))
		 * into VALUE_FREQ_@@@. Example: values X, X and Y for one column give the rows (X, 2) and
		 * (Y, 1).
		 */
		private Transformation createAggregate1(Transformation sorterTx) {
			Transformation aggregateTx = new TransformationImpl(mapping, Transformation.Type.eAggregator, "t_DP_AGG");
			aggregateTx.setProperty("SORTED_INPUT@@@", "true");
			Group aggregateGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, aggregateTx);
			GroupImpl sorterOuputGrp = (GroupImpl) sorterTx.getGroups().get(0);
			mapping.createAndLink(sorterOuputGrp, aggregateGroup, "PROFILE_VERSION_KEY_@@@", "PROFILE_VERSION_KEY_@@@");
			mapping.createAndLink(sorterOuputGrp, aggregateGroup, "PROFILE_RUN_KEY_@@@", "PROFILE_RUN_KEY_@@@");

			if(functionMappingMetadata.getValueFreqList().size() > 0)
				mapping.createAndLink(sorterOuputGrp, aggregateGroup, "FUNCTION_KEY_VF_@@@", "FUNCTION_KEY_VF_@@@").setIsGroupBy(true);

			if(functionMappingMetadata.getDomainInferList().size() > 0)
				mapping.createAndLink(sorterOuputGrp, aggregateGroup, "FUNCTION_KEY_DI_@@@", "FUNCTION_KEY_DI_@@@").setIsGroupBy(true);

			if(functionMappingMetadata.getAggList().size() > 0)
				mapping.createAndLink(sorterOuputGrp, aggregateGroup, "FUNCTION_KEY_AGG_@@@", "FUNCTION_KEY_AGG_@@@").setIsGroupBy(true);

			//GroupBy column name and value
			mapping.createAndLink(sorterOuputGrp, aggregateGroup, "ColumnName@@@"+"_1", "ColumnName@@@"+"_1").setIsGroupBy(true);
			mapping.createAndLink(sorterOuputGrp, aggregateGroup, "ColumnValue@@@"+"_1", "ColumnValue@@@"+"_1").setIsGroupBy(true);
			mapping.createAndLink(sorterOuputGrp, aggregateGroup, "ColumnKey@@@", "ColumnKey@@@");

			//source key
			mapping.createAndLink(sorterOuputGrp, aggregateGroup, "SourceKey@@@", "SourceKey@@@");

			//Value frequency as count of rows per group
			aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "VALUE_FREQ_@@@").
					setIsInput(false).
					setIsOutput(true).
					setType(Platform.integerDT).
					setPrecision(10).
					setScale(0).
					setPortExpression("TO_INTEGER"+"("+"count"+"(*)"+")").build());
			// Set Row Identifier
			aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "ROW_IDENTIFIER_@@@").setIsInput(false).setIsOutput(true).
					setType(Platform.integerDT).
					setPrecision(10).setScale(0).
					setPortExpression("1").build());
			mapping.addTransformation(aggregateTx);
			return aggregateTx;

		}
	}

	//Flow for hive profile mapping is different, create its own generator
	private static class ValueFrequencyHiveGenerator extends ValueFrequencyGenerator {

		/**
		 * Run details supply the version, run, record, function and column keys that are written
		 * as literals into the expression.
		 */
		ProfilingRunDetail runDetail;
		public ValueFrequencyHiveGenerator(Mapping mapping, FunctionGroup functionGroup,ProfilingRunDetail runDetail){
			
			super(mapping, functionGroup);
			this.runDetail = runDetail;
		}
		
		@Override
		public List<Transformation> generateValueFrequency() {

			List<Transformation> valFreqTxs = new ArrayList<Transformation>();

			//Step 1: Create Source (data can come from flat file or hive table)
			Transformation srcTx = createSource();
			//Populate value freq metadata, this metadata is used by function handler classes
			populateFunctionMappingMetadata();
			
			//For each source group, build a value frequency transformation
			exprTxList = new ArrayList<Transformation>(srcTx.getGroups().size());
			// For each source group: an expression with keys and per-column ports, a pivoter over
			// all of its ports, then an unsorted aggregator; only the aggregators are returned.
			for( int grpIndex = 0; grpIndex < srcTx.getGroups().size(); grpIndex++)
			{
				//For each group in source transformation, create one dimension update transformation
				Transformation dimupdateTx = createHiveDimupdate(srcTx.getGroups().get(grpIndex));

				//If no function is profileable or verbose - return
				//Normally this situation won't come but check has been added as a safety check
				if (functionMappingMetadata.getAggList().size() == 0 &&
						functionMappingMetadata.getDomainInferList().size() == 0 &&
						functionMappingMetadata.getValueFreqList().size() == 0) {
					// As in the non-SQL generator, the first pass's transformations stay in the
					// mapping when null is returned here.
					return null;
				}
				
				//Step 5: Create Pivoter(one input group, one output group)
				Transformation pivoterTx = createHivePivoter(dimupdateTx.getGroups().get(0));
				
				//Use aggregator transformation
				Transformation aggTx = createAggregate1(pivoterTx);
				valFreqTxs.add(aggTx);
				
				
			}

			//useful for complexity calculation
			mapping.setWeight(functionGroup.getColumns().size());
			return valFreqTxs;
		}

		/**
		 * 
		 * @return source transformation
		 */
		private Transformation createSource() {
			return SourceCreatorSingleton.getInstance().
					getSourceCreator().
					createSource(functionGroup, record, fieldElementMap, mapping, true);
		}
		
		/**
		 * 
		 * @param fromGroup : group of the hive expression transformation
		 * @return pivoter transformation
		 */
		private Transformation createHivePivoter(Group fromGroup) {
			// Pivoter named PivoterCT; every port of the expression group is linked into its
			// input, and its output uses fixed names without the @@@ suffix: run keys, source key,
			// three function keys, column key, TYPE of width 10 and VALUE of width 50.
			Transformation pivoterTx = new TransformationImpl(mapping, Transformation.Type.eCustomTransformation, "PivoterCT");
			pivoterTx.setProperty("MODULE_NAME@@@", "pmdppivoter");
			pivoterTx.setProperty("FUNCTION_NAME@@@", "dppivoter");
			Group pivoterInGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", pivoterTx);
			Group pivoterOutGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", pivoterTx);

			mapping.link(fromGroup, pivoterInGroup);
			
			pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, HivePortConstants.PROFILE_VERSION_KEY).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
			pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "PROFILE_RUN_KEY").setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
			pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "SOURCE_KEY").setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
			pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "FUNCTION_KEY_VF").setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
			pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "FUNCTION_KEY_DI").setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
			pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "FUNCTION_KEY_AGG").setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
			pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "COLUMN_KEY").setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
			pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "TYPE").setIsOutput(true).setType(Platform.stringDT).setPrecision(10).setScale(0).build());
			pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "VALUE").setIsOutput(true).setType(Platform.stringDT).setPrecision(50).setScale(0).build());
			
			mapping.addTransformation(pivoterTx);
			return pivoterTx;
		}
		
		private Transformation createAggregate1(Transformation pivoterTx) {
			Transformation aggregateTx = new TransformationImpl(mapping, Transformation.Type.eAggregator, "t_DP_AGG");
			// Input is declared unsorted because no sorter comes before it; rows are grouped by
			// all nine pivoter outputs, and FREQ counts rows per group.
			aggregateTx.setProperty("SORTED_INPUT@@@", "false");
			Group aggregateGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, aggregateTx);
			GroupImpl pivoterOutputGrp = (GroupImpl) pivoterTx.getGroups().get(1);
			mapping.createAndLink(pivoterOutputGrp, aggregateGroup, HivePortConstants.PROFILE_VERSION_KEY, HivePortConstants.PROFILE_VERSION_KEY).setIsGroupBy(true);
			mapping.createAndLink(pivoterOutputGrp, aggregateGroup, "PROFILE_RUN_KEY", "PROFILE_RUN_KEY").setIsGroupBy(true);
			
			mapping.createAndLink(pivoterOutputGrp, aggregateGroup, "SOURCE_KEY", "SOURCE_KEY").setIsGroupBy(true);
			mapping.createAndLink(pivoterOutputGrp, aggregateGroup, "FUNCTION_KEY_VF", "FUNCTION_KEY_VF").setIsGroupBy(true);
			mapping.createAndLink(pivoterOutputGrp, aggregateGroup, "FUNCTION_KEY_DI", "FUNCTION_KEY_DI").setIsGroupBy(true);
			mapping.createAndLink(pivoterOutputGrp, aggregateGroup, "FUNCTION_KEY_AGG", "FUNCTION_KEY_AGG").setIsGroupBy(true);

			//GroupBy column key, type and value
			mapping.createAndLink(pivoterOutputGrp, aggregateGroup, "COLUMN_KEY", "COLUMN_KEY").setIsGroupBy(true);
			mapping.createAndLink(pivoterOutputGrp, aggregateGroup, "TYPE", "TYPE").setIsGroupBy(true);
			mapping.createAndLink(pivoterOutputGrp, aggregateGroup, "VALUE", "VALUE").setIsGroupBy(true);

			//Frequency as count of rows per group
			aggregateGroup.addPort(new PortImpl.Builder(aggregateGroup, "FREQ").
					setIsInput(false).
					setIsOutput(true).
					setType(Platform.integerDT).
					setPrecision(10).
					setScale(0).
					setPortExpression("count(*)").build());
			
			
			mapping.addTransformation(aggregateTx);
			return aggregateTx;

		}
		
		/**
		 * 
		 * @param outputGroup: output group of the source
		 * @return hive expression transformation
		 */
		private Transformation createHiveDimupdate(Group outputGroup) {

			// Despite the method name, this builds an expression transformation: constant run and
			// source key ports, then for each field a numbered set of function key, column key,
			// type and value ports.
			Transformation exprTx = new TransformationImpl(mapping, Transformation.Type.eExpression, "t_DP_HIVE_EXPRESSION");
			Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, exprTx);
			assert outputGroup.getGroupType() == Group.GroupType.eOutputGroup; 
			
			Port col;
			boolean isVerboseEnabled = this.functionGroup.isVerboseEnabled() && this.isVerboseEnabled();
			
			// functionIden goes up once per function slot of each profiled field and serves both
			// as the fallback key and, negated, as the placeholder; columnIden starts at 2000 and
			// goes up once per profiled field; index goes up for every field.
			int functionIden = 1;
			int columnIden = 2000;
			
			//Start: add version key, run key, record key
			int index = 1;
			// The run keys become literal decimal expressions taken from the run details.
			exprGroup.addPort(new PortImpl.Builder(exprGroup, HivePortConstants.PROFILE_VERSION_KEY).setIsInput(false).setIsOutput(true).setType(Platform.decimalDT).setPrecision(10).setScale(0).setPortExpression(runDetail.getProfileVersionKey()+"").build());
			exprGroup.addPort(new PortImpl.Builder(exprGroup, "PROFILE_RUN_KEY").setIsInput(false).setIsOutput(true).setType(Platform.decimalDT).setPrecision(10).setScale(0).setPortExpression(runDetail.getProfileRunKey()+"").build());
			
			// The source key is looked up by the name of the profile task's first record, falling
			// back to 4000 when the run has no entry for it.
			String recordName = ((ProfileableRecord)functionGroup.getProfileTask().getProfileableRecords().get(0)).getName();
			int recordRunKey;
			if(runDetail.getRecordKeyMap().containsKey(recordName))
				recordRunKey = (Integer)runDetail.getRecordKeyMap().get(recordName);
			else
				recordRunKey = 4000;
			exprGroup.addPort(new PortImpl.Builder(exprGroup, "SOURCE_KEY").setIsInput(false).setIsOutput(true).setType(Platform.decimalDT).setPrecision(10).setScale(0).setPortExpression(recordRunKey+"").build());
			
			//Add input and output port for column
			for(ProfileableField field : profileableFields)
			{
				StructuralFeature element = fieldElementMap.get(field);
				
				if(field.isProfileable())
				{
					functionGroup.getRuleSetBuilder().getColumnIndex(field);
					List<FieldRecordFunctionContext> funCtxts = columnFunCntxtMap.get(fieldElementMap.get(field).getName());
					// Example with an empty function key map: profiled field A with only a
					// distinct function gets FUNCTION_KEY_VF_1 = 1, FUNCTION_KEY_DI_1 = -2 and
					// FUNCTION_KEY_AGG_1 = -3. A next profiled field B with only an aggregate gets
					// -4, -5 and 6 with index 2, since A's distinct keeps that list non-empty.
					for(int i = 0; i < MAX_COLUMN_FUNCTIONS; i++){
						switch(i)
						{
						case 0 : if(functionMappingMetadata.getValueFreqList().size() > 0)
						{
							if (funCtxts.get(i).getFunctionDefinition() != null) {
								FunctionDefinition funcDef1 = funCtxts.get(i).getFunctionDefinition();
								int runFuncKey;
								if(runDetail.getFunctionKeyMap().containsKey(funcDef1.getName()))
									runFuncKey = (Integer)runDetail.getFunctionKeyMap().get(funcDef1.getName());
								else
									runFuncKey = functionIden;
								exprGroup.addPort(new PortImpl.Builder(exprGroup, "FUNCTION_KEY_VF_" + index).setIsInput(false).setIsOutput(true).setType(Platform.decimalDT).setPrecision(10).setScale(0).setPortExpression(runFuncKey+"").build());
							}
							else
							{
								exprGroup.addPort(new PortImpl.Builder(exprGroup, "FUNCTION_KEY_VF_" + index).setIsInput(false).setIsOutput(true).setType(Platform.decimalDT).setPrecision(10).setScale(0).setPortExpression("-" + functionIden).build());
							}
						}
						else
						{
							exprGroup.addPort(new PortImpl.Builder(exprGroup, "FUNCTION_KEY_VF_" + index).setIsInput(false).setIsOutput(true).setType(Platform.decimalDT).setPrecision(10).setScale(0).setPortExpression("-" + functionIden).build());
						}
						break;
						
						case 1 : if(functionMappingMetadata.getDomainInferList().size() > 0)
						{
							if (funCtxts.get(i).getFunctionDefinition() != null) {
								FunctionDefinition funcDef1 = funCtxts.get(i).getFunctionDefinition();
								int runFuncKey;
								if(runDetail.getFunctionKeyMap().containsKey(funcDef1.getName()))
									runFuncKey = (Integer)runDetail.getFunctionKeyMap().get(funcDef1.getName());
								else
									runFuncKey = functionIden;
								exprGroup.addPort(new PortImpl.Builder(exprGroup, "FUNCTION_KEY_DI_" + index).setIsInput(false).setIsOutput(true).setType(Platform.decimalDT).setPrecision(10).setScale(0).setPortExpression(runFuncKey+"").build());
							}
							else
							{
								exprGroup.addPort(new PortImpl.Builder(exprGroup, "FUNCTION_KEY_DI_" + index).setIsInput(false).setIsOutput(true).setType(Platform.decimalDT).setPrecision(10).setScale(0).setPortExpression("-" + functionIden).build());
							}
						}
						else
						{
							exprGroup.addPort(new PortImpl.Builder(exprGroup, "FUNCTION_KEY_DI_" + index).setIsInput(false).setIsOutput(true).setType(Platform.decimalDT).setPrecision(10).setScale(0).setPortExpression("-" + functionIden).build());
						}
						break;
						
						case 2 : if(functionMappingMetadata.getAggList().size() > 0)
						{
							if (funCtxts.get(i).getFunctionDefinition() != null) {
								FunctionDefinition funcDef1 = funCtxts.get(i).getFunctionDefinition();
								int runFuncKey;
								if(runDetail.getFunctionKeyMap().containsKey(funcDef1.getName()))
									runFuncKey = (Integer)runDetail.getFunctionKeyMap().get(funcDef1.getName());
								else
									runFuncKey = functionIden;
								exprGroup.addPort(new PortImpl.Builder(exprGroup, "FUNCTION_KEY_AGG_" + index).setIsInput(false).setIsOutput(true).setType(Platform.decimalDT).setPrecision(10).setScale(0).setPortExpression(runFuncKey+"").build());
							}
							else
							{
								exprGroup.addPort(new PortImpl.Builder(exprGroup, "FUNCTION_KEY_AGG_" + index).setIsInput(false).setIsOutput(true).setType(Platform.decimalDT).setPrecision(10).setScale(0).setPortExpression("-" + functionIden).build());
							}
						}
						else
						{
							exprGroup.addPort(new PortImpl.Builder(exprGroup, "FUNCTION_KEY_AGG_" + index).setIsInput(false).setIsOutput(true).setType(Platform.decimalDT).setPrecision(10).setScale(0).setPortExpression("-" + functionIden).build());
						}
						break;
						}
						functionIden++;
					}
					
					if(field.isProfileable() || field.isVerbose())
					{
							
						// The column key is looked up as <record name>_<field name>; example:
						// record ORDERS and field QTY use ORDERS_QTY, falling back to columnIden,
						// which is 2000 for the first profiled field.
						String colNameKey = field.getProfileableRecord().getName()+"_"+field.getName();
						int columnRunKey;
						if(runDetail.getFieldKeyMap().containsKey(colNameKey))
							columnRunKey = (Integer)runDetail.getFieldKeyMap().get(colNameKey);
						else
							columnRunKey = columnIden;
						exprGroup.addPort(new PortImpl.Builder(exprGroup, "COLUMN_KEY_"+index).setIsInput(false).setIsOutput(true).setType(Platform.decimalDT).setPrecision(10).setScale(0).setPortExpression(columnRunKey+"").build());
						columnIden++;
					}
					
					// TYPE_<index> is 'S' for string, 'N' for decimal, integer, big integer and
					// double, 'D' for date, and stays null for any other type; types are compared
					// by identity with the platform constants.
					String portExpr = null;
					if(element.getType() == Platform.stringDT)
						portExpr = "'S'";
					else if(element.getType() == Platform.decimalDT || element.getType() == Platform.integerDT || element.getType() == Platform.bigIntegerDT || element.getType() == Platform.doubleDT)
						portExpr = "'N'";
					else if(element.getType() == Platform.dateDT)
						portExpr = "'D'";
					
					exprGroup.addPort(new PortImpl.Builder(exprGroup, "TYPE_"+index).setIsOutput(true).setType(Platform.stringDT).setPrecision(element.getPrecision()).setScale(element.getScale()).setPortExpression(portExpr).build());
					
					// Value ports exist only when the source group exposes the element's name;
					// VALUE_<index> is the raw name, or TO_CHAR of it when conversion is needed.
					if(element != null && ((GroupImpl)outputGroup).getPortMap().get(element.getName()) != null)
					{
						// Add Column port on Source Group
						col = new PortImpl.Builder(exprGroup, element.getName()). //Same column name at the input port
								setIsInput(true).
								setIsOutput(false).
								setType((DataType)element.getType()).
								setPrecision(element.getPrecision()).
								setScale(element.getScale()).
								build();
						exprGroup.addPort(col);
					
						//link source
						mapping.linkColumn(((GroupImpl)outputGroup).getPortMap().get(element.getName()), col);
						
						// add value port
						String fieldExpr = element.getName();
						if (MappingGenUtil.needsConversion(element)) {
							fieldExpr = "TO_CHAR(" + element.getName() +")";
							exprGroup.addPort(new PortImpl.Builder(exprGroup, "VALUE_"+index).
									setIsInput(false).
									setIsOutput(true).
									setType(Platform.stringDT).
									setPrecision(MappingGenUtil.getStringLengthForData(element)).
									setScale(0).
									setPortExpression(fieldExpr).
									build());
						}
						else {
							exprGroup.addPort(new PortImpl.Builder(exprGroup, "VALUE_"+index).setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(element.getPrecision()).setScale(0).setPortExpression(fieldExpr).build());
						}
					
					}					
					
				}
				// index advances for every field, so a field that is not profiled leaves a gap in
				// the numbered ports.
				index++;
				
				//Get max string length for value port
				int requiredPrecision = MappingGenUtil.getStringLengthForData(element);
				if (element != null &&
						maxColumnValuePrec < requiredPrecision)
					maxColumnValuePrec = requiredPrecision;
				if (maxColumnNamePrec < field.getName().length())
					maxColumnNamePrec = field.getName().length();
			}

			mapping.addTransformation(exprTx);
			return exprTx;


		}
	}
}
