package com.valmeto.profiling.mapping.utils;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.sourcespec.DerivedFieldSet;
import com.valmeto.metadata.common.sourcespec.ExpressionSet;
import com.valmeto.metadata.common.sourcespec.RuleBinding;
import com.valmeto.metadata.common.sourcespec.RuleOutput;
import com.valmeto.metadata.common.types.Type;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.profile.AggregateFunction;
import com.valmeto.metadata.profile.Condition;
import com.valmeto.metadata.profile.DataDomainGroup;
import com.valmeto.metadata.profile.DistinctValueCountFunction;
import com.valmeto.metadata.profile.FieldFunction;
import com.valmeto.metadata.profile.FilterCriteria;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.InterSourceStructuralAnalysisFunction;
import com.valmeto.metadata.profile.Key;
import com.valmeto.metadata.profile.MultiRecordFunction;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileTuning;
import com.valmeto.metadata.profile.ProfileableDataDomain;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.RecordFunction;
import com.valmeto.metadata.profile.RedundancyAnalysisFunction;
import com.valmeto.metadata.profile.ReferentialIntegrityFunction;
import com.valmeto.metadata.profile.RowCountFunction;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.metadata.profile.VerbosePolicy;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecUtils;
import com.valmeto.platform.utils.sourcespecconverter.impl.SourceSpecUtilsImpl;
import com.valmeto.products.statistics.impl.utils.StatisticsHelperFactory;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.MappingColumnHint;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.sdk.metadata.profiling.ColFeature;
import com.valmeto.sdk.metadata.profiling.ProfilingUtils;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the DP_RULESET XML document in memory for one profile task. createRuleSet fills the
 * field, record and function caches along with the DOM, and the index getters and
 * getMetedataExtension read them afterwards.
 */
public class ProfileDOMRuleSetBuilder implements IDPRuleSetBuilder {

	protected final String repositoryName;
	protected final String parentIdentifier;
	protected String originatorName;

	/**
	 * Provides utility methods for dealing with SourceSpecs.
	 */
	private final SourceSpecUtils specUtil;
	
	/** Used to keep a cache of all fields and their types */
	private Map<ProfileableField,Type> fieldTypeMap = new HashMap<ProfileableField,Type>();

	/** The xmlRuleSet is an instance of Document that contains elements and methods for creating an XML document in memory */
	protected Document xmlRuleSet;
	
	/** The log is used to log exceptions */
	private static ProfilingLogger log = ProfilingLogger.getLogger(ProfileDOMRuleSetBuilder.class);
	
	/** The root is an element that represents the DP_RULESET tag */
	protected Element root;
	
	/** A map cache that stores field to index mappings for faster and easy access */
	protected Map<ProfileableField, String> recordIndexMap = new HashMap<ProfileableField, String>(1);
	protected Map<ProfileableField, String> fieldIndexMap = new HashMap<ProfileableField, String>(1);
	
	/** Map to store functions for a field for easy access */
	protected Map<ProfileableField, List<FieldFunction>> fieldFunctionMap = new LinkedHashMap<ProfileableField, List<FieldFunction>>(1);
	
	/** Map to store functions for a record for easy access */
	protected Map<ProfileableRecord,List<RecordFunction>> recordFunctionMap = new HashMap<ProfileableRecord,List<RecordFunction>>(1);
	
	/** Function to index mapping cache for easy index reference */
	protected Map<FunctionDefinition,Integer> functionDef2Index = new HashMap<FunctionDefinition,Integer>(1);

	/** Record to index mapping cache for easy index reference */
	protected Map<ProfileableRecord, Integer> record2Index = new HashMap<ProfileableRecord, Integer>(1);
	
	/**
	 * Constructor for creating a new ProfileDOMRuleSetBuilder. It always creates the <tt>specUtil</tt>.
	 * 
	 * @param repositoryName The name of the repository to which profile is being targeted.
	 * @param parentIdentifier The object id of the application which has generated this profile request.
	 */
	public ProfileDOMRuleSetBuilder(String repositoryName, String parentIdentifier) {
		this.repositoryName = repositoryName;
		this.parentIdentifier = parentIdentifier;
		specUtil = new SourceSpecUtilsImpl();
		try {
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			xmlRuleSet = docBuilder.newDocument();
		} catch (ParserConfigurationException e) {
			// The failure is only logged, and xmlRuleSet then stays null.
			log.error(e);
		}
	}
	
