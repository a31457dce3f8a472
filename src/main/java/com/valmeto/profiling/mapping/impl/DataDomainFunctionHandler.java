/*
 * Builds a profiling mapping that infers or validates data domains for the columns of one function
 * group. generateSemanticFunctionMapping picks one of four generator subclasses by the group's
 * type. Each generator fills a shared FunctionMappingMetadata from the group, covering function
 * keys, column keys, verbose fields and data domains. It then adds transformations to the
 * MappingImpl: a source, a dimupdate custom transformation or a Hive expression, and then
 * expression, filter, union, pivoter or value-frequency stages. The pipe ends it returns are
 * passed, with the metadata, to DataDomainInferenceHander, and the handler then sets the test row
 * limit. Stages find each other's ports by name, so a port renamed in one method must be renamed
 * wherever it is linked.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.adapters.sdoadapter.relational.RelationalDSOAdapter;
import com.valmeto.imf.icore.IMFRuntime;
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
import com.valmeto.metadata.profile.DataDomain;
import com.valmeto.metadata.profile.DataDomainInferenceFunction;
import com.valmeto.metadata.profile.FieldFunction;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.ProfileableDataDomain;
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
import com.valmeto.profiling.common.ProfilingRunDetail;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.grouping.ColumnFunctionGroup;
import com.valmeto.profiling.mapping.grouping.DataDomainFunctionGroup;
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
import com.valmeto.profiling.mapping.utils.SequenceGenerator;
import com.valmeto.profiling.services.util.ReservedWordsReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The nested generators are static classes, so they cannot read the instance fields declared here
 * and keep their own copies of that state instead.
 */
public class DataDomainFunctionHandler
{
    /**
     * Builds the mapping for one data-domain function group. The group is cast to
     * DataDomainFunctionGroup without a check, and the generator constructor casts it to
     * ColumnFunctionGroup and reads its first column. A group that is neither, or that has no
     * columns, fails with an exception. A mapping is returned even when the generator produced no
     * pipes.
     */
    public Mapping generateSemanticFunctionMapping(FunctionGroup functionGroup,String mappingName,ProfilingRunDetail runDetails)
    {
    MappingImpl mapping = new MappingImpl(mappingName);
    // Every generated mapping is marked synchronous, whatever the group type.
    mapping.setSynchronous(true);
    // Stays true when actual data is read. The two metadata types clear it, which sets the test
    // row limit to 1 below and is also passed to handleFunctions.
    boolean dataInference = true;
    SemanticGenerator SemGen = null;
    // The type chooses the source strategy. The SQL type pushes a GROUP BY frequency query to the
    // database. The metadata type works from column names only. The two Hive types build
    // constant-key expressions feeding a union. Every other type falls to the default generic
    // source with dimupdate and value-frequency stages.
    switch (functionGroup.getType())
    {
        case eSemanticSQLFunction:
            SemGen = new SemanticSqlGenerator(mapping, functionGroup);
        	break;
        case eSemanticMetadataFunction:
            SemGen = new SemanticMetaDataGenerator(mapping, functionGroup);
            dataInference = false;
        	break;
        case eSemanticHiveFunction:
            SemGen = new SemanticHiveGenerator(mapping, functionGroup,runDetails, false);
            // Both Hive types mark the mapping as a Hive mapping. The constructor's last argument
            // selects metadata mode, in which each VALUE port carries the column name in place of
            // the column value.
            mapping.setHiveMapping(true);
        	break;
        case eSemanticHiveMetadataFunction:
            SemGen = new SemanticHiveGenerator(mapping, functionGroup,runDetails, true);
            dataInference = false;
            mapping.setHiveMapping(true);
        	break;
        default:
            SemGen = new SemanticNonSqlGenerator(mapping, functionGroup);
        	break;
    }

       if(SemGen != null)
       {
	// generateSourcePipes returns null when the group has no data-domain inference function. In
	// that case nothing is handed on, and the mapping keeps only the transformations the generator
	// had already added.
	List<Transformation> SemSourceTxs = SemGen.generateSourcePipes();
	if (SemSourceTxs != null)
	{
	    for (Transformation tx : SemSourceTxs)
	    {
		// The inference list is filled by populateFunctionMappingMetadata inside
		// generateSourcePipes, so it can only be read after that call. Each pipe end gets its own
		// handler instance, and all of them share the same metadata and field map.
		if (SemGen.getFunctionMappingMetadata().getSemanticDomainInferList().size() > 0)
		    DataDomainInferenceHander.newInstance(
			    tx,
			    SemGen.getFunctionMappingMetadata(),
			    SemGen.getFieldElementMap(),   
			    ((DataDomainFunctionGroup)functionGroup).isValidation(),
			    ((DataDomainFunctionGroup)functionGroup).getMinConfidence(),
			    SemGen.getProfileTaskId(),
			    SemGen.getProfileRecordId(),
			    SemGen.getProfileRecordName(),
			    SemGen.getSourceId(),
			    SemGen.getSourceName(),
			    SemGen.isAutoTask(),
			    functionGroup.isHiveEnabled(),
			    SemGen.getSourceType(),
			    SemGen.getConneciontName()
			    ).handleFunctions(dataInference);
	    }
	}
       }

	// The test row limit is set only outside validation runs; a validation mapping keeps whatever
	// default MappingImpl has.
	if (((DataDomainFunctionGroup) functionGroup).isValidation()== false)
	{
	    //not validation  case
	    if (dataInference)
	    {
		if (((DataDomainFunctionGroup) functionGroup).isAllRows())
		{
		    // -1 stands for reading every row, and it is chosen whenever the group asks for all
		    // rows.
		    mapping.setDtmTestRows(-1);
		}
		else
		{
		    // The group's maximum row count is cast to int. For example, a maximum of 5000 gives a
		    // limit of 5000.
		    mapping.setDtmTestRows((int) ((DataDomainFunctionGroup) functionGroup).getMaxRows());
		}
	    }
	    else
	    {
		// Metadata-only types read a single row, because their pipes emit column names and a
		// constant frequency of 1 rather than values.
		mapping.setDtmTestRows(1);
	    }

	}
	// Set on every path, including validation and the case where no pipes were built.
	mapping.setDQOverrideLicense(true);

	return mapping;
    }
    
    /**
     * Delegates to ProfileCommonUtility. createSource calls the utility directly with the source
     * connection rather than going through this wrapper.
     */
    public static QuoteCharEnum 
    getQuoteCharEnum( 
            final ConnectInfo connectInfo ) 
    {
        return ProfileCommonUtility.getQuoteCharEnum( connectInfo );
    }

    protected boolean isVerboseEnabled;
    protected int recordIndex;
    protected int maxColumnNamePrec;
    protected int maxColumnValuePrec;

    /**
     * Delegates to ProfileCommonUtility. When this returns true, createSource switches quoting on
     * even if no quote character is defined.
     */
    public static boolean 
    isMixedCaseEnabled( 
            final ConnectInfo connectInfo ) 
    {
        return ProfileCommonUtility.isMixedCaseEnabled( connectInfo );
    }
    
    Map<ProfileableField, FieldRecordFunctionContext> columnFunCntxtmap;
    protected ProfileableRecord record;
    protected FunctionMappingMetadata functionMappingMetadata; 
    
    /**
     * Holds the state shared by all generators and the metadata population step. The constructor
     * captures identities and names from the first column's record. Subclasses must call
     * populateFunctionMappingMetadata before building dimupdate, expression or pivot stages,
     * because those stages read profileableFields, recordIndex, columnFunCntxtMap and the data
     * domain map that the call fills. Calling it a second time would append the fields again.
     */
    private static abstract class SemanticGenerator
    {
		protected MappingImpl mapping;
		protected ColumnFunctionGroup functionGroup;
		protected ProfileableRecord record;
		/**
		 * Maps each profileable field to its data-access element. Element names key
		 * columnFunCntxtMap and name the ports linked from the source, so a field with no element
		 * fails on the getName calls.
		 */
		protected Map<ProfileableField, StructuralFeature> fieldElementMap;
		protected FunctionMappingMetadata functionMappingMetadata;    
		/**
		 * Keyed by element name, in insertion order: columns first, then dependent columns. Each
		 * list holds exactly one context. Stage methods walk this map to number the per-column
		 * input ports _in1, _in2 and so on, so the order decides which column lands in which slot.
		 */
		protected Map<String, List<FieldRecordFunctionContext>> columnFunCntxtMap;
		protected boolean isVerboseEnabled;
		/**
		 * Holds the columns followed by the dependent columns. It is empty until
		 * populateFunctionMappingMetadata runs, and every per-field loop in the subclasses
		 * iterates it.
		 */
		protected List<ProfileableField> profileableFields;
		protected List<Transformation> exprTxList;
		protected int recordIndex;
		/**
		 * Both values start at -1 and grow to the largest value width and the longest field name
		 * seen while stages are built. Later stages size their string ports from them, so the
		 * stages that update them must be built first.
		 */
		protected int maxColumnNamePrec;
		protected int maxColumnValuePrec;
		private int nSrcFilterRows = 1000;
		
		/**
		 * Computed once in the constructor and read by the caller through the getters, which pass
		 * them unchanged to DataDomainInferenceHander.
		 */
		private String profileTaskId;
		private String profileRecordId;
		private String profileRecordName;
		private String sourceId;
		private String sourceName;
		private String sourceType;
		private String connectionName;
		/**
		 * Set in the constructor from the profile task. It adds SOURCE_GROUP_KEY_INCR_VALUE to the
		 * non-SQL dimupdate and adds cluster-domain ports next to each data-domain port.
		 */
		protected boolean isAutoTask = false;
		
		/**
		 * The record is taken from column 0, so every column is treated as belonging to that
		 * record. An empty column list fails here with an index error.
		 */
		protected SemanticGenerator(Mapping mapping, FunctionGroup functionGroup)
		{
		    assert mapping != null;
		    this.mapping = (MappingImpl) mapping;
		    this.functionGroup = (ColumnFunctionGroup) functionGroup;
		    this.record = ((ColumnFunctionGroup) functionGroup).getColumns().get(0)
			    .getProfileableRecord();
		    // Built once per generator and shared with the caller through getFieldElementMap, so
		    // the inference handler sees the same field-to-element pairs as the stages do.
		    this.fieldElementMap = MappingGenUtil.buildProfileableFieldToDataAccessElementMap(record);
		    // The metadata is built from the group's target connection and from the profile task's
		    // tunings and sampling policy. The dimupdate stages later read the target connection
		    // back from it.
		    this.functionMappingMetadata = new FunctionMappingMetadata(functionGroup.getTargetConnectInfo(),
			    functionGroup.getProfileTask().getProfileTunings(), functionGroup.getProfileTask()
				    .getSamplingPolicy());

		    // Insertion order keeps the numbering of per-column ports in later stages repeatable
		    // from run to run.
		    this.columnFunCntxtMap = new LinkedHashMap<String, List<FieldRecordFunctionContext>>();
		    // -1 means no field has been measured yet, so any real precision or name length
		    // replaces it.
		    this.maxColumnNamePrec = -1;
		    this.maxColumnValuePrec = -1;
		    this.profileableFields = new ArrayList<ProfileableField>(((ColumnFunctionGroup) functionGroup)
			    .getColumns().size());
		    IMFRuntime imfRuntime = IMFRuntime.getInstance();
		    // The task and record identities are converted to strings through the IMF runtime
		    // object info. The task identity comes from the group's profile task and the record
		    // identity from the record.
		    this.profileTaskId = imfRuntime.identityToString( imfRuntime.getIObjectInfo( this.functionGroup.getProfileTask() ).getIdentity() );
		    this.profileRecordId = imfRuntime.identityToString( imfRuntime.getIObjectInfo( record ).getIdentity() );
		    this.profileRecordName = record.getName();
		    // The source identity, source name, canonical source type and connection name all come
		    // from the record, not from the group.
		    this.sourceId  = ProfileCommonUtility.getDatasourceIdentity( record );
		    this.sourceName = ProfileCommonUtility.getSourceName(record);
		    this.sourceType = MappingGenUtil.getDSCanonicalName(record);
		    this.connectionName = MappingGenUtil.getConnectionName(record);
		    this.isAutoTask = ProfileCommonUtility.isAutoProfileTask(this.functionGroup.getProfileTask());
		}

		public abstract List<Transformation> generateSourcePipes();

		public Map<ProfileableField, StructuralFeature> getFieldElementMap()
		{
		    return fieldElementMap;
		}

		public FunctionMappingMetadata getFunctionMappingMetadata()
		{
		    return functionMappingMetadata;
		}

		public List<Transformation> getExprTxList()
		{
		    return exprTxList;
		}

		public boolean isVerboseEnabled()
		{
		    return isVerboseEnabled;
		}
		