	/**
	 * Protected Constructor for ProfileDOMRuleSetBuilder.
	 * 
	 * @param repositoryName The name of the repository to which profile is being targeted.
	 * @param parentIdentifier The object id of the application which has generated this profile request.
	 * @param bCreateSourceSpecUtil boolean used to determine whether sourceSpecUtil object should be created 
	 * or not.
	 */
	protected ProfileDOMRuleSetBuilder(String repositoryName,
								       String parentIdentifier, 
								       boolean bCreateSourceSpecUtil) {
		this.repositoryName = repositoryName;
		this.parentIdentifier = parentIdentifier;
		// addSourceMetaData calls specUtil.extractSignature, so a subclass that passes false must
		// not reach that method without overriding it.
		specUtil = (bCreateSourceSpecUtil) ? new SourceSpecUtilsImpl() : null;
		try {
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			xmlRuleSet = docBuilder.newDocument();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void createRuleSet(ProfileTask profileTask) {
		
		List<FunctionDefinition> functionDefinitionList = new ArrayList<FunctionDefinition>(profileTask.getFunctionDefinitions().size());
		for (FunctionDefinition fDefn: profileTask.getFunctionDefinitions()) {
			if (fDefn.isEnabled()) {
				functionDefinitionList.add(fDefn);
			}
		}
		
		// This overload passes only enabled functions and no mapping hints. Every DP_COL therefore
		// gets an empty INFERRED_DATA_TYPE and no DP_FORMAT children.
		createRuleSet(profileTask, functionDefinitionList, profileTask.getProfileTunings(), profileTask.getSamplingPolicy(), Collections.<MappingTableHint>emptyList());
	}	
	
	/**
	 * Fills the caches and builds the DOM. The indices assigned here are what getFunctionIndex,
	 * getColumnIndex and getRecordIndex return afterwards.
	 */
	@Override
	@SuppressWarnings("boxing")
	public void createRuleSet(ProfileTask profileTask,
							  List<FunctionDefinition> functionDefinitions, 
							  List<ProfileTuning> profileTunings,
							  SamplingPolicy samplingPolicy,
							  List<MappingTableHint> mappingTableHints) {
		
		// Temp variables to hold each of different types of profile functions 
		FieldFunction fieldFunction = null;
		ProfileableField field = null;
		List<FieldFunction> fieldfunctionList = null;
		List<RecordFunction> recordfunctionList = null;
		RecordFunction recordFunction = null;
		
		boolean isInterSourceFunctionPresent = false;
		
		// Insertion order here fixes each record's DPSOURCE_INDEX, which addSourceMetaData
		// assigns.
		Set<ProfileableRecord> profileRecords = new LinkedHashSet<ProfileableRecord>();
		// This is a scratch list of the records touched by the current function. It is cleared
		// after each function so that records do not carry over to the next one.
		List<ProfileableRecord> profRecords = new ArrayList<ProfileableRecord>(2);
		
		Map<ProfileableRecord, List<FunctionDefinition>> source2FunctionDefinitionMap = new LinkedHashMap<ProfileableRecord, List<FunctionDefinition>>();
		
		//Fill the source2FunctionDefinitionMap so that function indices can be assigned per source
		
		for (FunctionDefinition funcDefinition: functionDefinitions) {
			if (funcDefinition instanceof FieldFunction) {
				profRecords.add(((FieldFunction) funcDefinition).
						getProfileField().getProfileableRecord());
			} else if (funcDefinition instanceof RecordFunction) {
				profRecords.add(((RecordFunction)funcDefinition).getProfileRecord());
			} else if (funcDefinition instanceof MultiRecordFunction) {
				// A multi-record function is listed under every record it spans, and it also
				// switches on the inter-source section.
				profRecords.addAll(((MultiRecordFunction) funcDefinition).getProfileRecords());
				isInterSourceFunctionPresent = true;
			}

			// construct a map of records to their mapped functions
			for (ProfileableRecord record : profRecords) {
				if (source2FunctionDefinitionMap.get(record) == null) {
					List<FunctionDefinition> functionDefs = new ArrayList<FunctionDefinition>();
					source2FunctionDefinitionMap.put(record, functionDefs);
					functionDefs.add(funcDefinition);
				}else{
					List<FunctionDefinition> functionDefs = source2FunctionDefinitionMap.get(record);
					functionDefs.add(funcDefinition);
				}
			}
			// add all the profileable records to a master list of records
			profileRecords.addAll(profRecords);
			profRecords.clear();
		}
		
		/*
		 * Each enabled function gets a single index, assigned in source order.
		 * The indices to functions start from 0.
		 */
		//set the Map functionDef2Index that holds function Item to function index.	
		Set<ProfileableRecord> keySet = source2FunctionDefinitionMap.keySet();
		Iterator<ProfileableRecord> keySetIterator = keySet.iterator();
		int functionIndex = 0;
		while(keySetIterator.hasNext()){
			ProfileableRecord profileRecord = keySetIterator.next();
			for(FunctionDefinition funcDef: source2FunctionDefinitionMap.get(profileRecord)) {
				if(null == functionDef2Index.get(funcDef) && funcDef.isEnabled()) {
					functionDef2Index.put(funcDef, functionIndex);
					functionIndex++;
				}
			}
		}
		ProfileableRecord singleRecord = null;
		
		/* The following code is to extract all functions. 
		 * The fieldFunctionMap is used to store field level functions.
		 * The recordFunctionMap is used to store record level functions.
		 */
		for (FunctionDefinition functionDefinition: functionDefinitions) {
			if ( functionDefinition instanceof FieldFunction) {
				fieldFunction = (FieldFunction) functionDefinition;
				field = fieldFunction.getProfileField();
				fieldfunctionList = fieldFunctionMap.get(field);
				if (fieldfunctionList == null) {
					fieldfunctionList = new ArrayList<FieldFunction>();
					fieldFunctionMap.put(field, fieldfunctionList);
				}
				fieldfunctionList.add(fieldFunction);
			} else if ( functionDefinition instanceof RecordFunction) {
				recordFunction = (RecordFunction) functionDefinition;
				singleRecord = recordFunction.getProfileRecord();
				recordfunctionList = recordFunctionMap.get(singleRecord);
				if(recordfunctionList == null) {
					recordfunctionList = new ArrayList<RecordFunction>();
					recordFunctionMap.put(singleRecord, recordfunctionList);
				}
				recordfunctionList.add(recordFunction);
			}
		}
		
		// add header section
		root = addRuleSetHeader(profileTask);
		
		// This call must come before the source, column, inter-source and verbose sections,
		// because it fills fieldTypeMap, recordIndexMap, fieldIndexMap and record2Index, which
		// those sections read. It must also come after fieldFunctionMap is filled, because
		// STAT_KEY is only looked up when field functions exist.
		List<Element> dpSources = addSourceMetaData(profileRecords, mappingTableHints);
		for (Element dpSource: dpSources) {
			root.appendChild(dpSource);	
		}
		
		// add source function section
		List<Element> srcFunctions = addSrcFunction();
		for (Element srcFunction: srcFunctions) {
			root.appendChild(srcFunction);
		}
		
        // add column function section
		List<Element> colFunctions = addColFunction();
		for (Element colFunction : colFunctions) {
			root.appendChild(colFunction);
		}
		
		// add inter-source function section
		if (isInterSourceFunctionPresent) {
			// The whole function list is passed, and addInterSrcFunction picks out the
			// inter-source functions by function type.
			root.appendChild(addInterSrcFunction(functionDefinitions));
		}

		// add verbose mode for fields that has options which need reporting of rows for function
		root.appendChild(addColVerboseList(profileRecords));
		root.appendChild(addSamplingType(samplingPolicy));
		List<Element> dataDomains = addDataDomain(profileTask.getSelectedDomains());
		
		for(Element dataDomain : dataDomains) {
			root.appendChild(dataDomain);
		}
		
		//add the rootChild to the xmlRoot
		
		xmlRuleSet.appendChild(root);
	}
	

	/**
	 * Method to add details about the type of sampling to be used for the ProfileTask.
	 * 
	 * @param samplingPolicy Policy to sample data.
	 * @return Element DP_SAMPLING_TYPE with appropriate attributes
	 */
	protected Element addSamplingType(SamplingPolicy samplingPolicy) {
		// samplingPolicy must not be null, and SAMPLING_VALUE carries its percentage as text.
		Element samplingType = xmlRuleSet.createElement("DP_SAMPLING_TYPE");
		samplingType.setAttribute("SAMPLING_TYPE", samplingPolicy.getSamplingType());
		samplingType.setAttribute("SAMPLING_VALUE", String.valueOf(samplingPolicy.getSamplingPercentage()));
		return  samplingType;			
	}
	
	/**
	 * Method to add source meta data such as the source columns and other details to the source
	 * All the sources which are having filter criteria are marked as filter condition 
	 * 
	 * @see com.valmeto.profiling.mapping.utils.ProfileDOMRuleSetBuilder#add_DP_COL_Element(String dataType, String dpSourceIndex, String index, String name, String iDatatype, List<ColFeature> colFeatures)
	 * 
	 * @param profileRecordList A collection of source records used in the Profile Task.
	 * @param mappingHints Meta data about the fields of the source.
	 * @return List of element DP_SOURCE with appropriate attributes populated for the source
	 */
	@SuppressWarnings("boxing")
	protected List<Element> addSourceMetaData(Collection<ProfileableRecord> profileRecordList,
			List<MappingTableHint> mappingHints) {
		
		int recordIndex = 0;
		int columnIndex = 0;
		List<Element> sourceMetaData = new ArrayList<Element>();	
		
		IMFRuntime imfRuntime = IMFRuntime.getInstance();
		
		for (ProfileableRecord record: profileRecordList) {
			SourceSpecSignature signature = specUtil.extractSignature(record.getSourceSpec());
			Set<SourceSpecSignature.SourceOutputField> srcFields = signature.getSourceOutputFields();
			Set<SourceSpecSignature.FieldProcessor> derivedFieldSets = signature.getDerivedFieldSets();
			
			// With mangled names the signature's logical name is matched, otherwise the physical
			// name. The match against profileable field names ignores case and stops at the first
			// hit.
			boolean isUseMangledName = ProfileCommonUtility.isUseMangledName(record.getSourceSpec());
			
			// Each profileable field must be matched here by a source output or a derived output.
			// Later sections read its type from fieldTypeMap and call getName on it.
			for (SourceSpecSignature.SourceOutputField field : srcFields){
				String srcOutputFieldName = isUseMangledName ? field.getName() : field.getPhysicalName();
		
				for(ProfileableField profileableField : record.getProfileableFields()) {
					if(profileableField.getName().equalsIgnoreCase(srcOutputFieldName)) {
						fieldTypeMap.put(profileableField, field.getType());
						break;
					}
				}
			}
			
			// Derived outputs are mapped after the source fields, so a derived output with a
			// matching name replaces the type recorded for the source field.
			for(SourceSpecSignature.FieldProcessor fieldSet : derivedFieldSets) {
				for(SourceSpecSignature.ProcessorOutputField output : fieldSet.getOutputFields()) {
					for(ProfileableField profileableField : record.getProfileableFields()) {
						if(profileableField.getName().equalsIgnoreCase(output.getName())) {
							fieldTypeMap.put(profileableField, output.getType());
							break;
						}
					}
				}
			}

		
			// Name, dbd name, SourceID, filter used, Statistics key, PR_ID
			String dsoName = ProfileCommonUtility.getSourceName(record);			
			String dsIdentity = ProfileCommonUtility.getDatasourceIdentity(record);
			String filterCondition = "0";
			
			// FILTER_USED is "1" as soon as one enabled filter exists. It stays "0" when there are
			// no filters or all of them are disabled.
			for (FilterCriteria filter : record.getSourceFilters()) {
				if (filter.isEnabled()) {
					filterCondition = "1";
					break;
				}
			}
			String statKey = "";
			
			// The statistics key is only looked up when at least one field function exists. Any
			// exception from the helper leaves the key empty, and a null key is turned into "".
			if (!fieldFunctionMap.keySet().isEmpty()) {
				DataSourceOperation dso = ProfileCommonUtility.getDSO(record);
				if (null != dso) {
					try {
						statKey = StatisticsHelperFactory.getStatisticsHelper(dso).getStatisticsKey();
					} catch (Exception exe) {
					}
					if (null == statKey) {
						statKey = "";
					}
				}
 			}
			String profileableRecordId = imfRuntime.identityToString(imfRuntime.getIObjectInfo(record).getIdentity());
					
			// Connection name and source type of the record are passed along with the source
			String connectionName = MappingGenUtil.getConnectionName(record);
			ProfileCommonUtility.getDSO(record);
			
			Element dpSource = xmlRuleSet.createElement("DP_SOURCE");
			dpSource.setAttribute("DBD_NAME", dsIdentity);
			dpSource.setAttribute("DPSOURCE_INDEX", Integer.toString(recordIndex));
			dpSource.setAttribute("NAME", dsoName);
			// IS_RELATIONAL is "1" only for a relational connection whose source spec has no
			// derived field sets.
			dpSource.setAttribute("IS_RELATIONAL", 
					(record.getSourceSpec().getDerivedFieldSets().size() == 0 && ProfileCommonUtility.isRelationalConnection(record) ? "1" : "0"));
			dpSource.setAttribute("SOURCE_ID", dsIdentity);
			dpSource.setAttribute("FILTER_USED", filterCondition);
			dpSource.setAttribute("STAT_KEY", statKey);					
			dpSource.setAttribute("PR_ID", profileableRecordId);	
			dpSource.setAttribute("PR_NAME", (record.getName()));
			dpSource.setAttribute("CONNECTION_NAME", connectionName);
			dpSource.setAttribute("SOURCE_TYPE", MappingGenUtil.getDSCanonicalName(record));
			
			List<ProfileableField> fieldList = record.getProfileableFields();
			// Column indices restart at 0 for each source, so INDEX is the field's position within
			// its own record.
			columnIndex = 0;
			MappingTableHint tableHint = null;

			// The first hint whose source id equals the data source identity is used. With no
			// match, no column of this source gets an inferred type or formats.
			for (MappingTableHint hint : mappingHints) {
				if (hint.getSourceId().equals(dsIdentity)) {
					tableHint = hint;
					break;
				}
			}
			
			List<ColFeature> colFeatures = Collections.emptyList();
			
			// If the column features cannot be read, the list stays empty and every
			// NATIVE_DATA_TYPE falls back to the column's data type.
			try {
				colFeatures = ProfilingUtils.getColFeaturesFromSourceSpec(record.getSourceSpec());
			} catch (RuntimeException e) {
				
			}
			
			for (ProfileableField field : fieldList) {
				
				DataType dataType = (DataType) fieldTypeMap.get(field);
				MappingColumnHint colHint = tableHint == null ? null :  tableHint.getFieldHint(field.getName());
				// Without a column hint an empty INFERRED_DATA_TYPE is still written, because
				// add_DP_COL_Element skips the attribute only for null.
				Element dpCol = add_DP_COL_Element(dataType.getName(), Integer.toString(recordIndex), Integer.toString(columnIndex), field.getName(), colHint == null ? "" : parseInferredDataType(colHint.getInferredDataType()), colFeatures);
				dpSource.appendChild(dpCol);
				if(colHint != null) {
					// getFormats yields at most one format.
					List<String> formats = getFormats(colHint.getInferredDataType());
					for (String format : formats) {
						Element dpFormat = xmlRuleSet.createElement("DP_FORMAT");
						dpFormat.setAttribute("FORMAT", format);
						dpCol.appendChild(dpFormat);
					}
				}
				// These indices are stored as strings because they go straight into DP_COL
				// attributes; getColumnIndex parses them back.
				recordIndexMap.put(field, String.valueOf(recordIndex));
				fieldIndexMap.put(field, String.valueOf(columnIndex));
				columnIndex++;
			}
			
			sourceMetaData.add(dpSource);
			record2Index.put(record, recordIndex);
			recordIndex++;
		}
		return sourceMetaData;	
	}	
		
	/**
	 * Method to add all the verbose columns as a single list for all the sources.
	 * 
	 * @param profileableRecords
	 * @return Element DP_VERBOSE_COL_LIST containing a DP_COL for every verbose field
	 */
	protected Element addColVerboseList(Collection<ProfileableRecord> profileableRecords) {
		
		Element colVerboseList = xmlRuleSet.createElement("DP_VERBOSE_COL_LIST");
		// To add all the verbose columns as a single list for all the sources.
		List<ProfileableField> profileableFieldList = getVerboseFields(profileableRecords);
			
		for (ProfileableField profileableField : profileableFieldList) {
			// This relies on the type and index caches filled by addSourceMetaData. No column
			// features are passed, so verbose columns carry no NATIVE_DATA_TYPE.
			DataType dataType = (DataType) fieldTypeMap.get(profileableField);
			Element dpCol = add_DP_COL_Element(dataType.getName(),
					recordIndexMap.get(profileableField), fieldIndexMap
							.get(profileableField), profileableField.getName(),
							null);
			colVerboseList.appendChild(dpCol);
		}
		return colVerboseList;
	}
	

	/**
	 * Helper method to add data to the DP_COL Element.
	 * 
	 * The DP_COLS are associated with the input of a function, such as a unary field function, 
	 * a record function, a key relationship function, or a pattern frequency function. 
	 * 
	 * For example: 
	 * <pre>
	 * <DP_COL DATATYPE="string" DPSOURCE_INDEX="2" INDEX="0" NAME="CATEGORY"/>
	 * <DP_COL DATATYPE="string" DPSOURCE_INDEX="1" INDEX="1" NAME="PNAME"/>
	 * </pre>
	 * 
	 * @param datatype Data type of the field
	 * @param dpSourceIndex Index of the source to which this field belongs to
	 * @param index Index of the field itself
	 * @param name Name of the field
	 * @param iDatatype Inferred datatype of the field
	 * @return Element DP_COL with the appropriate attributes
	 */
	protected Element add_DP_COL_Element(String datatype,
			String dpSourceIndex, String index, String name, String iDatatype) {
		// Passing null column features means no NATIVE_DATA_TYPE attribute is written.
		return add_DP_COL_Element(datatype, dpSourceIndex, index, name, iDatatype, null);
	}
	
	/**
	 * Helper method to add data to the DP_COL Element.
	 * 
	 * The DP_COLS are associated with the input of a function, such as a unary field function, 
	 * a record function, a key relationship function, or a pattern frequency function. 
	 * 
	 * For example: 
	 * <pre>
	 * <DP_COL DATATYPE="string" DPSOURCE_INDEX="2" INDEX="0" NAME="CATEGORY"/>
	 * <DP_COL DATATYPE="string" DPSOURCE_INDEX="1" INDEX="1" NAME="PNAME"/>
	 * </pre>
	 * 
	 * @param datatype Data type of the field
	 * @param dpSourceIndex Index of the source to which this field belongs to
	 * @param index Index of the field itself
	 * @param name Name of the field
	 * @param iDatatype Inferred datatype of the field
	 * @param columnFeatures List of ColFeature objects used to find the native data type of the field;
	 * when null, no NATIVE_DATA_TYPE attribute is written
	 * @return Element DP_COL with the appropriate attributes
	 */
	protected Element add_DP_COL_Element(String datatype,
			String dpSourceIndex, String index, String name, String iDatatype, List<ColFeature> columnFeatures) {

		Element dpCol = xmlRuleSet.createElement("DP_COL");
		dpCol.setAttribute("DATATYPE", datatype);
		dpCol.setAttribute("DPSOURCE_INDEX", dpSourceIndex);
		dpCol.setAttribute("INDEX", index);
		dpCol.setAttribute("NAME", name);
		if (iDatatype != null) {
			dpCol.setAttribute("INFERRED_DATA_TYPE", iDatatype);
		}

		if (columnFeatures != null) {
			boolean isPresent = false;

			for (ColFeature colFeature : columnFeatures) {
				
				// A column found through the feature's column feature takes precedence over the
				// feature's own column. Names compare case-sensitively, and the first match sets
				// NATIVE_DATA_TYPE.
				if (colFeature.getColumnFeature() != null && colFeature.getColumnFeature().getColumn() != null
						&& name.equals(colFeature.getColumnFeature().getColumn().getName())) {
					dpCol.setAttribute("NATIVE_DATA_TYPE", colFeature.getColumnFeature().getColumn().getType().getName());
					isPresent = true;
					break;
				} else if (colFeature.getColumn() != null && name.equals(colFeature.getColumn().getName())) {
					dpCol.setAttribute("NATIVE_DATA_TYPE", colFeature.getColumn().getType().getName());
					isPresent = true;
					break;
				}
			}

			// When no feature names this column, the native type repeats the given data type.
			if (!isPresent) {
				dpCol.setAttribute("NATIVE_DATA_TYPE", datatype);
			}
			
			return dpCol;
		}

		return dpCol;
	}
	
	/**
	 * Helper method to retrieve the list of verbose fields from the collection of profileable records.
	 * 
	 * @param profileableRecords Collection of all the profileable record used in the profile
	 * @return the fields of all the records that are marked verbose
	 */
	protected List<ProfileableField> getVerboseFields(
												Collection<ProfileableRecord> profileableRecords) {
		List<ProfileableField> fields = new ArrayList<ProfileableField>();
		
		for (ProfileableRecord record : profileableRecords) {
			for (ProfileableField field : record.getProfileableFields()) {
				if (field.isVerbose()) {
					fields.add(field);
				}
			}
		}
		
		return fields;
	}
	
	/**
	 * Helper method to generate the header section for the XML
	 * 
	 * @param profileTask Input object which is the description of the profiling task required
	 * @return Element DP_RULESET with the appropriate attributes 
	 */
	protected Element addRuleSetHeader(ProfileTask profileTask) {
		String profileId = MappingGenUtil.getProfileId(profileTask);
		// The ".000000" in the pattern is literal text, so the fractional seconds are always six
		// zeros. A new formatter is made per call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.000000");
		Element dpRuleSet = xmlRuleSet.createElement("DP_RULESET");

		dpRuleSet.setAttribute("DESCRIPTION", "");
		// Every rule set built here is marked as a custom profile.
		dpRuleSet.setAttribute("ISCUSTOM_PROFILE", Integer.toString(1));
		dpRuleSet.setAttribute("NAME", profileTask.getName());
		dpRuleSet.setAttribute("REPO_NAME", repositoryName);
		dpRuleSet.setAttribute("TIME_CREATED", formatter.format(profileTask.getTimeLastSaved()));
		dpRuleSet.setAttribute("PROFILE_ID", profileId);
		dpRuleSet.setAttribute("PARENT_ID", parentIdentifier);

		dpRuleSet.setAttribute("VERSION", "1.0");
		return dpRuleSet;
	}	
	
	/**
	 * Helper method to add all the source functions.
	 * 
	 * @return List of DP_SFUNCTION elements, one per record, holding SFN_ROWCOUNT, SFN_CANDIDATE_KEY_EVAL
	 * or SFN_FN_DEPENDENCY elements
	 */
	protected List<Element> addSrcFunction() {
		
		if( !recordFunctionMap.keySet().isEmpty() ) {
			ProfileableRecord record = null;
			List<RecordFunction> functionDefinitionList = null;
			List<ProfileableField> columns = null;
			List<Element> srcFunction = new ArrayList<Element>();
			Iterator<ProfileableRecord> iterator = recordFunctionMap.keySet().iterator();
			
			while (iterator.hasNext()) {
				record = iterator.next();
				String dsoName = ProfileCommonUtility.getSourceName(record);
				String dsIdentity = ProfileCommonUtility.getDatasourceIdentity(record);
				functionDefinitionList = recordFunctionMap.get(record);
	
				String filterCondition = "0";
				
				for (FilterCriteria filter : record.getSourceFilters()) {
					if (filter.isEnabled()) {
						filterCondition = "1";
						break;
					}
				}
				
				Element dpSfunction = xmlRuleSet.createElement("DP_SFUNCTION");
				Element dpSource = xmlRuleSet.createElement("DP_SOURCE");
				dpSource.setAttribute("DBD_NAME", dsIdentity);
				// The record already has an index, because the record of every record function was
				// passed to addSourceMetaData.
				dpSource.setAttribute("DPSOURCE_INDEX", Integer.toString(record2Index.get(record)));
				dpSource.setAttribute("NAME", dsoName);
				dpSource.setAttribute("IS_RELATIONAL", ProfileCommonUtility.isRelationalConnection(record) ? "1" : "0");
				dpSource.setAttribute("SOURCE_ID", dsIdentity);
				dpSource.setAttribute("FILTER_USED", filterCondition);
						
				columns = record.getProfileableFields();
				for(ProfileableField profileableField : columns) {
					DataType dataType = (DataType) fieldTypeMap.get(profileableField);
					Element dpCol = add_DP_COL_Element(dataType.getName(), recordIndexMap.get(profileableField), fieldIndexMap.get(profileableField), profileableField.getName(), null);
					dpSource.appendChild(dpCol);
				}
				
				dpSfunction.appendChild(dpSource);
				Integer functionIndex = null;
				
				for (RecordFunction recordFunction : functionDefinitionList) {
					functionIndex = functionDef2Index.get(recordFunction);
					
					// Disabled functions got no index in createRuleSet and are skipped here.
					if (!recordFunction.isEnabled()) {
						continue;
					}
					
					// Function types other than the three below add nothing to DP_SFUNCTION.
					if("SFN_ROWCOUNT".equals(recordFunction.getFunctionType())) {
						Element sfnRowCount = xmlRuleSet.createElement("SFN_ROWCOUNT");
						sfnRowCount.setAttribute("DESCRIPTION", "");
						sfnRowCount.setAttribute("INDEX", Integer.toString(functionIndex));
						sfnRowCount.setAttribute("NAME",  recordFunction.getName());
						
						List<ProfileableField> groupByFields = ((RowCountFunction)recordFunction).getGroupByFields();
						addGroupByColums( groupByFields);
						dpSfunction.appendChild(sfnRowCount);
					}else if("SFN_CANDIDATE_KEY_EVAL".equals(recordFunction.getFunctionType()))	{
						Element sfnCandidateKeyEval = xmlRuleSet.createElement("SFN_CANDIDATE_KEY_EVAL");
						sfnCandidateKeyEval.setAttribute("DESCRIPTION", "");
						sfnCandidateKeyEval.setAttribute("INDEX", Integer.toString(functionIndex));
						sfnCandidateKeyEval.setAttribute("NAME",  recordFunction.getName());
						// NUM_COL_COMBS is always written as "1".
						sfnCandidateKeyEval.setAttribute("NUM_COL_COMBS", "1");
						
						List<ProfileableField> selectedFieldsList = recordFunction.getSelectedFields();
								
						for (ProfileableField field : selectedFieldsList) {
							DataType dataType = (DataType) fieldTypeMap.get(field);
							Element dpCol = add_DP_COL_Element(dataType.getName(), recordIndexMap.get(field), fieldIndexMap.get(field), field.getName(), null);
							sfnCandidateKeyEval.appendChild(dpCol);
						}
						dpSfunction.appendChild(sfnCandidateKeyEval);	
					}else if("SFN_FN_DEPENDENCY".equals(recordFunction.getFunctionType()))	{
						Element sfnFnDependency = xmlRuleSet.createElement("SFN_FN_DEPENDENCY");
						sfnFnDependency.setAttribute("DESCRIPTION", "");
						sfnFnDependency.setAttribute("INDEX", Integer.toString(functionIndex));
						sfnFnDependency.setAttribute("NAME", recordFunction.getName());
						List<ProfileableField> selectedFieldsList = recordFunction.getSelectedFields();
					
						for (ProfileableField field : selectedFieldsList) {
							DataType dataType = (DataType) fieldTypeMap.get(field);
							Element dpCol = add_DP_COL_Element(dataType.getName(), recordIndexMap.get(field), fieldIndexMap.get(field), field.getName(), null);
							sfnFnDependency.appendChild(dpCol);
						}
						dpSfunction.appendChild(sfnFnDependency);
					}
				}
				srcFunction.add(dpSfunction);			
			}
			return srcFunction;	
		}
		return new ArrayList<Element>();
	}
	
	/**
	 * Helper method to add all <tt>CFN_*</tt> column functions.
	 * 
	 * @return List of elements DP_CFUNCTION with the appropriate attributes
	 */
	protected List<Element> addColFunction() {
		
		if(!fieldFunctionMap.keySet().isEmpty()) {
			
			List<Element> colFunction = new ArrayList<Element>();
				
			for (ProfileableField field: fieldFunctionMap.keySet()) {
				
				List<FieldFunction> functionDefinitionList = fieldFunctionMap.get(field);
				// Every field with functions gets one DP_CFUNCTION, even when all of its functions
				// are disabled or of an unknown type; it then holds only its DP_COL.
				Element dpCfunction = xmlRuleSet.createElement("DP_CFUNCTION");
				DataType dataType = (DataType) fieldTypeMap.get(field);
				Element dpCol = add_DP_COL_Element(dataType.getName(),recordIndexMap.get(field), fieldIndexMap.get(field), field.getName(), null);
				dpCfunction.appendChild(dpCol);
				Integer functionIndex = null;
				
				for (FieldFunction definition: functionDefinitionList) {
					functionIndex = functionDef2Index.get(definition);
					
					// Disabled functions got no index in createRuleSet and are skipped here.
					if (definition.isEnabled()) {
						
						if( "CFN_DISTINCT".equals(definition.getFunctionType()))	{
							
							DistinctValueCountFunction dvcFunction = (DistinctValueCountFunction)definition;
							
							// Popping up Rows is enabled, if the verbosity for this field is other than NO_ROWS
							String loadRows = definition.getVerbosePolicy() != VerbosePolicy.NO_ROW ? "YES" : "NO" ;
							String verbosity = definition.getVerbosePolicy() != VerbosePolicy.NO_ROW ? "VERBOSE" : "NORMAL";
						
							Element cfnDistinct = xmlRuleSet.createElement("CFN_DISTINCT");
							cfnDistinct.setAttribute("DESCRIPTION", "");
							cfnDistinct.setAttribute("INDEX", Integer.toString(functionIndex));
							cfnDistinct.setAttribute("LOAD_SOURCE_ROW", loadRows);
							cfnDistinct.setAttribute("MODE", verbosity);
							cfnDistinct.setAttribute("NAME", definition.getName());
							
							List<ProfileableField> groupByFields = dvcFunction.getGroupByFields();
							addGroupByColums( groupByFields);
							Element dpRule = xmlRuleSet.createElement("DP_RULE");
							// RULE is the rule or expression name for a virtual field, and it is
							// empty for any other field.
							dpRule.setAttribute("RULE", getRuleName(field));
							cfnDistinct.appendChild(dpRule);
							dpCfunction.appendChild(cfnDistinct);
						} else if ( "CFN_DOMAIN_INFERENCE".equals(definition.getFunctionType())) {
							
							Element cfnDomainInference = xmlRuleSet.createElement("CFN_DOMAIN_INFERENCE");
							cfnDomainInference.setAttribute("DESCRIPTION", "");
							cfnDomainInference.setAttribute("INDEX", Integer.toString(functionIndex));
							cfnDomainInference.setAttribute("NAME", definition.getName());
							Element dpRule = xmlRuleSet.createElement("DP_RULE");
							dpRule.setAttribute("RULE", getRuleName(field));
							cfnDomainInference.appendChild(dpRule);
							dpCfunction.appendChild(cfnDomainInference);
							
						} else if ( "CFN_DATA_DOMAIN_INFERENCE".equals(definition.getFunctionType())) {
							// Data domain inference always loads source rows in verbose mode
							String loadRows = "YES" ;
							String verbosity = "VERBOSE";
						
							Element cfnDataDomainInference = xmlRuleSet.createElement("CFN_DATA_DOMAIN_INFERENCE");
							cfnDataDomainInference.setAttribute("DESCRIPTION", "");
							cfnDataDomainInference.setAttribute("INDEX", functionIndex.toString() );
							cfnDataDomainInference.setAttribute("NAME", definition.getName());
							cfnDataDomainInference.setAttribute("LOAD_SOURCE_ROW", loadRows);
							cfnDataDomainInference.setAttribute("MODE", verbosity);
							Element dpRule = xmlRuleSet.createElement("DP_RULE");
							dpRule.setAttribute("RULE", getRuleName(field));
							cfnDataDomainInference.appendChild(dpRule);
							dpCfunction.appendChild(cfnDataDomainInference);
						} else if ( "CFN_AGGREGATE".equals(definition.getFunctionType())) {
							
							AggregateFunction aggregateFunction = (AggregateFunction) definition;		
							Element cfnAggregate = xmlRuleSet.createElement("CFN_AGGREGATE");
							cfnAggregate.setAttribute("DESCRIPTION", "");
							cfnAggregate.setAttribute("INDEX", Integer.toString(functionIndex));
							cfnAggregate.setAttribute("NAME", definition.getName());
							List<ProfileableField> groupByFields = aggregateFunction.getGroupByFields();
							addGroupByColums( groupByFields);
							Element dpRule = xmlRuleSet.createElement("DP_RULE");
							dpRule.setAttribute("RULE", getRuleName(field));
							cfnAggregate.appendChild(dpRule);
							dpCfunction.appendChild(cfnAggregate);				
						}			
					}
				}
				colFunction.add(dpCfunction);
			}
			return colFunction;
		}
		return new ArrayList<Element>();
	}
	
	/**
	 * Helper method for the group by columns; it currently adds nothing.
	 * 
	 * @param groupByFields
	 */
	private void addGroupByColums(List<ProfileableField> groupByFields) {
		
	}

	/**
	 * Helper method to add all the functions that are having multiple source involved such as foreign key 
	 * primary key relationship function(IFN_PKFKEVAL), domain overlap function(IFN_REDUNDANCY_ANAL) and 
	 * referential integrity function(IFN_OUTERJOIN). All these functions are added to the inter-source
	 * function section.
	 * 
	 * @param interSourceFunctions
	 * @return Element DP_INTERSOURCE_FUNCTION holding the enabled inter-source functions
	 */
	@SuppressWarnings("boxing")
	protected Element addInterSrcFunction(List<FunctionDefinition> interSourceFunctions) {
		Element interSrcFunction = xmlRuleSet.createElement("DP_INTERSOURCE_FUNCTION");
		
		// The three type checks are separate ifs, but a function has one type string, so each
		// function adds at most one element.
		for (FunctionDefinition isFunction: interSourceFunctions) {
			// add join function section
			if("IFN_OUTERJOIN".equals(isFunction.getFunctionType()) && isFunction.isEnabled()) {
				// The index is unboxed to int, so it must have been assigned in createRuleSet.
				int functionIndex = functionDef2Index.get(isFunction);
				
				ReferentialIntegrityFunction refIntegFunc = (ReferentialIntegrityFunction)isFunction;
				String loadRows = refIntegFunc.getVerbosePolicy() != VerbosePolicy.NO_ROW? "YES" : "NO" ;
				String verbosity = refIntegFunc.getVerbosePolicy() != VerbosePolicy.NO_ROW? "VERBOSE" : "NORMAL";
				List<Condition> joinConditions = refIntegFunc.getConditions();
				
				Element ifnOuterJoin = xmlRuleSet.createElement("IFN_OUTERJOIN");
				ifnOuterJoin.setAttribute("DESCRIPTION", refIntegFunc.getDescription());
				ifnOuterJoin.setAttribute("INDEX", Integer.toString(functionIndex));
				ifnOuterJoin.setAttribute("LOAD_SOURCE_ROW", loadRows);
				ifnOuterJoin.setAttribute("MODE", verbosity);
				ifnOuterJoin.setAttribute("NAME", refIntegFunc.getName());

				for (Condition cond : joinConditions) {
					Element dpColPair = xmlRuleSet.createElement("DP_COLUMN_PAIR");
					
					for (ProfileableField joinField : cond.getConditionFields()) {
						DataType dataType = (DataType) fieldTypeMap.get(joinField);
						Element dpCol = add_DP_COL_Element(dataType.getName(), recordIndexMap.get(joinField), fieldIndexMap.get(joinField), joinField.getName(), null);
						dpColPair.appendChild(dpCol);
					}
					ifnOuterJoin.appendChild(dpColPair);
				}
				interSrcFunction.appendChild(ifnOuterJoin);
			}			
			// add key relationship function section
			if ("IFN_PKFKEVAL".equals(isFunction.getFunctionType()) && isFunction.isEnabled()) {
				InterSourceStructuralAnalysisFunction saf = (InterSourceStructuralAnalysisFunction) isFunction;
					
				Element ifnPkfkEval = xmlRuleSet.createElement("IFN_PKFKEVAL");
				ifnPkfkEval.setAttribute("NAME", saf.getName());
				ifnPkfkEval.setAttribute("DESCRIPTION",	saf.getDescription());
				ifnPkfkEval.setAttribute("INDEX", Integer.toString(functionDef2Index.get(isFunction)));
				
				for (ProfileableField column : saf.getForeignKeyFields()) {
					DataType dataType = (DataType) fieldTypeMap.get(column);
					Element dpCol = add_DP_COL_Element(dataType.getName(), recordIndexMap.get(column), fieldIndexMap.get(column), column.getName(), null);
					ifnPkfkEval.appendChild(dpCol);
				}
				// For each primary key, a primary key element holding its key columns is added
				int keyIndex = 0;
				for (Key key : saf.getPrimaryKeys()) {
					Element dpPrimaryKey = xmlRuleSet.createElement("DP_PRIMARY_KEY");
					// The primary key's source index comes from its first key field, so each key
					// needs at least one field, and that field's record must have been indexed.
					// keyIndex restarts at 0 for each IFN_PKFKEVAL.
					dpPrimaryKey.setAttribute("DPSOURCE_INDEX", Integer.toString(record2Index.get(key.getKeyFields().get(0).getProfileableRecord())));
					dpPrimaryKey.setAttribute("NAME", "");
					dpPrimaryKey.setAttribute("DESCRIPTION", "");
					dpPrimaryKey.setAttribute("INDEX", Integer.toString(keyIndex));
					
					for (ProfileableField column : key.getKeyFields()) {
						DataType dataType = (DataType) fieldTypeMap.get(column);
						Element dpCol = add_DP_COL_Element(dataType.getName(), recordIndexMap.get(column), fieldIndexMap.get(column), column.getName(), null);
						dpPrimaryKey.appendChild(dpCol);
					}
					ifnPkfkEval.appendChild(dpPrimaryKey);
					keyIndex++;
				}
				interSrcFunction.appendChild(ifnPkfkEval);
			}
			// add domain overlap function section
			if ("IFN_REDUNDANCY_ANAL".equals(isFunction.getFunctionType()) && isFunction.isEnabled()) {
				RedundancyAnalysisFunction raf = (RedundancyAnalysisFunction) isFunction;
				
				Element ifnOverlapVal = xmlRuleSet.createElement("IFN_OVERLAPEVAL");
				ifnOverlapVal.setAttribute("NAME", raf.getName());
				ifnOverlapVal.setAttribute("DESCRIPTION", raf.getDescription());
				ifnOverlapVal.setAttribute("INDEX", Integer.toString(functionDef2Index.get(isFunction)));
				
				for (ProfileableField column : raf.getSelectedFields()) {
					DataType dataType = (DataType) fieldTypeMap.get(column);
					Element dpCol = add_DP_COL_Element(dataType.getName(), recordIndexMap.get(column), fieldIndexMap.get(column), column.getName(), null);
					ifnOverlapVal.appendChild(dpCol);
				}
				interSrcFunction.appendChild(ifnOverlapVal);
			}
		}
		return interSrcFunction;
	}
	
	@Override
	public String getOriginatorName() {
		return originatorName;
	}

	@Override
	public void setOriginatorName(String originatorName) {
		this.originatorName = originatorName;
	}

	/**
	 * Valid only after createRuleSet. A function without an entry unboxes null and throws
	 * NullPointerException.
	 */
	@Override
	public int getFunctionIndex(FunctionDefinition function) {
		return functionDef2Index.get(function);
	}

	/**
	 * Parses the string index stored by addSourceMetaData; a field without an entry makes parseInt
	 * throw NumberFormatException.
	 */
	@Override
	public int getColumnIndex(ProfileableField field) {
		int index = Integer.parseInt(fieldIndexMap.get(field));
		return index;
	}

	/**
	 * Valid only after createRuleSet. A record without an entry unboxes null and throws
	 * NullPointerException.
	 */
	@Override
	public int getRecordIndex(ProfileableRecord record) {
		return record2Index.get(record);
	}

	/**
	 * Serializes the document with a SYSTEM doctype of pmdpruleset.dtd. Any exception during
	 * serialization makes this return null.
	 */
	@Override
	public final String getMetedataExtension() {
		
		String xml = null;
		
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "pmdpruleset.dtd");
			StringWriter writer = new StringWriter();
			Result result = new StreamResult(writer);
			Source source  = new DOMSource(xmlRuleSet);
			transformer.transform(source, result);
			writer.close();
			xml = writer.toString();
		} catch (Exception e) {
			// On failure null is returned
		}
		return xml;
	}