		public String getProfileTaskId()
		{
		    return this.profileTaskId;
		}
		
		public String getProfileRecordId()
		{
		    return this.profileRecordId;
		}
		public String getSourceId()
		{
		    return this.sourceId;
		}
		public String getSourceName()
		{
		    return this.sourceName;
		}
		
		public String getSourceType()
		{
		    return this.sourceType;
		}
		
		public String getConneciontName()
		{
		    return this.connectionName;
		}
		
		public String getProfileRecordName()
		{
		    return this.profileRecordName;
		}
		
		public boolean isAutoTask()
		{
			return isAutoTask;
		}

		
		/**
		 * Fills the generator state and the shared metadata: the record index, the field list, one
		 * function context per field, the inference list, the verbose fields and the data domain
		 * map. Every stage method relies on the keys set here, so it must run before any of them.
		 */
		protected void populateFunctionMappingMetadata()
		{
		    // The record's position in the rule set. It feeds the source key and column key port
		    // names, so every stage that builds or links those ports must use this same value.
		    this.recordIndex = functionGroup.getRuleSetBuilder().getRecordIndex(record);
		    assert recordIndex >= 0;
		    // The source key port name derived from the record index. It is stored in every
		    // context as the record key.
		    String recordKey = SequenceGenerator.createSourceIndex(recordIndex);

		    // Columns go in first, then dependent columns. This order becomes the iteration order
		    // of columnFunCntxtMap below.
		    this.profileableFields.addAll(functionGroup.getColumns());
		    this.profileableFields.addAll(functionGroup.getDependentColumns());
		    String name;
		    // Each field gets a fresh one-element context list. If two fields share an element
		    // name, the second put replaces the first entry, and both fields then use the same
		    // context.
		    for (ProfileableField field : this.profileableFields)
		    {
			name = fieldElementMap.get(field).getName();
			this.columnFunCntxtMap.put(name, new ArrayList<FieldRecordFunctionContext>(1));
			this.columnFunCntxtMap.get(name).add(new FieldRecordFunctionContext());
		    }
		    // Attaches each function to its field's single context. Only data-domain inference
		    // functions are expected here; any other type trips the assertion and leaves tc null.
		    for (FunctionDefinition function : functionGroup.getFunctions())
		    {
			ProfileableField field = ((FieldFunction) function).getProfileField();
			{
			    FieldRecordFunctionContext tc = null;
			    name = fieldElementMap.get(field).getName();
			    if (((FieldFunction) function).getFunctionType().equals(
				    "CFN_DATA_DOMAIN_INFERENCE"))
			    {
				// Always index 0, because each list was created with one context. The same context
				// object is added to the inference list, so that list follows the order of
				// getFunctions() rather than the order of the columns.
				tc = columnFunCntxtMap.get(name).get(0);
				functionMappingMetadata.getSemanticDomainInferList().add(tc);
			    }
			    else
			    {
				assert false;
			    }

			    // The generator-wide verbose flag turns on as soon as any function's field is
			    // verbose. The dimupdate methods later combine it with the group's own verbose
			    // flag.
			    if (!isVerboseEnabled && field.isVerbose())
				isVerboseEnabled = true;

			    // Verbose fields are recorded with their column key port name, built from the same
			    // record index and column index as the field key below.
			    if (field.isVerbose())
				functionMappingMetadata.getVerboseFieldsMap().put(
					field,
					SequenceGenerator.createColKeyPort(this.recordIndex,
						functionGroup.getRuleSetBuilder().getColumnIndex(field)));

			    assert tc != null;
			    // Fills the keys that later stages link by name. The field key comes from the
			    // record and column index, the function key from the function's index in the rule
			    // set, and the record key from the record index.
			    tc.setFunctionDefinition((FieldFunction) function);
			    int columnIndex = functionGroup.getRuleSetBuilder().getColumnIndex(field);
			    tc.setFieldkey(SequenceGenerator.createColKeyPort(this.recordIndex, columnIndex));
			    int functionIndex = functionGroup.getRuleSetBuilder().getFunctionIndex(function);
			    tc.setFunctionKey(SequenceGenerator.createColumnFunctionKey(functionIndex));
			    //create source key port
			    tc.setRecordKey(recordKey);
			}
		    }
		
			// A validation run with at least one selected domain uses only those domains. They are
			// numbered from 1 in selection order, so three selections give keys 1, 2 and 3. The
			// method then returns early and the group's own domain map is ignored. With no
			// selections, it falls through to the inference case.
			if (((DataDomainFunctionGroup) functionGroup).isValidation() == true
					&& functionGroup.getFunctions().get(0) instanceof DataDomainInferenceFunction) {
				DataDomainInferenceFunction validateFunc = (DataDomainInferenceFunction) functionGroup.getFunctions()
	    				.get(0);
				
				// validation uses only the selected data domains
				if (validateFunc.getSelectedDataDomains().size() > 0)
		    	  {
					int idx = 1;
		    		for (ProfileableDataDomain d : validateFunc.getSelectedDataDomains())
		    		{         			
		    			//pass the MDO datadomains
		    			functionMappingMetadata.getDataDomainMap().put(idx, d.getDataDomain());
		    			idx++;
		    		}
		    		return;
		    	  }
			}
	
			  //for inference case
		      if (((DataDomainFunctionGroup) functionGroup).getDataDomainMap().size() > 0)
		      {
		    	  for (Integer intKey : ((DataDomainFunctionGroup) functionGroup).getDataDomainMap().keySet())
		    	  {
		    		  ProfileableDataDomain profileDD = ((DataDomainFunctionGroup) functionGroup).getDataDomainMap()
		    					.get(intKey);
		    		  functionMappingMetadata.getDataDomainMap().put(intKey, profileDD.getDataDomain());
		    	  }
		      }
			
		}
    }

    /**
     * Pushes frequency counting to the database. For each column, a source runs a GROUP BY query,
     * a dimupdate adds the key ports, and an expression plus a filter keep the most frequent
     * values. When there are several columns, their pipes are merged by a union.
     */
    private static class SemanticSqlGenerator extends SemanticGenerator
    {
	public SemanticSqlGenerator(Mapping mapping, FunctionGroup functionGroup)
	{
	    super(mapping, functionGroup);
	}

	/**
	 * Populates the metadata before building any stage. If no inference function applies, it
	 * returns null before any transformation has been added to the mapping.
	 */
	@Override
	public List<Transformation> generateSourcePipes()
	{
	    List<Transformation> valFreqTxs = new ArrayList<Transformation>();
	    populateFunctionMappingMetadata();
	    if (functionMappingMetadata.getSemanticDomainInferList().size() == 0)
	    {
	    	//No function is applicable return immediately
		return null;
	    }

	    Transformation srcTx, dimupdateTx, exprTx;
	    // With several columns, every source and dimupdate pair is built first. That way
	    // maxColumnNamePrec covers every column name before any expression sizes its ColumnName
	    // port from it.
	    if (functionGroup.getColumns().size() > 1)
	    {
		for (ProfileableField field : functionGroup.getColumns())
		{
		    srcTx = createSource(this.functionGroup.getType(), field);
		    // Group 0 of the source is its single output group, which carries the value and
		    // frequency ports.
		    dimupdateTx = createDimupdate(srcTx.getGroups().get(0), field);
		    valFreqTxs.add(dimupdateTx);
		}
		int idx = 0;
		List<Transformation> exprTxs = new ArrayList<Transformation>();
		for (Transformation tx : valFreqTxs)
		{
		    // Group 1 of a dimupdate is OutputGroup1, because its input group is created first.
		    // idx is the column's position in getColumns(), which createExpression uses to pick
		    // both the field and the inference context.
		    exprTx = createExpression(tx.getGroups().get(1), idx);
		    exprTxs.add(exprTx);
		    idx++;
		}
		//Merge   All using Union
		Transformation unionTx = createUnion(exprTxs);
		// The list is replaced so that the caller receives only the union as the pipe end.
		valFreqTxs.clear();		
		valFreqTxs.add(unionTx);

	    }
	    else
	    { 
		//single column
		srcTx = createSource(this.functionGroup.getType(), functionGroup.getColumns().get(0));
		dimupdateTx = createDimupdate(srcTx.getGroups().get(0), functionGroup.getColumns().get(0));
		// A single column needs no union, so the expression's trailing filter is itself the pipe
		// end.
		exprTx = createExpression(dimupdateTx.getGroups().get(1), 0);
		valFreqTxs.add(exprTx);

	    }

	    // The weight is the number of columns in the group; for example, three columns give a
	    // weight of 3.
	    mapping.setWeight(functionGroup.getColumns().size());
	    // Only this generator marks the mapping for SQL offload, since its counting runs inside
	    // the source query.
	    mapping.setSQLOffloadMapping(true);
	    return valFreqTxs;
	}