	@Override
	public final String getRepositoryName() {
		return repositoryName;
	}
	
	@Override
	public final String getParentIdentifier() {
		return parentIdentifier;
	}

	/**
	 * Returns the name of the rule mapplet or expression that produces a virtual field,
	 * or an empty string for other fields.
	 */
	protected String getRuleName(ProfileableField field) {
		
		// Derived field sets are checked in order and the first match wins. A rule binding output
		// gives the mapplet's name, and an expression set whose own name matches gives that name.
		// Names compare ignoring case.
		if( !field.isVirtual()) {
			return "";
		}
		
		for (DerivedFieldSet set: field.getProfileableRecord().getSourceSpec().getDerivedFieldSets()) {
			
			if( set instanceof RuleBinding) {
				RuleBinding rule = (RuleBinding) set;
				
				for (RuleOutput output : rule.getRuleOutputs() ) {
					
					if( output.getName().equalsIgnoreCase(field.getName())) {
						return rule.getRuleMapplet().getName();
					}
				}
			}
			
			if( set instanceof ExpressionSet) {
				ExpressionSet expr = (ExpressionSet) set;
				if( expr.getName().equalsIgnoreCase(field.getName())) {
					return expr.getName();
				}
			}
		}
		
		return "";
	}

	/**
	 * The tests run in this order. A type containing both "Decimal" and "Integer" yields
	 * "Decimal", and "Fixed Length String" is reached only through the "Fixed" exclusion in the
	 * first test. "Date" yields "Date Time" only when no earlier test matched, and no match yields
	 * "". inferredType must not be null.
	 */
	protected static String parseInferredDataType(String inferredType) {
		
		if (inferredType.contains("String") && !inferredType.contains("Fixed")) {
			return "String";
		} else if (inferredType.contains("Decimal")) {
			return "Decimal";
		} else if (inferredType.contains("Integer")) {
			return "Integer";
		} else if (inferredType.contains("Fixed Length String")) {
			return "Fixed Length String";
		}
		else if (inferredType.contains("Date")) {
			return "Date Time";
			}
		return "";
	}
	