	/**
	 * Builds a source over a synthetic table named t_DP_SRC_PDO with two columns, value and count.
	 * Its rows come from an SQL override run against the real table. The read operation reuses the
	 * original source's default configuration when the source spec is a DSO or table spec. It also
	 * raises the precision maxima that later stages use.
	 */
	private Transformation createSource(FunctionGroup.FunctionGroupType funcGrpType, ProfileableField field)
	{
	    SourceSpec srcSpec = record.getSourceSpec();
	    RelationalRecord relRecord = null;
	    ReadRelationalDataSourceOperation readDSO = (ReadRelationalDataSourceOperation) ProfileCommonUtility
		    .getDSO(record);
	    // The first table definition of the record's read operation is taken as the table to
	    // query.
	    relRecord = (RelationalRecord) readDSO.getTableDefinitions().get(0);

	    if (relRecord == null)
	    {
		relRecord = (RelationalRecord) readDSO.getTableDefinitions().get(0);
	    }

	    ConnectInfo srcConnectInfo = null;
	    // The source connection is known only when the default config is a relational runtime
	    // config. Otherwise it stays null, and the quoting and reserved-word lookups run with a
	    // null connection.
	    ReadCapability readCapability = DSOUtilsImpl.getInstance().getReadSignature(readDSO);
	    if (readCapability.getDefaultConfig() instanceof RelationalDSORuntimeConfig)
	    {
		RelationalDSORuntimeConfig runtimeConfig = (RelationalDSORuntimeConfig) readCapability
			.getDefaultConfig();
		srcConnectInfo = runtimeConfig.getConnectInfo();
	    }
	    // The schema comes from the logical schema's physical name. When there is no logical
	    // schema, the table owner name is used instead.
	    String schemaName = "";
	    if (relRecord.getLogicalSchema() != null)
	    {
		schemaName = relRecord.getLogicalSchema().getPhysicalName();
	    }
	    else
	    {
		schemaName = relRecord.getOwnerName();
		relRecord.setLogicalSchema(null);
	    }
	    boolean isQuoteEnabled = false;
	    QuoteCharEnum quoteCharEnum = ProfileCommonUtility.getQuoteCharEnum( srcConnectInfo );
	    boolean isMixedCaseEnabled = ProfileCommonUtility.isMixedCaseEnabled( srcConnectInfo );
	    // Quoting is switched on when the connection defines a quote character or enables mixed
	    // case.
	    if (null != quoteCharEnum || isMixedCaseEnabled)
	    {
		isQuoteEnabled = true;
	    }
	    String tableName = "";
	    List<String> dbSpecificReservedWords = null;
	    HashMap<String, List<String>> reservedWordsMap = ReservedWordsReader.getInstance().fetchReservedWords();
	    // Reserved words are looked up by connection type. If either the map or the connection is
	    // null, the list stays null.
	    if (reservedWordsMap != null && srcConnectInfo != null)
	    {
		dbSpecificReservedWords = reservedWordsMap.get(srcConnectInfo.getConnectionType());
	    }
	    schemaName = MappingGenUtil.getQuotedName(schemaName, quoteCharEnum, isQuoteEnabled,
		    dbSpecificReservedWords);

	    tableName = MappingGenUtil.getQuotedName(relRecord.getPhysicalName(), quoteCharEnum, isQuoteEnabled,
		    dbSpecificReservedWords);
	    // Modifying schema + tablename in sql below
	    String qualifiedTableName = "";
	    // For example, schema SALES and table ORDERS give SALES.ORDERS, after each part has passed
	    // through getQuotedName. An empty schema leaves only the table name.
	    if (!schemaName.isEmpty())
	    {
		qualifiedTableName = schemaName + "." + tableName;
	    }
	    else
	    {
		qualifiedTableName = tableName;
	    }
	    StringBuilder sqlQuery = new StringBuilder();
	    StructuralFeature element = null;
	    element = this.fieldElementMap.get(field);
	    // Builds the value-frequency query, which returns one row per distinct value with its
	    // count. Rows are sorted most frequent first, and ties are ordered by value. Because of
	    // that sort, the filter in createExpression, which keeps RowNumber up to 1000, keeps the
	    // 1000 most frequent values.
	    if (funcGrpType == FunctionGroup.FunctionGroupType.eSemanticSQLFunction)
	    {
		sqlQuery.append("SELECT ");
		sqlQuery.append(MappingGenUtil.getQuotedName(field.getName(), quoteCharEnum, isQuoteEnabled,
			dbSpecificReservedWords)
			+ " AS \"" + "ColumnValue@@@" + "\"");
		sqlQuery.append(",");
		sqlQuery.append("COUNT(*)" + " AS \"" + "VALUE_FREQ_@@@" + "\" FROM "
			+ qualifiedTableName);
		// The group's filter condition is inserted after the FROM clause and before GROUP BY, so
		// it restricts the rows that are counted.
		sqlQuery.append(MappingGenUtil.insertSourceFilter(field.getProfileableRecord(),
			functionGroup.getFilterCondition()));
		sqlQuery.append(" GROUP BY ").append(
			MappingGenUtil.getQuotedName(field.getName(), quoteCharEnum, isQuoteEnabled,
				dbSpecificReservedWords));
		sqlQuery.append(" ORDER BY 2 DESC, 1 ASC ");
		// In this branch the required width is the element's declared precision. The validation
		// branch instead uses the string length for the data.
		int requiredPrecision = this.fieldElementMap.get(field).getPrecision();
		if (maxColumnValuePrec < requiredPrecision)
		{
		    maxColumnValuePrec = requiredPrecision;
		}

		if (maxColumnNamePrec < field.getName().length())
		{
		    maxColumnNamePrec = field.getName().length();
		}
	    }
	    else if (field.isProfileable()	&& funcGrpType == FunctionGroup.FunctionGroupType.eColumnValidationFunction)
	    {
		String ruleSql = functionGroup.getValidationRuleData().getRuleSqlScript();
		String ruleNotSql = functionGroup.getValidationRuleData().getNotRuleSqlScript();
		String filterSql = functionGroup.getValidationRuleData().getFilterSql();
		if (field.isProfileable())
		{
		    sqlQuery.append("SELECT ");
		    sqlQuery.append("value" + " AS \"" + "ColumnValue@@@" + "\"");
		    sqlQuery.append(",");
		    sqlQuery.append("COUNT(*)" + " AS \"" + "VALUE_FREQ_@@@"
			    + "\" FROM (");
		    sqlQuery.append(" SELECT CASE WHEN ").append(ruleSql).append(" THEN 1 ");
		    sqlQuery.append(" WHEN ").append(ruleNotSql).append(" THEN 0 ");
		    sqlQuery.append(" ELSE NULL ");
		    sqlQuery.append(" END AS value FROM ").append(qualifiedTableName);
		    // The WHERE clause is added only when the filter SQL is non-empty.
		    if (null != filterSql && filterSql.length() > 0)
		    {
			sqlQuery.append(" WHERE ").append(filterSql);
		    }
		    sqlQuery.append(" ) TEMP GROUP BY value ");
		    sqlQuery.append(" ORDER BY 2 DESC, 1 ASC ");
		    int requiredPrecision = MappingGenUtil.getStringLengthForData(this.fieldElementMap.get(field));
		    if (maxColumnValuePrec < requiredPrecision)
		    {
			maxColumnValuePrec = requiredPrecision;
		    }
		    if (maxColumnNamePrec < field.getName().length())
		    {
			maxColumnNamePrec = field.getName().length();
		    }
		}
	    }

	    // The output ports match the two aliases in the query. The value port uses the element's
	    // type and scale, with the running maximum precision at the time of this call.
	    Transformation srcTx = new TransformationImpl(mapping, Transformation.Type.eDataSource, "t_DP_SRC");
	    
	    Group srcGroup = new GroupImpl(Group.GroupType.eOutputGroup, null, srcTx);
	    srcGroup.addPort(new PortImpl.Builder(srcGroup, "ColumnValue@@@").setIsInput(false)
						.setIsOutput(true)
						.setType((DataType) element.getType())
						.setPrecision(maxColumnValuePrec)
						.setScale(element.getScale()).build());
	    srcGroup.addPort(new PortImpl.Builder(srcGroup, "VALUE_FREQ_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());

	    // The synthetic table's columns use database types. The value column takes the type of the
	    // real column with the element's name; the count column takes the best database match for
	    // the platform integer type.
	    TypeSystem typeSystem = readDSO.getTypeSystem();
	    Table table = DatarecordIFactory.I_INSTANCE.createTable();
	    table.setName("t_DP_SRC_PDO");
	    table.setPhysicalName( "t_DP_SRC_PDO" );
	    table.setConnectionName(relRecord.getConnectionName());
	    table.setOwnerName(schemaName);
	    Type frequencyType = DirectMapUtils.INSTANCE.findBestDataType(Platform.typesystem, Platform.integerDT,
		    typeSystem);
	    Type columnType = null;
	    for (Column column : relRecord.getColumns())
	    {
		if (column.getName().equals(element.getName()))
		{
		    columnType = column.getType();
		    break;
		}
	    }
	    // When no real column matches the element's name, the value column uses the best type
	    // mapped from the element's platform type.
	    if (columnType == null)
	    {
		columnType = DirectMapUtils.INSTANCE.findBestDataType(Platform.typesystem,
			(DataType) element.getType(), typeSystem);
	    }
	    MappingGenUtil.addColumnToTable(table, "ColumnValue@@@", columnType , maxColumnValuePrec, element.getScale());
	    MappingGenUtil.addColumnToTable(table, "VALUE_FREQ_@@@", frequencyType, 10, 0);
	    
	    // The adapter builds a read operation over the synthetic table in the original source's
	    // type system.
	    RelationalDSOAdapter dsoAdapter = new RelationalDSOAdapter();
	    ReadRelationalDataSourceOperation srcReadRelDso = DatasourceoperationIFactory.I_INSTANCE.createReadRelationalDataSourceOperation();
	    dsoAdapter.createReadRelationalDataSourceOperation(srcReadRelDso, table, typeSystem);

	    // For DSO or table source specs, the new read signature inherits the original default
	    // config, so it reads through the same connection, and it gets the canonical relational
	    // reader adapter. For other specs, the configuration the adapter set is left as it is.
	    if (srcSpec instanceof DSOSourceSpec || srcSpec instanceof TableSourceSpec)
	    {
		ReadCapability inputReadCapability = DSOUtilsImpl.getInstance().getReadSignature(readDSO);
		ReadCapability newReadCapability = DSOUtilsImpl.getInstance().getReadSignature(srcReadRelDso);
		newReadCapability.setDefaultConfig(inputReadCapability.getDefaultConfig());
		newReadCapability.setDefaultAdapter(CanonicalRelational.relationalReaderDataAdapter);
	    }
	       // The SQL override makes the source run the query built above instead of a plain read
	       // of t_DP_SRC_PDO.
	       srcTx.setProperty("DATA_SOURCE_OPERATION", srcReadRelDso);
		srcTx.setProperty("SQL_OVERRIDE@@@", sqlQuery.toString());

	    mapping.addTransformation(srcTx);
	    return srcTx;
	}

	/**
	 * Adds the idpdimupdate custom transformation. Value and frequency pass through from the
	 * source. The output also gains integer ports for the function key, the column key, the
	 * profile version and run keys, and the source key. addDimensionUpdateProperties then
	 * configures the transformation from the target connection and the group.
	 */
	private Transformation createDimupdate(Group srcOutputGroup, ProfileableField field)
	{
	    Transformation dimupdateTx = new TransformationImpl(mapping, Transformation.Type.eCustomTransformation,"t_DP_DIMUPDATE");
	    dimupdateTx.setProperty( "MODULE_NAME@@@", "idpdimupdate" );
	    dimupdateTx.setProperty("FUNCTION_NAME@@@", "dimupdate" );

	    Group dimupdateInputGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", dimupdateTx);
	    Group dimupdateOutputGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", dimupdateTx);
	    StructuralFeature element = fieldElementMap.get(field);
	    // createAndLink creates input ports named like the source's two output ports and links
	    // them.
	    mapping.createAndLink(srcOutputGroup, dimupdateInputGroup, "ColumnValue@@@", "ColumnValue@@@");
	    mapping.createAndLink(srcOutputGroup, dimupdateInputGroup, "VALUE_FREQ_@@@", "VALUE_FREQ_@@@");
	    dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "ColumnValue@@@").setIsInput(false)
									.setIsOutput(true)
									.setType((DataType) element.getType())
									.setPrecision(element.getPrecision())
									.setScale(element.getScale()).build());
	    dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "VALUE_FREQ_@@@").setIsInput(false)
								 .setIsOutput(true)
								 .setType(Platform.integerDT)
								 .setPrecision(10)
								 .setScale(0).build());

	    // Only contexts that carry a function definition get a function key port. The port is
	    // named by the key, and createExpression refers to it by that name.
	    List<FieldRecordFunctionContext> funCtxts = this.columnFunCntxtMap.get(this.fieldElementMap.get(field).getName());
	    for (int i = 0; i < funCtxts.size(); i++)
	    {
		if (funCtxts.get(i).getFunctionDefinition() != null)
		{
		    dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, funCtxts.get(i).getFunctionKey()).setIsInput(false)
									.setIsOutput(true)
									.setType(Platform.integerDT).setPrecision(10).setScale(0).build());
		}
	    }
	
	    //column index
	    int columnIndex = functionGroup.getRuleSetBuilder().getColumnIndex(field);
	    // The column key port name equals the field key stored in populateFunctionMappingMetadata,
	    // so createExpression can reach it through getFieldkey.
	    dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, SequenceGenerator.createColKeyPort(this.recordIndex, columnIndex)).setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
	    dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "PROFILE_VERSION_KEY_@@@").setIsInput(false)
		    						.setIsOutput(true)
		    						.setType(Platform.integerDT)
		    						.setPrecision(10).setScale(0).build());
	    dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "PROFILE_RUN_KEY_@@@").setIsInput(false)
		    						.setIsOutput(true)
		    						.setType(Platform.integerDT)
		    						.setPrecision(10).setScale(0).build());
	    //source key
	    dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, SequenceGenerator.createSourceIndex(recordIndex)).setIsInput(false)
		    						.setIsOutput(true)
		    						.setType(Platform.integerDT)
		    						.setPrecision(10)
		    						.setScale(0).build()
		    			);

	    mapping.addTransformation(dimupdateTx);

	    ConnectInfo tgtConnectInfo = functionMappingMetadata.getTargetConnectInfo();
	    MappingGenUtil.addDimensionUpdateProperties(dimupdateTx, tgtConnectInfo, functionGroup);

	    return dimupdateTx;
	}

	/**
	 * Converts the dimupdate output into the layout the union expects. It adds string value and
	 * name ports with the suffix _1, the function key, the column key and a running row number. It
	 * then adds a filter that passes only the first 1000 rows.
	 */
	private Transformation createExpression(Group dimupdateOutputGroup, int idx)
	{
	    Transformation exprTx = new TransformationImpl(mapping, Transformation.Type.eExpression, "t_DP_EXPRESSION");
	    Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, exprTx);
	    assert (dimupdateOutputGroup.getGroupType() == Group.GroupType.eOutputGroup);
	    // link copies every dimupdate output port into this input-output group, so the function
	    // key and column key ports are present here by name.
	    mapping.link(dimupdateOutputGroup, exprGroup);

	    // Precondition: the inference context at position idx must belong to this column. That
	    // list follows the order of the functions, not of the columns.
	    ProfileableField field = functionGroup.getColumns().get(idx);
	    StructuralFeature element = this.fieldElementMap.get(field);
	    // Both branches render the value as a string through TO_CHAR. The port length is the
	    // string length for the data when a conversion is needed, and the element precision
	    // otherwise.
	    if (MappingGenUtil.needsConversion(element))
	    {
		exprGroup.addPort(new PortImpl.Builder(exprGroup,"ColumnValue@@@" + "_1").setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(MappingGenUtil.getStringLengthForData(element)).setScale(0).setPortExpression("TO_CHAR(ColumnValue@@@)").build());
	    }
	    else
	    {
		exprGroup.addPort(new PortImpl.Builder(exprGroup, "ColumnValue@@@" + "_1").setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(element.getPrecision()).setScale(0).setPortExpression("TO_CHAR( ColumnValue@@@)").build());
	    }

	    // The name port is a quoted literal with single quotes escaped. It is sized by the longest
	    // column name seen, so every expression in a union shares the same precision.
	    exprGroup.addPort(new PortImpl.Builder(exprGroup, "ColumnName@@@" + "_1").setIsInput(false)
								.setIsOutput(true)
								.setType(Platform.stringDT)
								.setPrecision(maxColumnNamePrec)
								.setScale(0)
								.setPortExpression("'" + MappingGenUtil.escapeSingleQuote((String)
														this.fieldElementMap.get(field).getName()) + "'")
								.build());
	    String columnKey = null;
	    if (functionMappingMetadata.getSemanticDomainInferList().size() > 0)
	    {
		String functionKey = functionMappingMetadata.getSemanticDomainInferList().get(idx).getFunctionKey();
		columnKey = functionMappingMetadata.getSemanticDomainInferList().get(idx).getFieldkey();
		// FUNCTION_KEY_SI_@@@ takes its value by naming the function key port. The copied port is
		// then made non-output, so only the common name leaves the expression.
		exprGroup.addPort(new PortImpl.Builder(exprGroup, "FUNCTION_KEY_SI_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).setPortExpression(functionKey).build());
		Port funcPort = ((GroupImpl) exprGroup).getPort(functionKey);
		if(funcPort != null)
		{
		    funcPort.setIsOutput(false);
		}
	    }
	    else
	    {
		// Without any inference context, the function key is -1 and ColumnKey's expression stays
		// null.
		exprGroup.addPort(new PortImpl.Builder(exprGroup, "FUNCTION_KEY_SI_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).setPortExpression("-1").build());
	    }
	    // ColumnKey@@@ evaluates the column key port by name. The following line exposes the
	    // dimupdate's source key port under the common name SourceKey@@@.
	    exprGroup.addPort(new PortImpl.Builder(exprGroup, "ColumnKey@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).setPortExpression(columnKey).build());

	    //source key in
	    mapping.createAndLink(dimupdateOutputGroup, exprGroup, SequenceGenerator.createSourceIndex(recordIndex), "SourceKey@@@");
	    exprGroup.addPort(new PortImpl.Builder(exprGroup, "ROW_IDENTIFIER_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).setPortExpression("1").build());
	    // A variable port that adds 1 on each row, so RowNumber counts 1, 2, 3 in arrival order.
	    // For the SQL source, arrival order is the descending frequency order.
	    exprGroup.addPort(new PortImpl.Builder(exprGroup, "ROWNUM_VAR_@@@").setIsInput(false).setIsOutput(false).setIsVariable(true)
		    								.setType(Platform.integerDT).setPrecision(15).setScale(0).setPortExpression("ROWNUM_VAR_@@@" + " + 1").build());
	    exprGroup.addPort(new PortImpl.Builder(exprGroup, "RowNumber@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).setPortExpression("ROWNUM_VAR_@@@").build());

	    mapping.addTransformation(exprTx);

	    //create filter
	    Transformation filterTx = new TransformationImpl(mapping, Transformation.Type.eFilter, "t_DP_FILTER_SRC");
	    Group filterGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, filterTx);
	    // Keeps rows 1 to 1000, that is, the 1000 most frequent values of the column.
	    filterTx.getPropertyMap().put("FILTER_CONDITION@@@", "RowNumber@@@ <= 1000");

	    // link copies every expression port into the filter's input-output group, and the union
	    // later copies its output ports from this group.
	    mapping.link(exprGroup, filterGroup);

	    mapping.addTransformation(filterTx);
	    return filterTx;
	}

	/**
	 * The union's output ports are copied from the first pipe's filter group only. Each pipe gets
	 * its own input group, named Input1, Input2 and so on, which is linked from its filter group.
	 * The list must not be empty, because its first element is read unconditionally.
	 */
	private Transformation createUnion(List<Transformation> listTransforms)
	{
	    Transformation unionTx = new TransformationImpl(mapping, Transformation.Type.eUnionTransformation, "t_DP_UNION");
	    unionTx.setProperty( "MODULE_NAME@@@", "pmuniontrans" );
	    unionTx.setProperty( "FUNCTION_NAME@@@", "pmunionfunc" );
	    
	    Group unionOutGroup = new GroupImpl(Group.GroupType.eOutputGroup, "Output1", unionTx);

	    Group grp1 = (listTransforms.get(0)).getGroups().get(0);

	    for (Port port : grp1.getAllPorts())
	    {
		unionOutGroup.addPort(new PortImpl.Builder(unionOutGroup, port.getName()).setIsInput(false).setIsOutput(true).setType(port.getDatatype()).setPrecision(port.getPrecision()).setScale(port.getScale()).build());
	    }

	    Group unioninGroup;
	    int idx = 1;
	    for (Transformation tx : listTransforms)
	    {
		unioninGroup = new GroupImpl(Group.GroupType.eInputGroup, "Input" + idx, unionTx);
		idx++;
		mapping.link(tx.getGroups().get(0), unioninGroup);
	    }

	    mapping.addTransformation(unionTx);
	    // The union is marked as a partition point after it has been added to the mapping.
	    unionTx.getPropertyMap().put("PARTITION_POINT_ENABLED@@@", new String("true"));

	    return unionTx;
	}
    }


    /**
     * Reads the record through the shared source creator. For each source output group it builds a
     * dimupdate, an expression and a pmdpvalfreq value-frequency custom transformation, and each
     * value-frequency stage becomes one pipe end.
     */
    private static class SemanticNonSqlGenerator extends SemanticGenerator
    {
	public SemanticNonSqlGenerator(Mapping mapping, FunctionGroup functionGroup)
	{
	    super(mapping, functionGroup);
	}

	/**
	 * Creates the source before populating the metadata; the metadata only has to be ready before
	 * createDimupdate runs. One pipe is built per source group. When no inference function
	 * applies, the method returns null after the first group's dimupdate and expression have
	 * already been added to the mapping.
	 */
	@Override
	public List<Transformation> generateSourcePipes()
	{
	    List<Transformation> valFreqTxs = new ArrayList<Transformation>();
	    Transformation srcTx = createSource();
	    populateFunctionMappingMetadata();

	    // exprTxList is reset on each call and keeps one expression per source group, readable
	    // through getExprTxList.
	    exprTxList = new ArrayList<Transformation>(srcTx.getGroups().size());
	    for (int grpIndex = 0; grpIndex < srcTx.getGroups().size(); grpIndex++)
	    {
		Transformation dimupdateTx = null;
		dimupdateTx = createDimupdate(srcTx.getGroups().get(grpIndex));

		Transformation exprTx = createExpression(dimupdateTx.getGroups().get(1));
		exprTxList.add(exprTx);

	
		if (functionMappingMetadata.getSemanticDomainInferList().size() == 0)
		{
		    //No function is applicable return immediately
		    return null;
		}
	
		// Group 0 of the expression is its single input-output group, which carries every port
		// linked from the dimupdate.
		Transformation vfTx = createSemanticValueFreqTx(exprTx.getGroups().get(0));
		valFreqTxs.add(vfTx);
	    }

	    mapping.setWeight(functionGroup.getColumns().size());
	    return valFreqTxs;
	}

	private Transformation createSource()
	{
	    return SourceCreatorSingleton.getInstance().getSourceCreator()
		    .createSource(functionGroup, record, this.fieldElementMap, mapping, false);
	}

	/**
	 * Passes through each field whose element name is an output port of the source group, and adds
	 * function and column key ports for each field. It then adds the shared key ports, one port
	 * per data domain, and cluster-domain ports for auto tasks. It also raises the precision
	 * maxima that createSemanticValueFreqTx reads.
	 */
	private Transformation createDimupdate(Group outputGroup)
	{
	    Transformation dimupdateTx = new TransformationImpl(mapping, Transformation.Type.eCustomTransformation, "t_DP_DIMUPDATE");
	    
	    dimupdateTx.setProperty("MODULE_NAME@@@", "idpdimupdate");
	    dimupdateTx.setProperty("FUNCTION_NAME@@@", "dimupdate");
	    // Auto tasks with at most one session set SOURCE_GROUP_KEY_INCR_VALUE, to 0 for validation
	    // and to 1 otherwise. All other runs leave the property unset.
	    if(isAutoTask && functionGroup.getNumSessions() <= 1)
	    {
	    	if(((DataDomainFunctionGroup)functionGroup).isValidation()){
	    		dimupdateTx.setProperty("SOURCE_GROUP_KEY_INCR_VALUE", "0");
	    	}else{
	    		dimupdateTx.setProperty("SOURCE_GROUP_KEY_INCR_VALUE", "1");
	    	}
	    }

	    Group dimupdateInputGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", dimupdateTx);
	    Group dimupdateOutputGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", dimupdateTx);

	    // This local flag shadows the field and is true only when both the group and some profiled
	    // field are verbose.
	    boolean isVerboseEnabled = this.functionGroup.isVerboseEnabled() && this.isVerboseEnabled();
	    for (ProfileableField field : profileableFields)
	    {
		StructuralFeature element = fieldElementMap.get(field);

		// Fields missing from the source output get no pass-through ports, but they still get key
		// ports below.
		if(element != null && ((GroupImpl) outputGroup).getPortMap().get(element.getName()) != null)
		{		
			Port col = new PortImpl.Builder(dimupdateInputGroup, element.getName())
		    .setIsInput(true).setIsOutput(false).setType((DataType) element.getType())
		    .setPrecision(element.getPrecision()).setScale(element.getScale()).build();
		    dimupdateInputGroup.addPort(col);
		    dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, element.getName()).setIsInput(false).setIsOutput(true).setType((DataType) element.getType()).setPrecision(element.getPrecision()).setScale(element.getScale()).build());
		    mapping.linkColumn(((GroupImpl) outputGroup).getPortMap().get(element.getName()), col);
		}
	    
		List<FieldRecordFunctionContext> funCtxts = this.columnFunCntxtMap.get(this.fieldElementMap.get(field).getName());
		for (int i = 0; i < funCtxts.size(); i++)
		{
			if (funCtxts.get(i).getFunctionDefinition() != null)
		    {
		    	dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, funCtxts.get(i).getFunctionKey()).setIsInput(false)
			.setIsOutput(true)
			.setType(Platform.integerDT).setPrecision(10).setScale(0).build());
		    }
		}
	
		//column index
		int columnIndex = functionGroup.getRuleSetBuilder().getColumnIndex(field);
		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, SequenceGenerator.createColKeyPort(this.recordIndex,  columnIndex)).setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());

		// The maxima grow field by field. For example, fields with string lengths 20 and 35 and
		// names of 5 and 12 characters leave the maxima at 35 and 12.
		int requiredPrecision = MappingGenUtil.getStringLengthForData(element);
	    // get the maximum column value and column name precision here, so that
	    // value frequency tx can use it.
	    if (element != null && maxColumnValuePrec < requiredPrecision)
	    {
		maxColumnValuePrec = requiredPrecision;
	    }

	    if (maxColumnNamePrec < field.getName().length()) 
	    {
		maxColumnNamePrec = field.getName().length();
	    }

	}
	    // The source id port is added only in verbose mode.
	    if (isVerboseEnabled)
	    {
	    	dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, SequenceGenerator.createSourceIdPort(recordIndex)).setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
		}

	    dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "PROFILE_VERSION_KEY_@@@").setIsInput(false)
	    														.setIsOutput(true)
	    														.setType(Platform.integerDT)
	    														.setPrecision(10).setScale(0).build());

	    dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "PROFILE_RUN_KEY_@@@").setIsInput(false)
												.setIsOutput(true)
												.setType(Platform.integerDT)
												.setPrecision(10).setScale(0).build());
	    
	    //source key
	    dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, SequenceGenerator.createSourceIndex(recordIndex)).setIsInput(false)
		    						.setIsOutput(true)
		    						.setType(Platform.integerDT)
		    						.setPrecision(10)
		    						.setScale(0).build());
		    	
	    
	    // Adds one integer port per data domain, named from the domain's name. The expression,
	    // pivoter and value-frequency stages link these ports by the same generated names.
	    for (DataDomain dDomain : this.functionMappingMetadata.getDataDomainMap().values())
	    {
		dimupdateOutputGroup.addPort(new PortImpl.Builder(
			dimupdateOutputGroup, SequenceGenerator.createDataDomainKeyPort(dDomain.getName()))
			.setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
	    }
	    
	    // Auto tasks get a second port per domain for the cluster domain, which later stages link
	    // only under the same condition.
	    if(isAutoTask)
	    {
	    	for (DataDomain dDomain : this.functionMappingMetadata.getDataDomainMap().values())
	    	{
	    		dimupdateOutputGroup.addPort(new PortImpl.Builder(
	    			dimupdateOutputGroup, SequenceGenerator.createClusterDomainPort(dDomain.getName()))
	    			.setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
	    	}
	    }
	    
	    mapping.addTransformation(dimupdateTx);
	    
	    // The target connection saved in the metadata at construction configures the
	    // dimension-update properties.
	    ConnectInfo tgtConnectInfo = functionMappingMetadata.getTargetConnectInfo();
	    MappingGenUtil.addDimensionUpdateProperties( dimupdateTx, tgtConnectInfo,  functionGroup);
	    
	    return dimupdateTx;
	}

	private Transformation createExpression(Group outputGroup)
	{
	    Transformation exprTx = new TransformationImpl(mapping, Transformation.Type.eExpression, "t_DP_EXPRESSION");
	    Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, exprTx);
	    assert outputGroup.getGroupType() == Group.GroupType.eOutputGroup;

	    mapping.link(outputGroup, exprGroup);
	    // Port names are captured right after linking, so only ports that came from the dimupdate
	    // count as present.
	    List<String> exprPortNames = new ArrayList<String>(exprGroup.getAllPorts().size());
	    for (Port port : exprGroup.getAllPorts())
	    {
		exprPortNames.add(port.getName());
	    }

	    for (ProfileableField field : profileableFields)
	    {
		{
		    if (exprPortNames.contains(this.fieldElementMap.get(field).getName()) && functionGroup.isVerboseEnabled())
		    {
			    StructuralFeature element = this.fieldElementMap.get(field);
			    String fieldExpr = "TO_CHAR(" + element.getName() + ")";
			    if (MappingGenUtil.needsConversion(element))
			    {
				exprGroup.addPort(new PortImpl.Builder(exprGroup, "ColumnValue@@@" + "_" + functionGroup.getRuleSetBuilder().getColumnIndex(field)).setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(MappingGenUtil
									.getStringLengthForData(element)).setScale(0).setPortExpression(fieldExpr).build());
			    }
			    else
			    {
				exprGroup.addPort(new PortImpl.Builder(exprGroup, "ColumnValue@@@" + "_" + functionGroup.getRuleSetBuilder().getColumnIndex(field)).setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(element.getPrecision()).setScale(0).setPortExpression(fieldExpr).build());
			    }
		    }
			// A name port is added for every field, including one absent from the source, with a
			// fixed precision of 255. For example, column index 4 and element EMAIL give
			// ColumnName@@@_4 with the expression 'EMAIL'.
			exprGroup.addPort(new PortImpl.Builder(exprGroup, "ColumnName@@@" + "_" + functionGroup.getRuleSetBuilder().getColumnIndex(field)).setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(255)
									.setScale(0).setPortExpression("'"
												       + MappingGenUtil.escapeSingleQuote((String) fieldElementMap.get(field).getName()) + "'")
									.build());
		}
	    }

	    // CFN_NON_EXISTENT is linked in place of a function key for any column whose context
	    // carries no function.
	    exprGroup.addPort(new PortImpl.Builder(exprGroup, "CFN_NON_EXISTENT").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).setPortExpression("-1").build());
	    exprGroup.addPort(new PortImpl.Builder(exprGroup, "ROW_IDENTIFIER_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).setPortExpression("1").build());
	    exprTx.getPropertyMap().put("PARTITION_POINT_ENABLED@@@", new String("true"));
	    mapping.addTransformation(exprTx);
	    return exprTx;
	}

	private Transformation createPivoter(Group exprGroup)
	{
	    Transformation pivoterTx = new TransformationImpl(mapping, Transformation.Type.eCustomTransformation, "t_DP_PVT");
	    pivoterTx.setProperty("MODULE_NAME@@@", "pmdppivoter");
	    pivoterTx.setProperty("FUNCTION_NAME@@@", "dppivoter");

	    Group pivoteOutGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", pivoterTx);
	    Group pivoteInGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", pivoterTx);

	    mapping.createAndLink(exprGroup, pivoteInGroup, "PROFILE_VERSION_KEY_@@@", "PROFILE_VERSION_KEY_@@@" + "_in1");
	    mapping.createAndLink(exprGroup, pivoteInGroup, "PROFILE_RUN_KEY_@@@", "PROFILE_RUN_KEY_@@@" + "_in1");
	    //source_key
	    mapping.createAndLink(exprGroup, pivoteInGroup, SequenceGenerator.createSourceIndex(recordIndex), "SourceKey@@@" + "_in1");	    
	    mapping.createAndLink(exprGroup, pivoteInGroup, "ROW_IDENTIFIER_@@@", "ROW_IDENTIFIER_@@@"+"_in1");
	    mapping.createAndLink(exprGroup, pivoteInGroup, "VALUE_FREQ_@@@", "VALUE_FREQ_@@@"+"_in1");
	    
	    for (DataDomain dDomain : this.functionMappingMetadata.getDataDomainMap().values())
	    {
		mapping.createAndLink(exprGroup, pivoteInGroup, 
			SequenceGenerator.createDataDomainKeyPort(dDomain.getName()), 
			SequenceGenerator.createDataDomainKeyPort(dDomain.getName())+ "_in1");
	    }
	    
	    if(isAutoTask)
	    {
	    	for (DataDomain dDomain : this.functionMappingMetadata.getDataDomainMap().values())
	    	{
	    		mapping.createAndLink(exprGroup, pivoteInGroup, 
	    			SequenceGenerator.createClusterDomainPort(dDomain.getName()), 
	    			SequenceGenerator.createClusterDomainPort(dDomain.getName())+ "_in1");
	    	}
	    }

	    List<String> exprPortNames = new ArrayList<String>(exprGroup.getAllPorts().size());
	    for (Port port : exprGroup.getAllPorts())
	    {
		exprPortNames.add(port.getName());
	    }

	    String columnName = null;
	    // Walks columnFunCntxtMap in column order. Only names present as expression ports are
	    // numbered, so skipped columns leave no gap: if the second of three columns is missing,
	    // the third column gets _in2.
	    Iterator<String> itr = this.columnFunCntxtMap.keySet().iterator();
	    int groupIndex = 1;
	    while (itr.hasNext())
	    {
		columnName = itr.next();
		if (exprPortNames.contains(columnName))
		{
		    List<FieldRecordFunctionContext> funCtxts = this.columnFunCntxtMap.get(columnName);
		    assert funCtxts != null;

		    String fieldKey = null;
		    ProfileableField field = null;
		    int i = 0;
		    // With inference contexts, a context carrying a function supplies its function key and
		    // field key. Otherwise the -1 constant from CFN_NON_EXISTENT is linked, and fieldKey
		    // stays null, which the assertions reject.
		    if (functionMappingMetadata.getSemanticDomainInferList().size() > 0)
		    {
			if (funCtxts.get(i).getFunctionDefinition() != null)
			{
			    mapping.createAndLink(exprGroup, pivoteInGroup, funCtxts.get(i).getFunctionKey(), "FUNCTION_KEY_SI_@@@" + "_in" + groupIndex);
			    fieldKey = funCtxts.get(i).getFieldkey();
			    field = ((FieldFunction) funCtxts.get(i).getFunctionDefinition()).getProfileField();
			}
			else
			{
			    mapping.createAndLink(exprGroup, pivoteInGroup, "CFN_NON_EXISTENT", "FUNCTION_KEY_SI_@@@" + "_in" + groupIndex);
			}
		    }
		    assert fieldKey != null;
		    assert field != null;
		    mapping.createAndLink(exprGroup, pivoteInGroup, fieldKey, "ColumnKey@@@"+ "_in" + groupIndex);

		    // The value input has a fixed precision of 255 and is linked from the expression port
		    // found by this field's column index.
		    Port colValue = pivoteInGroup.addPort(new PortImpl.Builder(pivoteInGroup, "ColumnValue@@@" + "_" + "1" + "_in" + groupIndex).setIsInput(true).setIsOutput(false).setType(Platform.stringDT).setPrecision(255).setScale(0).build());
		    mapping
		    .linkColumn(((GroupImpl) exprGroup).getPortMap().get("ColumnValue@@@"+ "_"
				+ functionGroup.getRuleSetBuilder()
					.getColumnIndex(field)), colValue);

		    groupIndex++;
		}
	    }

	    // The output has a single common set of ports; the numbered inputs collapse into these
	    // ports.
	    pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, "PROFILE_VERSION_KEY_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
	    pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, "PROFILE_RUN_KEY_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
	    pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, "FUNCTION_KEY_SI_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
	    pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, "ColumnKey@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
	    pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, "ColumnValue@@@" + "_" + "1" ).setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0).build());
	    
	    //source key out
	    pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, "SourceKey@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
	    
	    pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, "ROW_IDENTIFIER_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
	    pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, "VALUE_FREQ_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
	    
	    // In this stage, the cluster-domain outputs come before the data-domain outputs.
	    if(isAutoTask)
	    {
	    	for (DataDomain dDomain : this.functionMappingMetadata.getDataDomainMap().values())
	    	{
	    		pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, SequenceGenerator
	    			.createClusterDomainPort(dDomain.getName())).setIsInput(false).setIsOutput(true)
	    			.setType(Platform.integerDT).setPrecision(10).setScale(0).build());
	    	}
	    }
	    
	    for (DataDomain dDomain : this.functionMappingMetadata.getDataDomainMap().values())
	    {
		pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, SequenceGenerator
			.createDataDomainKeyPort(dDomain.getName())).setIsInput(false).setIsOutput(true)
			.setType(Platform.integerDT).setPrecision(10).setScale(0).build());
	    }
	    
	    pivoterTx.getPropertyMap().put("PARTITION_POINT_ENABLED@@@", new String("true"));
	    mapping.addTransformation(pivoterTx);
	    return pivoterTx;
	}

	/**
	 * Configures the pmdpvalfreq custom transformation with sort memory, a temp directory, a cap
	 * of 1000 values to load and a low-volume flag. Shared key ports feed the _in0 inputs. Each
	 * column present in the expression group feeds numbered _const, _freq and _value inputs. The
	 * output group holds the common layout plus the domain ports.
	 */
	private Transformation createSemanticValueFreqTx(Group exprGroup)
	{
	    Transformation valFreqTx = new TransformationImpl(mapping, Transformation.Type.eCustomTransformation, "t_DP_VAL_FREQ");
	    valFreqTx.setProperty("MODULE_NAME@@@", "pmdpvalfreq");
	    valFreqTx.setProperty("FUNCTION_NAME@@@", "dpvalfreq");
	    valFreqTx.setProperty("NSORT_MEM_SIZE", "64");
	    valFreqTx.setProperty("TEMP_DISKS", "$PMTempDir");
	    valFreqTx.setProperty("MAX_VAL_FREQ_TO_LOAD", "1000");
	    // The low-volume flag is written as "1" or "0" from the group's boolean.
	    valFreqTx.setProperty("LOW_VOLUME_FLAG@@@", functionGroup.getIsLowVolumeFlag() ? "1" : "0");

	    // The output group is created first but is kept only by the transformation. The loop at
	    // the end finds it again by skipping the input group.
	    new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", valFreqTx);
	    Group valFreqInGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", valFreqTx);

	    mapping.createAndLink(exprGroup, valFreqInGroup, "PROFILE_VERSION_KEY_@@@", "PROFILE_VERSION_KEY_@@@" + "_in0");
	    mapping.createAndLink(exprGroup, valFreqInGroup, "PROFILE_RUN_KEY_@@@", "PROFILE_RUN_KEY_@@@" + "_in0");
	    //source_key
	    mapping.createAndLink(exprGroup, valFreqInGroup, SequenceGenerator.createSourceIndex(recordIndex), "SourceKey@@@"+ "_in0");
	    
	    mapping.createAndLink(exprGroup, valFreqInGroup, "ROW_IDENTIFIER_@@@", "ROW_IDENTIFIER_@@@"+"_in0");
	    
	    for (DataDomain dDomain : this.functionMappingMetadata.getDataDomainMap().values())
	    {
		mapping.createAndLink(exprGroup, valFreqInGroup,
				SequenceGenerator.createDataDomainKeyPort(dDomain.getName()),
				SequenceGenerator.createDataDomainKeyPort(dDomain.getName())+"_in0");
	    }
	    
	    if(isAutoTask)
	    {
	    	for (DataDomain dDomain : this.functionMappingMetadata.getDataDomainMap().values())
	    	{
	    		mapping.createAndLink(exprGroup, valFreqInGroup,
	    				SequenceGenerator.createClusterDomainPort(dDomain.getName()),
	    				SequenceGenerator.createClusterDomainPort(dDomain.getName())+"_in0");
	    	}
	    }

	    List<String> exprPortNames = new ArrayList<String>(exprGroup.getAllPorts().size());
	    for (Port port : exprGroup.getAllPorts())
	    {
		exprPortNames.add(port.getName());
	    }

	    String columnName = null;
	    // Uses the same numbering as the pivoter: only columns present as expression ports are
	    // counted, in column order, starting at 1.
	    Iterator<String> itr = this.columnFunCntxtMap.keySet().iterator();
	    int groupIndex = 1;
	    while (itr.hasNext())
	    {
		columnName = itr.next();
		if (exprPortNames.contains(columnName))
		{
		    List<FieldRecordFunctionContext> funCtxts = this.columnFunCntxtMap.get(columnName);
		    assert funCtxts != null;
		    String fieldKey = null;
		    ProfileableField field = null;
		    int i = 0;
		    if (functionMappingMetadata.getSemanticDomainInferList().size() > 0)
		    {
			if (funCtxts.get(i).getFunctionDefinition() != null)
			{
			    mapping.createAndLink(exprGroup, valFreqInGroup, funCtxts.get(i).getFunctionKey(),
				    "FUNCTION_KEY_SI_@@@"+ "_in" + groupIndex + "_const");
			    fieldKey = funCtxts.get(i).getFieldkey();
			    field = ((FieldFunction) funCtxts.get(i).getFunctionDefinition()).getProfileField();
			}
			else
			{
			    mapping.createAndLink(exprGroup, valFreqInGroup, "CFN_NON_EXISTENT",
				    "FUNCTION_KEY_SI_@@@" + "_in" + groupIndex + "_const");
			}
		    }
		    assert fieldKey != null;
		    assert field != null;
		    // The frequency input is linked only when the expression group carries a
		    // VALUE_FREQ_@@@ port.
		    if(((GroupImpl) exprGroup).getPortMap().get("VALUE_FREQ_@@@") != null)
			mapping.createAndLink(exprGroup, valFreqInGroup, "VALUE_FREQ_@@@", "VALUE_FREQ_@@@" + "_in" + groupIndex + "_freq");
		    mapping.createAndLink(exprGroup, valFreqInGroup, fieldKey, "ColumnKey@@@" + "_in" + groupIndex + "_const");

		    // The raw passed-through column port feeds the _value input, not the string
		    // ColumnValue port.
		    mapping.createAndLink(exprGroup, valFreqInGroup, 
			    this.fieldElementMap.get(field).getName(), "ColumnValue@@@"+ "_" + "1" + "_in" + groupIndex	+ "_value");

		    // The name input is linked from ColumnName@@@_<columnIndex>, which createExpression
		    // adds for every field.
		    Port colName = valFreqInGroup.addPort(new PortImpl.Builder(valFreqInGroup, "ColumnName@@@" + "_" + "1" + "_in" + groupIndex + "_const")
								.setIsInput(true)
								.setIsOutput(false).setType(Platform.stringDT)
								.setPrecision(255)
								.setScale(0).build());

		    mapping.linkColumn(((GroupImpl) exprGroup).getPortMap().get("ColumnName@@@" + "_"
				+ functionGroup.getRuleSetBuilder()
					.getColumnIndex(field)), colName);

		    groupIndex++;
		}
	    }

	    for (Group valFreqOutGroup : valFreqTx.getGroups())
	    {
		if (valFreqOutGroup.getGroupType() == Group.GroupType.eInputGroup)
		{
		    continue;
		}

		valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, "PROFILE_VERSION_KEY_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
		valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, "PROFILE_RUN_KEY_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());

		// The function key output exists only when inference contexts exist, in line with the
		// function key inputs above.
		if (functionMappingMetadata.getSemanticDomainInferList().size() > 0)
		{
		    valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, "FUNCTION_KEY_SI_@@@").setIsInput(false)
			    								.setIsOutput(true)
			    								.setType(Platform.integerDT)
			    								.setPrecision(10)
			    								.setScale(0).build());
		}

		valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, "ColumnKey@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
		
		// The value output is two characters wider than the largest string length recorded by
		// createDimupdate; a maximum of 40 gives 42. If no field was measured, the starting value
		// of -1 gives 1.
		valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, "ColumnValue@@@" + "_" + "1" ).setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(maxColumnValuePrec+2).setScale(0).build());
		valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, "ColumnName@@@" + "_" + "1" ).setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0).build());
		valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, "SourceKey@@@").setIsInput(false).setIsOutput(true)
											.setType(Platform.integerDT)
											.setPrecision(10)
											.setScale(0).build());
		
		valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, "ROW_IDENTIFIER_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
		valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, "VALUE_FREQ_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
		
		for (DataDomain dDomain : this.functionMappingMetadata.getDataDomainMap().values())
	    {
		valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, SequenceGenerator
			.createDataDomainKeyPort(dDomain.getName())).setIsInput(false).setIsOutput(true)
			.setType(Platform.integerDT).setPrecision(10).setScale(0).build());
	    }
		
		if(isAutoTask)
	    {
	    	for (DataDomain dDomain : this.functionMappingMetadata.getDataDomainMap().values())
	    	{
	    		valFreqOutGroup.addPort(new PortImpl.Builder(valFreqOutGroup, SequenceGenerator
	    			.createClusterDomainPort(dDomain.getName())).setIsInput(false).setIsOutput(true)
	    			.setType(Platform.integerDT).setPrecision(10).setScale(0).build());
	    	}
	    }
		
	    }

	    valFreqTx.getPropertyMap().put("PARTITION_POINT_ENABLED@@@", new String("true"));
	    mapping.addTransformation(valFreqTx);
	    return valFreqTx;
	}
    }

    /**
     * Has the same shape as the non-SQL generator but works from column names only. Its expression
     * emits name literals and a constant frequency of 1, and a pivoter takes the place of the
     * value-frequency stage and forwards ColumnName ports.
     */
    private static class SemanticMetaDataGenerator extends SemanticGenerator
    {
	public SemanticMetaDataGenerator(Mapping mapping, FunctionGroup functionGroup)
	{
	    super(mapping, functionGroup);
	}

	/**
	 * Builds one pivoter pipe per source group. When no inference function applies, it returns
	 * null after the first dimupdate and expression have been added.
	 */
	@Override
	public List<Transformation> generateSourcePipes()
	{
	    List<Transformation> valFreqTxs = new ArrayList<Transformation>();
	    Transformation srcTx = createSource();
	    populateFunctionMappingMetadata();

	    exprTxList = new ArrayList<Transformation>(srcTx.getGroups().size());
	    for (int grpIndex = 0; grpIndex < srcTx.getGroups().size(); grpIndex++)
	    {
		Transformation dimupdateTx = null;
		dimupdateTx = createDimupdate(srcTx.getGroups().get(grpIndex));

		Transformation exprTx = createExpression(dimupdateTx.getGroups().get(1));
		exprTxList.add(exprTx);

		
		if (functionMappingMetadata.getSemanticDomainInferList().size() == 0)
		{
		    //No function is applicable return immediately
		    return null;
		}

		Transformation pivoterTx = createPivoter(exprTx.getGroups().get(0));
		valFreqTxs.add(pivoterTx);
	    }

	    mapping.setWeight(functionGroup.getColumns().size());
	    return valFreqTxs;
	}

	private Transformation createSource()
	{
	    return SourceCreatorSingleton.getInstance().getSourceCreator()
		    .createSource(functionGroup, record, this.fieldElementMap, mapping, false);
	}

	/**
	 * Adds the same ports as the non-SQL dimupdate, without the SOURCE_GROUP_KEY_INCR_VALUE
	 * setting for auto tasks.
	 */
	private Transformation createDimupdate(Group outputGroup)
	{
	    Transformation dimupdateTx = new TransformationImpl(mapping, Transformation.Type.eCustomTransformation,
		    "t_DP_DIMUPDATE");
	    dimupdateTx.setProperty("MODULE_NAME@@@", "idpdimupdate");
	    dimupdateTx.setProperty("FUNCTION_NAME@@@", "dimupdate");

	    Group dimupdateInputGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", dimupdateTx);
	    Group dimupdateOutputGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", dimupdateTx);

	    boolean isVerboseEnabled = this.functionGroup.isVerboseEnabled() && this.isVerboseEnabled();
	    for (ProfileableField field : profileableFields)
	    {
		StructuralFeature element = fieldElementMap.get(field);

		if(element != null && ((GroupImpl) outputGroup).getPortMap().get(element.getName()) != null)
		{		
			Port col = new PortImpl.Builder(dimupdateInputGroup, element.getName())
		    .setIsInput(true).setIsOutput(false).setType((DataType) element.getType())
		    .setPrecision(element.getPrecision()).setScale(element.getScale()).build();
			dimupdateInputGroup.addPort(col);
			dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, element.getName()).setIsInput(false).setIsOutput(true).setType((DataType) element.getType()).setPrecision(element.getPrecision()).setScale(element.getScale()).build());
			mapping.linkColumn(((GroupImpl) outputGroup).getPortMap().get(element.getName()), col);
		}
		
		List<FieldRecordFunctionContext> funCtxts = this.columnFunCntxtMap.get(this.fieldElementMap.get(field).getName());
		for (int i = 0; i < funCtxts.size(); i++)
		{
			if (funCtxts.get(i).getFunctionDefinition() != null)
		    {
			dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, funCtxts.get(i).getFunctionKey()).setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
		    }
		}
	
		//column index
		int columnIndex = functionGroup.getRuleSetBuilder().getColumnIndex(field);
		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, SequenceGenerator.createColKeyPort(this.recordIndex,  columnIndex)).setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());

		// These maxima feed the value-frequency stages of the other generators; no stage in this
		// generator reads the value maximum.
		int requiredPrecision = MappingGenUtil.getStringLengthForData(element);
	    // get the maximum column value and column name precision here, so that
	    // value frequency tx can use it.
	    if (element != null && maxColumnValuePrec < requiredPrecision)
	    {
		maxColumnValuePrec = requiredPrecision;
	    }

	    if (maxColumnNamePrec < field.getName().length()) 
	    {
		maxColumnNamePrec = field.getName().length();
	    }

	}
	    if (isVerboseEnabled)
	    {
	    	dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, SequenceGenerator
	    		.createSourceIdPort(recordIndex)).setIsInput(false).setIsOutput(true)
	    		.setType(Platform.integerDT).setPrecision(10).setScale(0).build());
		}

	    dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "PROFILE_VERSION_KEY_@@@").setIsInput(false)
	    														.setIsOutput(true)
	    														.setType(Platform.integerDT)
	    														.setPrecision(10).setScale(0).build());

	    dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "PROFILE_RUN_KEY_@@@").setIsInput(false)
												.setIsOutput(true)
												.setType(Platform.integerDT)
												.setPrecision(10).setScale(0).build());
	    
	    //source key
	    dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, SequenceGenerator.createSourceIndex(recordIndex)).setIsInput(false)
		    						.setIsOutput(true)
		    						.setType(Platform.integerDT)
		    						.setPrecision(10)
		    						.setScale(0).build());
		    			 
	    
	    for (DataDomain dDomain : this.functionMappingMetadata.getDataDomainMap().values())
	    {
		dimupdateOutputGroup.addPort(new PortImpl.Builder(
			dimupdateOutputGroup, SequenceGenerator.createDataDomainKeyPort(dDomain.getName()))
			.setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
	    }
	    
	    if(isAutoTask)
	    {
	    	for (DataDomain dDomain : this.functionMappingMetadata.getDataDomainMap().values())
	    	{
	    		dimupdateOutputGroup.addPort(new PortImpl.Builder(
	    			dimupdateOutputGroup, SequenceGenerator.createClusterDomainPort(dDomain.getName()))
	    			.setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
	    	}
	    }
	    
	    
	    mapping.addTransformation(dimupdateTx);
	    
	    ConnectInfo tgtConnectInfo = functionMappingMetadata.getTargetConnectInfo();
	    MappingGenUtil.addDimensionUpdateProperties( dimupdateTx, tgtConnectInfo,  functionGroup);
	    
	    return dimupdateTx;
	}

	private Transformation createExpression(Group outputGroup)
	{
	    Transformation exprTx = new TransformationImpl(mapping, Transformation.Type.eExpression, "t_DP_EXPRESSION");
	    Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, exprTx);
	    assert outputGroup.getGroupType() == Group.GroupType.eOutputGroup;

	    mapping.link(outputGroup, exprGroup);
	    List<String> exprPortNames = new ArrayList<String>(exprGroup.getAllPorts().size());
	    for (Port port : exprGroup.getAllPorts())
	    {
		exprPortNames.add(port.getName());
	    }

	    for (ProfileableField field : profileableFields)
	    {		
			exprGroup.addPort(new PortImpl.Builder(exprGroup, "ColumnName@@@" + "_" + functionGroup.getRuleSetBuilder().getColumnIndex(field)).setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0).setPortExpression("'"
												       + MappingGenUtil.escapeSingleQuote((String) fieldElementMap.get(field).getName()) + "'").build());
	    }

	    exprGroup.addPort(new PortImpl.Builder(exprGroup, "CFN_NON_EXISTENT").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).setPortExpression("-1").build());
	    exprGroup.addPort(new PortImpl.Builder(exprGroup, "ROW_IDENTIFIER_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).setPortExpression("1").build());
	    exprGroup.addPort(new PortImpl.Builder(exprGroup, "VALUE_FREQ_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).setPortExpression("1").build());
	    exprTx.getPropertyMap().put("PARTITION_POINT_ENABLED@@@", new String("true"));
	    mapping.addTransformation(exprTx);
	    return exprTx;
	}

	private Transformation createPivoter(Group exprGroup)
	{
	    Transformation pivoterTx = new TransformationImpl(mapping, Transformation.Type.eCustomTransformation, "t_DP_PVT");
	    pivoterTx.setProperty("MODULE_NAME@@@", "pmdppivoter");
	    pivoterTx.setProperty("FUNCTION_NAME@@@", "dppivoter");

	    Group pivoteOutGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", pivoterTx);
	    Group pivoteInGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", pivoterTx);

	    mapping.createAndLink(exprGroup, pivoteInGroup, "PROFILE_VERSION_KEY_@@@", "PROFILE_VERSION_KEY_@@@" + "_in1");
	    mapping.createAndLink(exprGroup, pivoteInGroup, "PROFILE_RUN_KEY_@@@", "PROFILE_RUN_KEY_@@@" + "_in1");
	    //source_key
	    mapping.createAndLink(exprGroup, pivoteInGroup, SequenceGenerator.createSourceIndex(recordIndex), "SourceKey@@@" + "_in1");	    
	    mapping.createAndLink(exprGroup, pivoteInGroup, "ROW_IDENTIFIER_@@@", "ROW_IDENTIFIER_@@@"+"_in1");
	    // VALUE_FREQ_@@@ is always present here, because createExpression sets it to the constant
	    // 1.
	    mapping.createAndLink(exprGroup, pivoteInGroup, "VALUE_FREQ_@@@", "VALUE_FREQ_@@@"+"_in1");
	    
	    for (DataDomain dDomain : this.functionMappingMetadata.getDataDomainMap().values())
	    {
		mapping.createAndLink(exprGroup, pivoteInGroup, 
			SequenceGenerator.createDataDomainKeyPort(dDomain.getName()), 
			SequenceGenerator.createDataDomainKeyPort(dDomain.getName())+ "_in1");
	    }
	    
	    if(isAutoTask)
	    {
	    	for (DataDomain dDomain : this.functionMappingMetadata.getDataDomainMap().values())
	    	{
	    		mapping.createAndLink(exprGroup, pivoteInGroup, 
	    			SequenceGenerator.createClusterDomainPort(dDomain.getName()), 
	    			SequenceGenerator.createClusterDomainPort(dDomain.getName())+ "_in1");
	    	}
	    }

	    List<String> exprPortNames = new ArrayList<String>(exprGroup.getAllPorts().size());
	    for (Port port : exprGroup.getAllPorts())
	    {
		exprPortNames.add(port.getName());
	    }

	    String columnName = null;
	    Iterator<String> itr = this.columnFunCntxtMap.keySet().iterator();
	    int groupIndex = 1;
	    while (itr.hasNext())
	    {
		columnName = itr.next();
		if (exprPortNames.contains(columnName))
		{
		    List<FieldRecordFunctionContext> funCtxts = this.columnFunCntxtMap.get(columnName);
		    assert funCtxts != null;

		    String fieldKey = null;
		    ProfileableField field = null;
		    int i = 0;
		    // Follows the same rule as the non-SQL pivoter: a context without a function links the
		    // -1 constant and leaves fieldKey null.
		    if (functionMappingMetadata.getSemanticDomainInferList().size() > 0)
		    {
			if (funCtxts.get(i).getFunctionDefinition() != null)
			{
			    mapping.createAndLink(exprGroup, pivoteInGroup, funCtxts.get(i).getFunctionKey(), "FUNCTION_KEY_SI_@@@" + "_in" + groupIndex);
			    fieldKey = funCtxts.get(i).getFieldkey();
			    field = ((FieldFunction) funCtxts.get(i).getFunctionDefinition()).getProfileField();
			}
			else
			{
			    mapping.createAndLink(exprGroup, pivoteInGroup, "CFN_NON_EXISTENT", "FUNCTION_KEY_SI_@@@" + "_in" + groupIndex);
			}
		    }
		    assert fieldKey != null;
		    assert field != null;
		    mapping.createAndLink(exprGroup, pivoteInGroup, fieldKey, "ColumnKey@@@"+ "_in" + groupIndex);

		    // The name input is linked from the expression's name port for this field's column
		    // index.
		    Port colName = pivoteInGroup.addPort(new PortImpl.Builder(pivoteInGroup, "ColumnName@@@" + "_" + "1" + "_in" + groupIndex).setIsInput(true).setIsOutput(false).setType(Platform.stringDT).setPrecision(255).setScale(0).build());
		    mapping
		    .linkColumn(((GroupImpl) exprGroup).getPortMap().get("ColumnName@@@"+ "_"
				+ functionGroup.getRuleSetBuilder()
					.getColumnIndex(field)), colName);

		    groupIndex++;
		}
	    }

	    pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, "PROFILE_VERSION_KEY_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
	    pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, "PROFILE_RUN_KEY_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
	    pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, "FUNCTION_KEY_SI_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
	    pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, "ColumnKey@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
	    pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, "ColumnName@@@" + "_" + "1" ).setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0).build());
	    
	    //source key out
	    pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, "SourceKey@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
	    
	    pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, "ROW_IDENTIFIER_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
	    pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, "VALUE_FREQ_@@@").setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
	    
	    for (DataDomain dDomain : this.functionMappingMetadata.getDataDomainMap().values())
	    {
		pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, SequenceGenerator
			.createDataDomainKeyPort(dDomain.getName())).setIsInput(false).setIsOutput(true)
			.setType(Platform.integerDT).setPrecision(10).setScale(0).build());
	    }
	    
	    if(isAutoTask)
	    {
	    	for (DataDomain dDomain : this.functionMappingMetadata.getDataDomainMap().values())
	    	{
	    		pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, SequenceGenerator
	    			.createClusterDomainPort(dDomain.getName())).setIsInput(false).setIsOutput(true)
	    			.setType(Platform.integerDT).setPrecision(10).setScale(0).build());
	    	}
	    }
	    
	    mapping.addTransformation(pivoterTx);
	    return pivoterTx;
	}
    }
    
    /**
     * Builds Hive pipes without a dimupdate. An expression computes every key as a constant taken
     * from the run detail's key maps, with fallbacks, and a union with one input group per field
     * turns each source row into one row per field.
     */
    private static class SemanticHiveGenerator extends SemanticGenerator
    {
    		/**
    		 * Supplies the version and run keys and the key maps for records, functions, fields
    		 * and data domains.
    		 */
    		private ProfilingRunDetail runDetail = null;
    		/**
    		 * When true, each VALUE port holds the quoted field name; otherwise it holds the
    		 * field's value as a string.
    		 */
    		private boolean isMetaData = false;
    		
		public SemanticHiveGenerator(Mapping mapping, FunctionGroup functionGroup,ProfilingRunDetail runDetail,boolean bMetaData)
		{
		    super(mapping, functionGroup);
		    this.runDetail = runDetail;
		    this.isMetaData = bMetaData;
		}
	
		/**
		 * Populates the metadata after the source is created. For each source group it builds the
		 * Hive expression and then the union. When no inference function applies, it returns null
		 * after the first expression has been added.
		 */
		@Override
		public List<Transformation> generateSourcePipes()
		{
		    List<Transformation> valFreqTxs = new ArrayList<Transformation>();
		    Transformation srcTx = createSource();
		    populateFunctionMappingMetadata();	    
		    exprTxList = new ArrayList<Transformation>(srcTx.getGroups().size());
		    for (int grpIndex = 0; grpIndex < srcTx.getGroups().size(); grpIndex++)
		   { 	
			Transformation dimupdateTx = null;
			dimupdateTx = createHiveDimupdate(srcTx.getGroups().get(grpIndex));
		
			if (functionMappingMetadata.getSemanticDomainInferList().size() == 0)
			{
			    //No function is applicable return immediately
			    return null;
			}
	
			// Group 0 is the expression's only group, so the union reads its indexed ports
			// directly.
			Transformation pivoterTx = createUnionPivoter((GroupImpl)dimupdateTx.getGroups().get(0));
			valFreqTxs.add(pivoterTx);
		    }

		mapping.setWeight(functionGroup.getColumns().size());
		return valFreqTxs;
		}

		private Transformation createSource()
		{
		    return SourceCreatorSingleton.getInstance().getSourceCreator()
			    .createSource(functionGroup, record, this.fieldElementMap, mapping, false);
		}

		/**
		 * Builds the expression transformation t_DP_HIVE_EXPRESSION. It holds constant decimal key
		 * ports, and each field gets its FUNCTION_KEY_SI_<n>, COLUMN_KEY_<n> and VALUE_<n> ports,
		 * numbered by the field's position starting at 1. Each data domain also gets a constant
		 * key port, and FREQ holds the constant 1. It also raises the precision maxima used by the
		 * union.
		 */
		private Transformation createHiveDimupdate(Group outputGroup)
		{
		
		    Transformation exprTx = new TransformationImpl(mapping, Transformation.Type.eExpression, "t_DP_HIVE_EXPRESSION");
		    Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, exprTx);
		    assert outputGroup.getGroupType() == Group.GroupType.eOutputGroup;

		    boolean isVerboseEnabled = this.functionGroup.isVerboseEnabled() && this.isVerboseEnabled();
		    // Fallback counters: function keys start at 1000 and column keys at 2000. Each counter
		    // advances after every port, whether or not the map supplied the key. For example, two
		    // fields with no map entries get 1000 and 1001 as function keys and 2000 and 2001 as
		    // column keys.
		    int functionIden = 1000;
		    int columnIden = 2000;
		    int index = 1;
		// PROFILE_VERSION_KEY
		    exprGroup.addPort(new PortImpl.Builder(exprGroup, HivePortConstants.PROFILE_VERSION_KEY)
						.setIsInput(false)
						.setIsOutput(true)
						.setType(Platform.decimalDT)
						.setPrecision(10)
						.setScale(0)
						.setPortExpression(runDetail.getProfileVersionKey() + "")
						.build());
		    exprGroup.addPort(new PortImpl.Builder(exprGroup, "PROFILE_RUN_KEY")
		    				.setIsInput(false)
		    				.setIsOutput(true)
		    				.setType(Platform.decimalDT)
		    				.setPrecision(10)
		    				.setScale(0)
		    				.setPortExpression(runDetail.getProfileRunKey() + "")
		    				.build());

		    // The source key is looked up by the name of this group's profileable record.
		    String recordName =	this.record.getName(); 
		    int recordRunKey;
		    // The record key is looked up by record name. When the record name is absent from the
		    // map, the fixed fallback 4000 is used.
		    if(runDetail.getRecordKeyMap().containsKey(recordName))
		    	recordRunKey = runDetail.getRecordKeyMap().get(recordName);
		    else
			   recordRunKey = 4000;

		    exprGroup.addPort(new PortImpl.Builder(exprGroup, "SOURCE_KEY")
					.setIsInput(false)
					.setIsOutput(true)
					.setType(Platform.decimalDT)
					.setPrecision(10)
					.setScale(0)
					.setPortExpression(recordRunKey + "")
					.build());
		    for (ProfileableField field : profileableFields)
		    {
			StructuralFeature element = fieldElementMap.get(field);
			    
			functionGroup.getRuleSetBuilder().getColumnIndex(field);
			List<FieldRecordFunctionContext> funCtxts = this.columnFunCntxtMap.get(this.fieldElementMap.get(field).getName());
			for (int i = 0; i < funCtxts.size(); i++)
			{
			    if (funCtxts.get(i).getFunctionDefinition() != null)
			    {
			    	FunctionDefinition funcDef = funCtxts.get(i).getFunctionDefinition();
			    	int runFuncKey;
			    	// The function key is looked up by the function definition's name.
			    	if(runDetail.getFunctionKeyMap().containsKey(funcDef.getName()))
			    		runFuncKey = runDetail.getFunctionKeyMap().get(funcDef.getName());
			    	else
			    		runFuncKey = functionIden;
			    	
			    	// The port is suffixed with the field's position, so FUNCTION_KEY_SI_2 belongs
			    	// to the second field in profileableFields.
			    	exprGroup.addPort(new PortImpl.Builder(exprGroup, "FUNCTION_KEY_SI_"+index)
							.setIsInput(false)
							.setIsOutput(true)
							.setType(Platform.decimalDT)
							.setPrecision(10)
							.setScale(0)
							.setPortExpression(runFuncKey + "")
							.build());
			    		functionIden++;
			    }
			}
	
			//column index
			String colNameKey = field.getProfileableRecord().getName() + "_" + field.getName();
			// The field key map is keyed by the record name and the field name joined by an
			// underscore; for example, record CUSTOMER and field EMAIL give CUSTOMER_EMAIL.
			int columnRunKey;
			if(runDetail.getFieldKeyMap().containsKey(colNameKey))
				columnRunKey = runDetail.getFieldKeyMap().get(colNameKey);
			else
				columnRunKey = columnIden;
			exprGroup.addPort(new PortImpl.Builder(exprGroup, "COLUMN_KEY_"+index)
								.setIsInput(false)
								.setIsOutput(true)
								.setType(Platform.decimalDT).setPrecision(10).setScale(0)
								.setPortExpression(columnRunKey + "")
								.build());
			columnIden++;
			
			// A value port is built only for fields present in the source output. The raw input
			// port is added and linked first, so that VALUE_<n> can refer to it by element name.
			if(element != null && ((GroupImpl) outputGroup).getPortMap().get(element.getName()) != null)
			{	
			   Port col = new PortImpl.Builder(exprGroup, element.getName())
				.setIsInput(true)
				.setIsOutput(false)
				.setType((DataType) element.getType())
				.setPrecision(element.getPrecision())
				.setScale(element.getScale()).build();
			    exprGroup.addPort(col);
			    mapping.linkColumn(((GroupImpl) outputGroup).getPortMap().get(element.getName()), col);
			    
			    // In metadata mode, VALUE_<n> is the quoted, escaped field name with precision
			    // 255.
			    if(this.isMetaData)
			    {
				    exprGroup.addPort(new PortImpl.Builder(exprGroup, "VALUE_"+index)
			    								.setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0)
			    								.setPortExpression("'" + MappingGenUtil.escapeSingleQuote((String) this.fieldElementMap
			    										.get(field).getName()) + "'")
			    								.build());
			    }
			    else
			    {
			    	// Otherwise the value goes through TO_CHAR when needsConversion is true, sized
			    	// by the string length for the data. Without conversion the element is used as
			    	// it is, at its own precision.
			    	String fieldExpr = element.getName();
				    if (MappingGenUtil.needsConversion(element))
					{
					    fieldExpr = "TO_CHAR(" + element.getName() + ")";
					    
					    exprGroup.addPort(new PortImpl.Builder(exprGroup, "VALUE_"+index)
									.setIsInput(false)
									.setIsOutput(true)
									.setType(Platform.stringDT)
									.setPrecision(
										MappingGenUtil.getStringLengthForData(element)
									    )
									.setScale(0)
									.setPortExpression(fieldExpr)
									.build()
									);
					}
					else
					{
					    exprGroup.addPort(new PortImpl.Builder(exprGroup, "VALUE_"+index)
										.setIsInput(false)
										.setIsOutput(true)
										.setType(Platform.stringDT)
										.setPrecision(element.getPrecision())
										.setScale(0)
										.setPortExpression(fieldExpr)
										.build());
					}
			    }
			    
			}

		
			// index advances for every field, whether or not its ports were added. This keeps
			// VALUE_<n>, COLUMN_KEY_<n> and FUNCTION_KEY_SI_<n> aligned with the union's Input<n>.
			index++;
			int requiredPrecision = MappingGenUtil.getStringLengthForData(element);
		    // get the maximum column value and column name precision here, so that
		    // value frequency tx can use it.
		    if (element != null && maxColumnValuePrec < requiredPrecision)
		    {
			maxColumnValuePrec = requiredPrecision;
		    }
	
		    if (maxColumnNamePrec < field.getName().length()) 
		    {
			maxColumnNamePrec = field.getName().length();
		    }

		}
	
		// Domain keys come from the run's domain key map. A missing domain takes the next free
		// index after the fields; with two fields, index is 3, so the first unmapped domain gets 3
		// and the next gets 4.
		int domainKey = 1;
		for (DataDomain dDomain : this.functionMappingMetadata.getDataDomainMap().values())
		{
			if(runDetail.getDataDomainKeyMap().containsKey(dDomain.getName()))
			   domainKey  = runDetail.getDataDomainKeyMap().get(dDomain.getName());
			else
			{
				domainKey = index;
				index++;
			}
			
			exprGroup.addPort(new PortImpl.Builder(
				exprGroup, "DATA_DOMAIN_KEY_"+ dDomain.getName())
				.setIsInput(false)
				.setIsOutput(true)
				.setType(Platform.decimalDT)
				.setPrecision(10)
				.setScale(0)
				.setPortExpression(domainKey + "")
				.build());
		}
		
		exprGroup.addPort(new PortImpl.Builder(exprGroup, "FREQ")
						.setIsInput(false)
						.setIsOutput(true)
						.setType(Platform.decimalDT)
						.setPrecision(10)
						.setScale(0)
						.setPortExpression("1")
						.build());
		mapping.addTransformation(exprTx);
		return exprTx;
	    }

	    /**
	     * Creates one input group per profileable field, in list order, and group n links the nth
	     * indexed ports to the common names. Shared keys, domain keys and FREQ go to every group.
	     * Because all groups are fed by the same expression, each source row leaves the union once
	     * per field: three fields give three rows per input row.
	     */
	    private Transformation createUnionPivoter(Group exprGroup)
	    {
			Transformation unionTx = new TransformationImpl(mapping, Transformation.Type.eUnionTransformation, "t_DP_UNION");
			unionTx.setProperty( "MODULE_NAME@@@", "pmuniontrans" );
			unionTx.setProperty( "FUNCTION_NAME@@@", "pmunionfunc" );
			Group unionOutGroup = new GroupImpl(Group.GroupType.eOutputGroup, "Output1", unionTx);
		    
		    // add ports in union group	
		    unionOutGroup.addPort(new PortImpl.Builder(unionOutGroup, HivePortConstants.PROFILE_VERSION_KEY)
		    						.setIsInput(false)
		    						.setIsOutput(true)
		    						.setType(Platform.decimalDT)
		    						.setPrecision(10)
		    						.setScale(0)
		    						.build());
		    unionOutGroup.addPort(new PortImpl.Builder(unionOutGroup, "PROFILE_RUN_KEY")
									.setIsInput(false)
									.setIsOutput(true)
									.setType(Platform.decimalDT)
									.setPrecision(10)
									.setScale(0)
									.build());
		    unionOutGroup.addPort(new PortImpl.Builder(unionOutGroup, "SOURCE_KEY")
									.setIsInput(false)
									.setIsOutput(true)
									.setType(Platform.decimalDT)
									.setPrecision(10)
									.setScale(0)
									.build());
		    unionOutGroup.addPort(new PortImpl.Builder(unionOutGroup, "FUNCTION_KEY_SI")
						.setIsInput(false)
						.setIsOutput(true)
						.setType(Platform.decimalDT)
						.setPrecision(10)
						.setScale(0)
						.build());
		    unionOutGroup.addPort(new PortImpl.Builder(unionOutGroup, "COLUMN_KEY")
						.setIsInput(false)
						.setIsOutput(true)
						.setType(Platform.decimalDT)
						.setPrecision(10)
						.setScale(0)
						.build());
		    // The VALUE output is sized by maxColumnValuePrec, which createHiveDimupdate sets
		    // before this method runs.
		    unionOutGroup.addPort(new PortImpl.Builder(unionOutGroup, "VALUE")
						.setIsInput(false)
						.setIsOutput(true)
						.setType(Platform.stringDT)
						.setPrecision(maxColumnValuePrec)
						.setScale(0)
						.build());
		    for (DataDomain dDomain : this.functionMappingMetadata.getDataDomainMap().values())
		    {
			unionOutGroup.addPort(new PortImpl.Builder(
				unionOutGroup, "DATA_DOMAIN_KEY_"+ dDomain.getName())
				.setIsInput(false)
				.setIsOutput(true)
				.setType(Platform.decimalDT)
				.setPrecision(10)
				.setScale(0)
				.build());
		    }
		    unionOutGroup.addPort(new PortImpl.Builder(unionOutGroup, "FREQ")
					.setIsInput(false)
					.setIsOutput(true)
					.setType(Platform.decimalDT)
					.setPrecision(10)
					.setScale(0)
					.setPortExpression("1")
					.build());
		    	
		    // add groups to union transformation
		    int groupIndex = 1;
		    for (ProfileableField field : profileableFields)
		    {
		    	// Input groups are named Input1, Input2 and so on, matching the index used for the
		    	// expression's numbered ports.
		    	Group unioninGroup = new GroupImpl(Group.GroupType.eInputGroup, "Input" + groupIndex, unionTx);
				
				// add link
				mapping.createAndLink(exprGroup, unioninGroup, HivePortConstants.PROFILE_VERSION_KEY, HivePortConstants.PROFILE_VERSION_KEY);
				mapping.createAndLink(exprGroup, unioninGroup, "PROFILE_RUN_KEY", "PROFILE_RUN_KEY");
				mapping.createAndLink(exprGroup, unioninGroup, "SOURCE_KEY", "SOURCE_KEY");
				// These three links pick the nth field's ports and feed them into the common
				// FUNCTION_KEY_SI, COLUMN_KEY and VALUE ports.
				mapping.createAndLink(exprGroup, unioninGroup, "FUNCTION_KEY_SI_" + groupIndex, "FUNCTION_KEY_SI");
				mapping.createAndLink(exprGroup, unioninGroup, "COLUMN_KEY_" + groupIndex, "COLUMN_KEY");
				mapping.createAndLink(exprGroup, unioninGroup, "VALUE_" + groupIndex, "VALUE");
				for (DataDomain dDomain : this.functionMappingMetadata.getDataDomainMap().values())
			    {
			    	mapping.createAndLink(exprGroup, unioninGroup, 
			    			"DATA_DOMAIN_KEY_"+ dDomain.getName(), 
			    			"DATA_DOMAIN_KEY_"+ dDomain.getName());
			    }
				mapping.createAndLink(exprGroup, unioninGroup, "FREQ", "FREQ");
				    
	
			groupIndex++;	
		    }
		    mapping.addTransformation(unionTx);
		    return unionTx;
	    }
	    
	    /**
	     * Builds a dppivoter custom transformation named PivoterCT, fed by linking every port of
	     * fromGroup. Its output declares the common integer key ports, a TYPE string of 10 and a
	     * VALUE string of 50.
	     */
	    private Transformation createHivePivoter(Group fromGroup)
	    {
			Transformation pivoterTx = new TransformationImpl(mapping, Transformation.Type.eCustomTransformation, "PivoterCT");
			pivoterTx.setProperty( "MODULE_NAME@@@", "pmdppivoter" );
			pivoterTx.setProperty( "FUNCTION_NAME@@@", "dppivoter" );
			Group pivoterInGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", pivoterTx);
			Group pivoterOutGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", pivoterTx);
			//creating link with expression transform
			mapping.link(fromGroup, pivoterInGroup);
			pivoterOutGroup.addPort(new PortImpl.Builder(
					pivoterOutGroup, HivePortConstants.PROFILE_VERSION_KEY)
					.setIsOutput(true).setType(Platform.integerDT).setPrecision(10).setScale(0).build());
			    pivoterOutGroup.addPort(new PortImpl.Builder(
			    		pivoterOutGroup, "PROFILE_RUN_KEY")
						.setIsOutput(true)
						.setType(Platform.integerDT)
						.setPrecision(10)
						.setScale(0)
						.build());
			    pivoterOutGroup.addPort(new PortImpl.Builder(
			    		pivoterOutGroup, "SOURCE_KEY")
						.setIsOutput(true)
						.setType(Platform.integerDT)
						.setPrecision(10)
						.setScale(0)
						.build());
			    pivoterOutGroup.addPort(new PortImpl.Builder(
			    		pivoterOutGroup, "FUNCTION_KEY_SI")
						.setIsOutput(true)
						.setType(Platform.integerDT)
						.setPrecision(10)
						.setScale(0)
						.build());
			    pivoterOutGroup.addPort(new PortImpl.Builder(
			    		pivoterOutGroup, "COLUMN_KEY")
						.setIsOutput(true)
						.setType(Platform.integerDT)
						.setPrecision(10)
						.setScale(0)
						.build());
			    pivoterOutGroup.addPort(new PortImpl.Builder(
			    		pivoterOutGroup, "TYPE")
						.setIsOutput(true)
						.setType(Platform.stringDT)
						.setPrecision(10)
						.setScale(0)
						.build());
			    pivoterOutGroup.addPort( ( new PortImpl.Builder(
			    		pivoterOutGroup, "VALUE"))
			    		.setIsOutput(true)
			    		.setType(Platform.stringDT)
			    		.setPrecision(50)
			    		.setScale(0)
			    		.build()
			    		);
			    // The pivoter is added to the mapping before it is returned, so the caller only
			    // has to link its output.
			    mapping.addTransformation(pivoterTx);
			    
			    return pivoterTx;
		    }
    }
}