	/**
	 * Extracts the first format of the inferred type: the text between '{' and the
	 * ':' that precedes the following '%'.
	 */
	protected static List<String> getFormats(String inferredType) {
		List<String> formats = new ArrayList<String>();
		int length = inferredType.length();
		String formatStr = "";
		for (int i = 0; i < length; i++) {
			int begin = 0;
			int end = 0;
			if (inferredType.charAt(i) == '{') {
				begin = end = i;
				while (inferredType.charAt(++i) != '%') {
					end++;
				}
				while (inferredType.charAt(--i) != ':') {
					end--;
				}
				formatStr = inferredType.substring(begin + 1, end);

				formats.add(formatStr);
				formatStr = "";
				return formats;
			}
		}
		return formats;
	}

	
	
	/**
	 * Builds a DP_DATA_DOMAIN element, with its DP_DATA_DOMAIN_GRP children, for each selected data domain.
	 * @param profileableDataDomains
	 * @return List of DP_DATA_DOMAIN elements
	 */
	protected List<Element> addDataDomain(List<ProfileableDataDomain> profileableDataDomains){

		List<Element> dataDomains = new ArrayList<Element>();
		IMFRuntime imfRuntime = IMFRuntime.getInstance();
		
		for(ProfileableDataDomain profileableDD : profileableDataDomains) {
			String domainName = profileableDD.getDataDomain().getName();
			String domainId = imfRuntime.identityToString(imfRuntime.getIObjectInfo(profileableDD.getDataDomain()).getIdentity());					
			// Both inference flags are written as "1" or "0".
			String isDataInference = profileableDD.isDataBasedInference() ? "1" : "0";
			String isMetaDataInference = profileableDD.isMetaDataBasedInference() ? "1" : "0" ;

			Element dataDomain = xmlRuleSet.createElement("DP_DATA_DOMAIN");
			dataDomain.setAttribute("DOMAIN_NAME", domainName);
			dataDomain.setAttribute("DOMAIN_ID", domainId);
			dataDomain.setAttribute("IS_DATA_INFERENCE", isDataInference);
			dataDomain.setAttribute("IS_METADATA_INFERENCE", isMetaDataInference);
						
			for(DataDomainGroup domainGroup : profileableDD.getDataDomain().getDataDomainGroups()) {
				String groupName = domainGroup.getName();
				String groupId = imfRuntime.identityToString(imfRuntime.getIObjectInfo(domainGroup).getIdentity());
				Element dataDomainGroup = xmlRuleSet.createElement("DP_DATA_DOMAIN_GRP");
				dataDomainGroup.setAttribute("GROUP_NAME", groupName);
				dataDomainGroup.setAttribute("GROUP_ID", groupId);
				dataDomain.appendChild(dataDomainGroup);
			}
			
			dataDomains.add(dataDomain);
		}
		return dataDomains;
	}
}
