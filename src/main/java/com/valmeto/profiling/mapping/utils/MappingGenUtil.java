/*
 * Gathers static helpers that turn profiling metadata into the pieces of a generated mapping: it
 * classifies profile functions, resolves profileable fields to structural features through a
 * source spec's signature, reads mapplet input and output groups, writes sampling SQL overrides
 * for native relational sources, and builds drilldown filter conditions in the transformation
 * expression language. The class holds no mutable state beyond its logger; everything else is
 * constants, and every method works only on its arguments.
 * buildProfileableFieldToDataAccessElementMap supplies the column names that the staged drilldown
 * and pattern filters write. buildSqlOverrideForSampling builds its SELECT list through
 * buildSQLOverrideQuery, which quotes schema, table and column names with getQuotedName.
 */
package com.valmeto.profiling.mapping.utils;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.imf.io.XMLSerializer;
import com.valmeto.imf.io.impl.XMLSerializerImpl;
import com.valmeto.imf.utils.ObjectCloner;
import com.valmeto.metadata.canonical.datarecord.CanonicalDataObject;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.datasourceoperation.ReadCapability;
import com.valmeto.metadata.common.datasourceoperation.util.impl.DSOUtilsImpl;
import com.valmeto.metadata.common.mapping.Instance;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.mapping.mapplet.MappletInputTx;
import com.valmeto.metadata.common.mapping.mapplet.MappletOutputTx;
import com.valmeto.metadata.common.session.Session;
import com.valmeto.metadata.common.sourcespec.SourceSpec;
import com.valmeto.metadata.common.sourcespec.dataobject.CDOSourceSpec;
import com.valmeto.metadata.common.sourcespec.datasourceoperation.DSOSourceSpec;
import com.valmeto.metadata.common.sourcespec.mapplet.MappletSourceSpec;
import com.valmeto.metadata.common.transformation.TransformationDataInterface;
import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.common.types.Type;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.flatbyte.datasource.FlatByteDataSource;
import com.valmeto.metadata.flatbyte.datasourceoperation.ColumnFeature;
import com.valmeto.metadata.flatbyte.parse.datasourceoperation.FlatByteParseDataSourceOperation;
import com.valmeto.metadata.profile.FilterCriteria;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.FunctionType;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.metadata.profile.impl.InterSourceStructuralAnalysisFunctionImpl;
import com.valmeto.metadata.profile.impl.RedundancyAnalysisFunctionImpl;
import com.valmeto.metadata.profile.impl.ReferentialIntegrityFunctionImpl;
import com.valmeto.metadata.pwx.aso.PWXASO;
import com.valmeto.metadata.pwx.asooperation.ReadWritePWXASOOperation;
import com.valmeto.metadata.relational.connectinfo.DB2NativeConnectInfo;
import com.valmeto.metadata.relational.connectinfo.OracleNativeConnectInfo;
import com.valmeto.metadata.relational.connectinfo.QuoteCharEnum;
import com.valmeto.metadata.relational.connectinfo.SQLServerNativeConnectInfo;
import com.valmeto.metadata.relational.datarecord.Column;
import com.valmeto.metadata.relational.datarecord.DatarecordIFactory;
import com.valmeto.metadata.relational.datarecord.RelationalRecord;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.relational.datasource.RelationalDataSource;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.metadata.relational.datasourceoperation.RelationalField;
import com.valmeto.metadata.relational.dsoconfig.RelationalDSORuntimeConfig;
import com.valmeto.metadata.relational.sourcespec.TableSourceSpec;
import com.valmeto.metadata.sap.table.datarecord.SAPTable;
import com.valmeto.metadata.saptable.asooperation.ReadSAPASOOperation;
import com.valmeto.metadata.seed.odbc.ODBC;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.platform.edit.core.PlatformDataType;
import com.valmeto.platform.ldtm.optimizer.filterpushdown.FilterPushdown;
import com.valmeto.platform.sdk.expression.IExpression;
import com.valmeto.platform.sdk.expression.IExpressionImpl;
import com.valmeto.platform.sdk.expression.IVisitor;
import com.valmeto.platform.sdk.expression.TraversalOrder;
import com.valmeto.platform.utils.mappingspecconverter.expression.ConfigurableOperandParserContext;
import com.valmeto.platform.utils.mappingspecconverter.expression.FindOperandsVisitor;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature.FieldProcessor;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature.ProcessorInputBinding;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature.ProcessorOutputField;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature.SourceOutputField;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecUtils;
import com.valmeto.platform.utils.sourcespecconverter.impl.SourceSpecUtilsImpl;
import com.valmeto.powercenter.sdk.dtm.MetadataUtils;
import com.valmeto.products.semanticlayer.field.impl.SemanticSourceTxFieldImpl;
import com.valmeto.products.semanticlayer.impl.SemanticMappingImpl;
import com.valmeto.products.semanticlayer.interfaces.SemanticInstance;
import com.valmeto.products.semanticlayer.interfaces.SemanticMapping;
import com.valmeto.products.semanticlayer.interfaces.SemanticSourceTx;
import com.valmeto.products.semanticlayer.interfaces.SemanticSourceTxField;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticSourceTxImpl;
import com.valmeto.profiling.common.VerboseInternalFilter;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.grouping.AbstractFunctionGroup;
import com.valmeto.profiling.mapping.metadata.Transformation;
import com.valmeto.profiling.services.model.AbstractResultsDrilldownFilter;
import com.valmeto.profiling.services.model.FilterColumnValue;
import com.valmeto.profiling.services.model.FilterRowDetails;
import com.valmeto.profiling.services.model.LiveResultsDrilldownFilter;
import com.valmeto.profiling.services.model.StagedResultsDrilldownFilter;
import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.ReservedWordsReader;
import com.valmeto.profiling.services.util.exception.IdpMsg;
import com.valmeto.sdk.dtm.ExecutionContext;
import com.valmeto.sdk.dtm.OptimizerCtx;
import com.valmeto.sdk.dtm.optimizer.FilterPushdownOptimizable;
import com.valmeto.sdk.expression.InfaExpression;
import com.valmeto.sdk.util.ResultAndMessage;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The Class MappingGenUtil.
 */
@SuppressWarnings("restriction")
public final class MappingGenUtil {
	/**
	 * Shared logger, written only by buildSqlOverrideForSampling when a sampling clause is not
	 * added.
	 */
	private static ProfilingLogger log = ProfilingLogger
			.getLogger(MappingGenUtil.class);

	// max lengths for string buffers used to convert numerics to string
	private static final int MAX_DECIMAL_LEN = 64;
	/**
	 * Character widths returned by getStringLengthForData and getStringLengthForDataType when a
	 * value of that type becomes a string; dates get the widest buffer.
	 */
	private static final int MAX_DATE_LEN = 80;
	/**
	 * Width for integer values; big integers get twice this.
	 */
	private static final int MAX_INT_LEN = 16;
	private static final int MAX_BIG_INT_LEN = 32;
	/**
	 * Relative tolerance for double drilldown values: a value v matches column C when ABS(v - C)
	 * is at most ABS(v * EPSILON), so v = 100 allows a difference of 100 times this constant.
	 */
	public static final double EPSILON = 2.220446049250313E-15;

	/**
	 * Default date format that ruleDSOOptimization puts on the throwaway session before filter
	 * pushdown, so date literals in the pushed expression are read with this mask.
	 */
	private static final String SESSSION_DEFAULT_DATE_FORMAT = "MM/DD/YYYY HH24:MI:SS";

	/**
	 * Gets the empty string port expr.
	 *
	 * @param portExpression
	 *            the port expression
	 * @return the empty string port expr
	 */
	public static String getEmptyStringPortExpr(String portExpression) {
		// append ORA_EMPTY for empty strings - to differentiate from nulls
		StringBuilder EmptyStringExpr = new StringBuilder();
		// For portExpression NAME this yields IIF(LENGTH(NAME) = 0,<sentinel literal>,NAME), so a
		// zero-length string becomes a fixed sentinel value while nulls and other strings pass
		// through. The expression text is inserted twice as given, so it must already be valid
		// expression syntax.
		EmptyStringExpr.append("IIF(LENGTH(").append(portExpression).append(")").append(" = 0,")
			.append("'*#^@!$$&*%`ORA_EMPTY~`*$%#~'").append(",").append(portExpression).append(")");
        return EmptyStringExpr.toString();
	}

	/**
	 * Gets the source database type.
	 *
	 * @param connectionInfo
	 *            the connection info
	 * @return the source database type
	 * @throws Exception
	 *             the exception
	 */
	public static String getSourceDatabaseType(ConnectInfo connectionInfo)
			throws Exception {
		// Delegates the lookup to ProfileCommonUtility and turns a null result, meaning no
		// recognized database type, into a checked Exception.
		String sourceType = ProfileCommonUtility.getDbType(connectionInfo);
		if (sourceType == null)
			throw new Exception("No Database Type matched for source");
		return sourceType;
	}

	/**
	 * Needs conversion.
	 *
	 * @param element
	 *            the element
	 * @return true, if successful
	 */
	public static boolean needsConversion(StructuralFeature element) {
		// Looks up the platform type by the feature type's name and returns true only for integer,
		// bigint, decimal and double, the numeric types whose drilldown values are compared as
		// numbers rather than text.
		PlatformDataType platformDataType = PlatformDataType.getByName(element.getType().getName());
		if (!platformDataType.equals(PlatformDataType.integerDT)
			&& !platformDataType.equals(PlatformDataType.bigintDT)
			&& !platformDataType.equals(PlatformDataType.decimalDT)
			&& !platformDataType.equals(PlatformDataType.doubleDT)) return false;
		return true;

	}

	/**
	 * Needs conversion.
	 *
	 * @param type
	 *            the type
	 * @return true, if successful
	 */
	public static boolean needsConversion(DataType type) {
		// Compares by reference against the Platform type constants, so only those exact singleton
		// objects count; returns true only for big integer, integer, decimal and double.
		if (type != Platform.bigIntegerDT && type != Platform.integerDT
				&& type != Platform.decimalDT && type != Platform.doubleDT
				 && type != Platform.integerDT) {
			return false;
		}
		return true;
	}

	/**
	 * Inter-source functions are recognized by instanceof on three implementation classes, so
	 * subclasses of these classes also count as inter-source.
	 */
	public static boolean isIntersourceFunction(FunctionDefinition functionDef) {
		if (functionDef instanceof ReferentialIntegrityFunctionImpl ||
				functionDef instanceof InterSourceStructuralAnalysisFunctionImpl ||
				functionDef instanceof RedundancyAnalysisFunctionImpl) {
			return true;
		}

		return false;
	}

	/**
	 * Classifies by the function type code string; equals is called on that code, so a null code
	 * throws NullPointerException. CFN_DATA_DOMAIN_INFERENCE is not in this group;
	 * isDataDomainFunction tests it on its own.
	 */
	public static boolean isColumnFunction(FunctionDefinition functionDef) {
	    String funcType = functionDef.getFunctionType();
        if ((funcType.equals("CFN_AGGREGATE") || funcType.equals("CFN_DISTINCT") ||
                funcType.equals("CFN_VALIDATION") ||
                funcType.equals("CFN_DOMAIN_VALIDATION") ||
                funcType.equals("CFN_DOMAIN_INFERENCE"))) {
            return true;
        }
        return false;
    }

	/**
	 * True only for the exact code CFN_DATA_DOMAIN_INFERENCE, which is distinct from
	 * CFN_DOMAIN_INFERENCE counted by isColumnFunction.
	 */
	public static boolean isDataDomainFunction(FunctionDefinition functionDef) {
        String funcType = functionDef.getFunctionType();
        if (funcType.equals("CFN_DATA_DOMAIN_INFERENCE")) {
            return true;
        }
        return false;
    }

	/**
	 * Source-level functions are the five SFN_ codes listed; any other code, including every CFN_
	 * code, returns false.
	 */
	public static boolean isSourceFunction(FunctionDefinition functionDef) {
        String funcType = functionDef.getFunctionType();
        if (funcType.equals("SFN_ROWCOUNT") || funcType.equals("SFN_VALIDATION") ||
        		funcType.equals("SFN_CANDIDATE_KEY_EVAL") || funcType.equals("SFN_ROW_UNIQUENESS") || 
        		funcType.equals("SFN_FN_DEPENDENCY") ) {
            return true;
        }
        return false;
    }

	/**
	 * Builds the profileable field to data access element map.
	 *
	 * @param profileableRecord
	 *            the profileable record
	 * @return the map< profileable field, structural feature>
	 */
	public static Map<ProfileableField, StructuralFeature> buildProfileableFieldToDataAccessElementMap(
			ProfileableRecord profileableRecord) {
		// Resolves each profileable field in two passes: first against the signature's source
		// output fields, then against outputs of its derived field sets. Fields found in neither
		// pass get no map entry, so callers must allow a missing key. For non-mapplet specs a
		// source match reuses the spec's own feature, and that value may be null if the feature
		// list has no entry under the output's name; mapplet matches and derived matches get a
		// newly built feature carrying the output's type, precision and scale.
		Map<ProfileableField, StructuralFeature> fieldToElementMap = new HashMap<ProfileableField, StructuralFeature>();
		SourceSpec srcSpec = profileableRecord.getSourceSpec();
		boolean isMappletSourceSpec = srcSpec instanceof MappletSourceSpec;
		SourceSpecUtils specUtil = new SourceSpecUtilsImpl();
		SourceSpecSignature signature = specUtil.extractSignature(srcSpec);
		Set<SourceOutputField> srcFields = signature.getSourceOutputFields();
		Set<FieldProcessor> derivedFieldSets = signature.getDerivedFieldSets();
		boolean isFound = false;
        // Decides which name a profileable field is compared with: the output's mangled name when
        // true, otherwise its physical name. For example, a field named CUST ID matches an output
        // whose physical name is CUST ID even if its mangled name differs.
        boolean isUseMangledName = ProfileCommonUtility.isUseMangledName(srcSpec);
		Map<String, StructuralFeature> nameToStructuralFeatureMap = null;
	    // The name-to-feature map is built only for non-mapplet specs; mapplet outputs are turned
	    // into features from their signature data instead.
	    if(!isMappletSourceSpec) {
	    	nameToStructuralFeatureMap = getNameToStructuralFeatureMap(srcSpec);
	    }
		for (ProfileableField profileableField : profileableRecord.getProfileableFields()) {
			String fieldName = profileableField.getName();
			 // Reset for every profileable field so a match from an earlier field does not skip
			 // the derived-field search for this one.
			 isFound = false;
			for (SourceOutputField field : srcFields) {
				String srcOutputFieldName = (isUseMangledName)?field.getName() : field.getPhysicalName();
				if (srcOutputFieldName.equals(fieldName)) {
				  if(!isMappletSourceSpec) {
	                	// The lookup always uses the output's mangled name, because
	                	// getNameToStructuralFeatureMap keys features by name, even when the match
	                	// was made on the physical name.
	                	fieldToElementMap.put(profileableField,nameToStructuralFeatureMap.get(field.getName()));
	                }
	                else
	                {
	                	StructuralFeature sf = createStructuralFeature(field
									.getName(),
							field.getType(),
							field.getPrecision(),
							field.getScale());
	                	fieldToElementMap.put(profileableField, sf);
	                }
					isFound = true;
					break;
				}
			}// end for

			// A field matched among source outputs is not searched again among derived outputs, so
			// a source output wins over a derived output with the same name.
			if (isFound)
				continue;

			// Derived outputs are matched only by their own name, never by physical name, whatever
			// isUseMangledName says.
			for (FieldProcessor fieldSet : derivedFieldSets) {
				for (ProcessorOutputField output : fieldSet
						.getOutputFields()) {
					if (output.getName().equals(fieldName)) {
						StructuralFeature sf = createStructuralFeature(output
								.getName(),
								output.getType(),
								output.getPrecision(),
								output.getScale());
						fieldToElementMap.put(profileableField, sf);
						isFound = true;
						break;
					}
				}

				// Leaves the outer loop over field sets once the inner loop has found the field,
				// so only the first matching derived output is used.
				if (isFound)
					break;
			}// end for

		}// end for

		return fieldToElementMap;
	}

    /**
     * Indexes the spec's structural features by name; if two features share a name, the later one
     * in the list replaces the earlier.
     */
    private static Map<String, StructuralFeature> getNameToStructuralFeatureMap(SourceSpec srcSpec){
    	List<StructuralFeature> structuralFeatureList = ProfileCommonUtility.getListOfStructuralFeature(srcSpec);
    	Map<String, StructuralFeature> nameToStructuralFeatureMap = new HashMap<String, StructuralFeature>();
    	for(StructuralFeature structuralFeature :  structuralFeatureList) {
    		nameToStructuralFeatureMap.put(structuralFeature.getName(),
    				structuralFeature);
    	}
    	return nameToStructuralFeatureMap;
	}


	/**
	 * Gets the mapplet out tx group name.
	 *
	 * @param sourceMapplet
	 *            the source mapplet
	 * @return the mapplet out tx group name
	 */
	public static String getMappletOutTxGroupName(Mapping sourceMapplet) {
		// Returns the input-side interface name of a MappletOutputTx. Within one output
		// transformation an annotated input interface is taken and stops that transformation's
		// scan, otherwise the last input interface seen is kept. For interfaces [A, B annotated,
		// C], all inputs, the result is B; for [A, C] with no annotation it is C. Later output
		// transformations still overwrite the value, and null is returned when the mapplet has
		// none.
		List<Instance> txInstances = sourceMapplet.getInstances();
		String outputGroupName = null;
		for (Instance txInstance : txInstances) {
			if (txInstance.getTransformation() instanceof MappletOutputTx) {
				MappletOutputTx outputTx = (MappletOutputTx) txInstance
						.getTransformation();
				for (TransformationDataInterface dataInterface : outputTx
						.getTxInterfaces()) {
					if (dataInterface.isInput()
							&& dataInterface.hasAnnotations()) {
						outputGroupName = dataInterface.getName();
						break;
					} else {
						if (dataInterface.isInput()) {
							outputGroupName = dataInterface.getName();
						}
					}
				}
			}
		}
		return outputGroupName;
	}

    /**
	 * Gets the mapplet out tx group names.
	 *
	 * @param sourceMapplet
	 *            the source mapplet
	 * @return the mapplet out tx group names
	 */
	public static List<String> getMappletOutTxGroups(Mapping sourceMapplet) {
		// Collects the name of every input interface of every MappletOutputTx in iteration order;
		// both branches add the same name, so whether an interface is annotated does not change
		// the list. An empty list means the mapplet has no output transformation with input
		// interfaces.
		List<Instance> txInstances = sourceMapplet.getInstances();
        List<String> groupNames = new ArrayList<String>();
		for (Instance txInstance : txInstances) {
			if (txInstance.getTransformation() instanceof MappletOutputTx) {
				MappletOutputTx outputTx = (MappletOutputTx) txInstance
						.getTransformation();
				for (TransformationDataInterface dataInterface : outputTx
						.getTxInterfaces()) {
					if (dataInterface.isInput()
							&& dataInterface.hasAnnotations()) {
						groupNames.add(dataInterface.getName());
					} else {
						if (dataInterface.isInput()) {
							groupNames.add(dataInterface.getName());
						}
					}
				}
			}
		}
		return groupNames;
	}

	/**
	 * Gets the mapplet out tx port map
	 *
	 * @param sourceMapplet
	 *            the source mapplet
	 * @return the mapplet out tx port map
	 */
	public static Map<String, Integer> getMappletOutTxPortMap(Mapping sourceMapplet) {
		// Maps each port of an annotated input interface to that interface's position among the
		// annotated inputs of its output transformation. For annotated G0 with ports a and b, a
		// plain interface X, then annotated G1 with port c, the result is a=0, b=0, c=1; ports of
		// X are left out. A port name seen twice keeps the last index.
		List<Instance> txInstances = sourceMapplet.getInstances();
        Map<String, Integer> portNames = new HashMap<String, Integer>();
        int interfaceIdx;
		for (Instance txInstance : txInstances) {
			if (txInstance.getTransformation() instanceof MappletOutputTx) {
				MappletOutputTx outputTx = (MappletOutputTx) txInstance
						.getTransformation();
                // Reset for each output transformation so annotated groups are numbered from 0
                // again in each one.
                interfaceIdx = -1;
				for (TransformationDataInterface dataInterface : outputTx
						.getTxInterfaces()) {
					if (dataInterface.isInput()
							&& dataInterface.hasAnnotations()) {
                        interfaceIdx += 1;
                        for (TransformationField field : dataInterface.getTxFields()) {
                        	portNames.put(field.getName(), interfaceIdx);
                        }
					}
				}
			}
		}
		return portNames;
	}


	/**
	 * Gets the mapplet input tx group name.
	 *
	 * @param sourceMapplet
	 *            the source mapplet
	 * @return the mapplet input tx group name
	 */
	public static String getMappletInputTxGroupName(Mapping sourceMapplet) {
		// Returns the first output-side interface of the first MappletInputTx found, or null when
		// there is none; unlike the output-group helpers it ignores annotations.
		List<Instance> txInstances = sourceMapplet.getInstances();
		for (Instance txInstance : txInstances) {
			if (txInstance.getTransformation() instanceof MappletInputTx) {
				MappletInputTx inputTx = (MappletInputTx) txInstance
						.getTransformation();
				for (TransformationDataInterface dataInterface : inputTx
						.getTxInterfaces()) {
					if (dataInterface.isOutput()) {
						return dataInterface.getName();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Creates the table.
	 *
	 * @param tableName
	 *            the table name
	 * @return the table
	 */
	public static Table createTable(String tableName) {
		// The factory call is cast to Table and named; the new table has no columns until
		// addColumnToTable adds them.
		Table record = (Table) DatarecordIFactory.I_INSTANCE.createTable();
		record.setName(tableName);
		return record;
	}

	/**
	 * Adds the column to table.
	 *
	 * @param table
	 *            the table
	 * @param columnName
	 *            the column name
	 * @param columnType
	 *            the column type
	 * @param precision
	 *            the precision
	 * @param scale
	 *            the scale
	 * @return the column
	 */
	public static Column addColumnToTable(Table table, String columnName,
	                                      Type columnType, int precision, int scale) {
		// Builds the column, appends it to the table's own column list and returns it so the
		// caller can set further properties.
		Column col = DatarecordIFactory.I_INSTANCE.createColumn();
		col.setName(columnName);
		col.setType(columnType);
		col.setPrecision(precision);
		col.setScale(scale);
		table.getColumns().add(col);
		return col;
	}

	/**
	 * Builds the sql override for sampling.
	 *
	 * @param profileableRecord
	 *            the profileable record
	 * @param samplingPolicy
	 *            the sampling policy
	 * @param dso
	 *            the DataSourceOperation
	 * @param filterSql
	 *            the filter sql
	 * @param diff_ports
	 *            the different ports
	 */
	public static void buildSqlOverrideForSampling(ProfileableRecord profileableRecord,
			SamplingPolicy samplingPolicy, DataSourceOperation dso, String filterSql, Set<String> diff_ports) {
		// Sets an SQL override that selects the profiled columns with a database-specific sampling
		// clause and the filter SQL. It acts only for relational runtime configs with native
		// Oracle, DB2 or SQL Server connections and only for Manual or Random sampling; in every
		// other case the DSO is left unchanged. When it acts it casts dso to
		// ReadRelationalDataSourceOperation to store the query.
		ConnectInfo srcConnectInfo = null;
		String sqlOverride = null;
		// Query tables and multi-instance DSOs keep their existing SQL, so the method returns
		// before reading any connection info.
		if (ProfileCommonUtility.isRelationalQueryTable(dso)
				|| ProfileCommonUtility.isMultiInstanceDSO(dso)) {
			return;
		}
		ReadCapability readCapability = DSOUtilsImpl.getInstance()
				.getReadSignature(dso);
		// The connection info is reachable only through a relational runtime config; any other
		// config leaves the DSO untouched.
		if (readCapability.getDefaultConfig() instanceof RelationalDSORuntimeConfig) {
			RelationalDSORuntimeConfig runtimeConfig = (RelationalDSORuntimeConfig) readCapability
					.getDefaultConfig();
			srcConnectInfo = runtimeConfig.getConnectInfo();
			if (srcConnectInfo != null &&
			        (srcConnectInfo instanceof OracleNativeConnectInfo
					|| srcConnectInfo instanceof DB2NativeConnectInfo
					|| srcConnectInfo instanceof SQLServerNativeConnectInfo)) {
				// Each keyword is a format string whose %1$s receives the sampling value; the SQL
				// Server form begins with WHERE, so the filter must later be joined with AND.
				String sampleKeyword = "";
				String dataBaseType = null;
				if (srcConnectInfo instanceof OracleNativeConnectInfo) {
					sampleKeyword = " SAMPLE(%1$s)";
					dataBaseType = "Oracle";
				} else if (srcConnectInfo instanceof DB2NativeConnectInfo) {
					sampleKeyword = " tablesample bernoulli(%1$s)";
					dataBaseType = "DB2";
				} else if (srcConnectInfo instanceof SQLServerNativeConnectInfo) {
				    sampleKeyword = " WHERE RAND(BINARY_CHECKSUM(*) +DATEPART(MS,CURRENT_TIMESTAMP)) < %1$s";
				    dataBaseType = "MSSqlServer";
				}
				// Sampling types are matched as exact strings; any other type, such as full-data
				// profiling, gets no override.
				if (samplingPolicy.getSamplingType().equals("Manual Sampling")
						|| samplingPolicy.getSamplingType().equals("Random Sampling")) {
					    // Starts from SELECT with the needed columns FROM the qualified table; the
					    // sampling clause and filter are appended to this text.
					    sqlOverride = buildSQLOverrideQuery(profileableRecord, dso, diff_ports);

						// we need to see if the filter expression needs to be effected in the query
						String predicateClause =  " WHERE ";
						// The policy holds a fraction, so 0.25 becomes 25.0. Oracle and DB2 get a
						// sampling clause only when the percentage is strictly between 0 and 100,
						// giving for example SELECT A, B FROM T SAMPLE(25.0).
						float fSamplingPerc = samplingPolicy.getSamplingPercentage() * 100;
						if ("Oracle".equals(dataBaseType) && (fSamplingPerc > 0) &&(fSamplingPerc < 100)) {
						    sqlOverride = sqlOverride + String.format(sampleKeyword, String.valueOf(fSamplingPerc));
						} else if ("DB2".equals(dataBaseType) && (fSamplingPerc > 0) &&(fSamplingPerc < 100)) {
						    sqlOverride = sqlOverride + String.format(sampleKeyword, String.valueOf(fSamplingPerc));
						} else if ("MSSqlServer".equals(dataBaseType)) {
						    // SQL Server compares a per-row random value with the raw fraction,
						    // for example < 0.25, and this branch has no range check on the
						    // percentage.
						    sqlOverride = sqlOverride + String.format(sampleKeyword, String.valueOf(samplingPolicy.getSamplingPercentage()));
		                    // The SQL Server clause already opens the WHERE, so a following filter
		                    // is joined with AND instead.
		                    predicateClause = " AND ";
						} else {
						    // Reached only for Oracle or DB2 with a percentage of 0 or at least
						    // 100; the query is still set, without a sampling clause, and only a
						    // warning is logged.
						    log.warn(IdpMsg.DATABASE_UNSUPPORTED.getInfaMessage().getMessageWithCode());
						}
						// The filter SQL is appended in parentheses after the sampling clause. For
						// Oracle this gives "SELECT ... FROM T SAMPLE(25.0) WHERE (<filter>)".
						if (filterSql != null && filterSql.length() > 0) {
					        // A null or empty filter adds nothing, so the query ends with the
					        // table name or the sampling clause.
					        sqlOverride = sqlOverride + predicateClause + "(" + filterSql + ")";
						}

					((ReadRelationalDataSourceOperation) dso).setSqlQuery(sqlOverride);
				}
			}
		}
	}

	/**
	 * Adds the dimension update properties.
	 *
	 * @param dimupdateTx
	 *            the dimupdate tx
	 * @param tgtConnectInfo
	 *            the target connect info
	 * @param functionGrp
	 * 			 the function group
	 */
	public static void addDimensionUpdateProperties(Transformation dimupdateTx,
			ConnectInfo tgtConnectInfo, AbstractFunctionGroup functionGrp) {
		// Uses mapping type 0 when the caller gives none.
		addDimensionUpdateProperties(dimupdateTx,
				tgtConnectInfo, functionGrp, 0);
	}

	/**
	 * Adds the dimension update properties.
	 *
	 * @param dimupdateTx
	 *            the dimupdate tx
	 * @param tgtConnectInfo
	 *            the target connect info
	 * @param functionGrp
	 * 			 the function group
	 * @param mappingType
	 * 			 the mapping type
	 */
	public static void addDimensionUpdateProperties(Transformation dimupdateTx,
			ConnectInfo tgtConnectInfo, AbstractFunctionGroup functionGrp, int mappingType) {
		// Every property is stored as a string; the count and the mapping type are turned into
		// text by string concatenation.
		dimupdateTx.setProperty("DP_PROFILE_METADATA", functionGrp
				.getRuleSetBuilder().getMetedataExtension());
		dimupdateTx.setProperty("NUM_SESSIONS",
				functionGrp.getNumSessions() + "");
		dimupdateTx.setProperty("MAPPING_TYPE", mappingType + "");
		// Serializes the target connect info to XML in an in-memory stream and stores it as
		// CONNECT_INFO. Any exception is caught and ignored, so CONNECT_INFO is then unset while
		// the three properties above stay set.
		try {
			String xmlString = new String();
			ByteArrayOutputStream bostream = new ByteArrayOutputStream();
			// The serializer writes into the byte stream, which is decoded as UTF-8 once
			// serialization is done.
			XMLSerializer serializer = new XMLSerializerImpl(bostream);
			List<Object> list = new ArrayList<Object>();
			list.add(tgtConnectInfo);
			// The serializer takes a list, so the single connect info is wrapped in a one-element
			// list.
			serializer.serialize(list);
			xmlString = bostream.toString("UTF-8");
			dimupdateTx.setProperty("CONNECT_INFO", xmlString);
		} catch (Exception e)// NOPMD
		{
		}
	}

	/**
	 * Creates the structural feature.
	 *
	 * @param name
	 *            the name
	 * @param type
	 *            the type
	 * @param precision
	 *            the precision
	 * @param scale
	 *            the scale
	 * @return the structural feature
	 */
	public static StructuralFeature createStructuralFeature(String name,
																													DataType type, long precision, int scale) {
		// A null name stops creation with IllegalArgumentException; type, precision and scale are
		// taken as given.
		if(name == null) {
			throw new IllegalArgumentException(
					"Model Corruption.  Profilable field names cannot be null");
		}
		StructuralFeature sf = (StructuralFeature) StructuralFeature.ICLASS
				.create();
		sf.setName(name);
		sf.setType(type);
		sf.setLower(1);
		sf.setUpper(2);
		// Precision arrives as a long and is narrowed by cast, so a value above the int range
		// would wrap.
		sf.setPrecision((int) precision);
		sf.setScale(scale);
		return sf;
	}

	/**
	 * Builds the sql override query.
	 *
	 * @param profileableRecord
	 *            the profileable record
	 * @param dso
	 *            the dso
	 * @param diff_ports
	 *            the different ports
	 * @return the string
	 */
	private static String buildSQLOverrideQuery(ProfileableRecord profileableRecord,
												DataSourceOperation dso, Set<String> diff_ports) {

		// Builds SELECT col1, col2 FROM schema.table for the columns the profile needs. Columns
		// follow the record's column order, not the profileable field order, and a column is
		// chosen when a field of the same name is profileable, verbose, or listed in diff_ports.
		// Names are quoted by the connection's quote settings.
		List<ProfileableField> profileableFields = profileableRecord
				.getProfileableFields();
		ReadRelationalDataSourceOperation readDSO = (ReadRelationalDataSourceOperation) dso;
		RelationalRecord record = readDSO.getQueryRecord();
		// Uses the DSO's query record when there is one, else the first table definition; an empty
		// list of table definitions throws IndexOutOfBoundsException.
		if (null == record) {
			record = (RelationalRecord) readDSO.getTableDefinitions().get(0);
		}
		ConnectInfo srcConnectInfo = null;
		ReadCapability readCapability = DSOUtilsImpl.getInstance()
				.getReadSignature(readDSO);
		// If the default config is not relational the connect info stays null and the
		// reserved-word lookup below is skipped.
		if (readCapability.getDefaultConfig() instanceof RelationalDSORuntimeConfig) {
			RelationalDSORuntimeConfig runtimeConfig = (RelationalDSORuntimeConfig) readCapability
					.getDefaultConfig();
			srcConnectInfo = runtimeConfig.getConnectInfo();
		}
		String schemaName = "";
		String tableName = "";
		// The schema comes from the logical schema's physical name when set, else from the
		// record's owner name.
		if (null != record.getLogicalSchema()) {
			schemaName = record.getLogicalSchema().getPhysicalName();
		} else {
			schemaName = record.getOwnerName();
		}
        String qualifiedTableName = "";

        QuoteCharEnum quoteCharEnum = ProfileCommonUtility.getQuoteCharEnum(srcConnectInfo);
        boolean isQuoteEnabled = ProfileCommonUtility.isMixedCaseEnabled(srcConnectInfo);
        List<String> dbSpecificReservedWords = null;
        // Reserved words are listed per connection type, so only words for this source's
        // connection type force quoting.
        HashMap<String, List<String>> reservedWordsMap = ReservedWordsReader.getInstance().fetchReservedWords();
        if(reservedWordsMap != null && srcConnectInfo != null) {
            dbSpecificReservedWords = reservedWordsMap.get(srcConnectInfo.getConnectionType());
        }
        schemaName = MappingGenUtil.getQuotedName(schemaName, quoteCharEnum, isQuoteEnabled, dbSpecificReservedWords);
        tableName = MappingGenUtil.getQuotedName(record.getPhysicalName(), quoteCharEnum,
														 				 isQuoteEnabled, dbSpecificReservedWords);
        // An empty schema leaves the table unqualified. Schema HR and table EMP give HR.EMP, or
        // "HR"."EMP" when double quotes apply.
        if(!schemaName.isEmpty()) {
            qualifiedTableName = schemaName + "." + tableName;
        } else {
        		qualifiedTableName = tableName;
        }

		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("SELECT");
		boolean isFirstColumnAdded = false;
		// Outer loop over columns and inner loop over fields; the break after a match keeps a
		// column from being added twice. If no column qualifies, nothing is written between SELECT
		// and FROM.
		for (Column column : record.getColumns()) {
			for (int i = 0; i < profileableFields.size(); i++) {
                ProfileableField field = profileableFields.get(i);
				if (field.getName().equals(column.getName())) {
                    if (field.isProfileable() || field.isVerbose() ||
                            (diff_ports != null && diff_ports.contains(field.getName()))) {
                        // The first selected column is preceded by a space and every later one by
                        // a comma, so the list reads SELECT A, B.
                        if (!isFirstColumnAdded) {
                            sqlQuery.append(" ").append(
                                    MappingGenUtil.getQuotedName(field.getName(), quoteCharEnum, isQuoteEnabled, dbSpecificReservedWords));
						    isFirstColumnAdded = true;
						    break;
                        } else {
                            sqlQuery.append(", ").append(
                                    MappingGenUtil.getQuotedName(field.getName(), quoteCharEnum, isQuoteEnabled, dbSpecificReservedWords));
						    break;
						}
					}
				}
			}
		}
        sqlQuery.append(" FROM ").append(qualifiedTableName) ;
		return sqlQuery.toString();
	}


	/**
	 * Gets the profile id.
	 *
	 * @param profileTask
	 *            the profile task
	 * @return the profile id
	 */
	public static String getProfileId(ProfileTask profileTask) {
		// Converts the task's IMF identity to its string form through the runtime singleton.
		IMFRuntime imfRuntime = IMFRuntime.getInstance();
		String profileID = imfRuntime.identityToString(imfRuntime
				.getIObjectInfo(profileTask).getIdentity());
		if (profileID == null) {
			profileID = imfRuntime.identityToString(imfRuntime
					.getIObjectInfo(profileTask).getIdentity());
		}
		return profileID;
	}

	/**
	 * Gets the filtering condition for the drilldown
	 *
	 * @param name
	 *            the name of column to be filtered on
	 * @param drilldownFilter
	 *            drilldown filter object suplying filtering values
	 * @return filtering condition as string
	 */
	public static String getFilteringCondition(String name,
			AbstractResultsDrilldownFilter drilldownFilter,
			boolean isDrilldownColumnNumeric, VerboseInternalFilter internalFilter) {

		// Builds a staged-results drilldown condition. For DVC each filter row becomes a
		// parenthesized AND of column tests, and rows are joined by OR, or by AND when the
		// scorecard filter is inverse. DOMAIN_INF goes to the pattern filter, and any other
		// function type returns an empty string. The filter is cast to
		// StagedResultsDrilldownFilter, so another subclass throws ClassCastException.
		StagedResultsDrilldownFilter stagedFilter = (StagedResultsDrilldownFilter) drilldownFilter;

		StringBuilder filterCondition = new StringBuilder();
		Map<ProfileableField, StructuralFeature> fieldToElementMap = MappingGenUtil
				.buildProfileableFieldToDataAccessElementMap(drilldownFilter.getProfileableRecord());
		// Keys features by profileable field name; a field missing from the element map is stored
		// with a null feature.
		Map<String, StructuralFeature> nameToFeatureMap = new HashMap<String, StructuralFeature>();
		for (ProfileableField field : drilldownFilter.getProfileableRecord().getProfileableFields()) {
			StructuralFeature feature = fieldToElementMap.get(field);
			nameToFeatureMap.put(field.getName(), feature);
		}

		String drilldownColumnName = null;
		String mangledDrilldownColumnName = null;
		// Defaults for a normal drilldown; an inverse scorecard filter switches them to !=, > and
		// AND.
		String doubleCmp = "<=";
		String test = "=";
		String outerJoin = " OR ";
		boolean appendNullCheckForNonMatchingDrilldown = true;

		if (null != stagedFilter.getScorecardResultsFilterInfo() && stagedFilter.getScorecardResultsFilterInfo().isIsInverse()) {
			test = "!=";
			doubleCmp = " > ";
			outerJoin = " AND ";
		}

		// The drilldown column is the name in the first column of the first filter row; with no
		// rows it stays null.
		if (null != stagedFilter.getFilterValue().getFilterRows()
				&& !stagedFilter.getFilterValue().getFilterRows().isEmpty()) {
			drilldownColumnName = stagedFilter.getFilterValue()
				.getFilterRows().get(0)
				.getColValues()
				.get(0).getName();
			// After this check the variable always holds the drilldown field name, which is the
			// key of nameToFeatureMap; the feature's own column name is fetched where the
			// condition is written.
			mangledDrilldownColumnName = nameToFeatureMap.get(drilldownColumnName).getName();
			if (!drilldownColumnName.equals(mangledDrilldownColumnName)) {
			    mangledDrilldownColumnName = drilldownColumnName;
			}
		}

		if (stagedFilter.getFunctionType() == FunctionType.DVC) {
            // Every value in a row is tested against the drilldown column, not against its own
            // column name, and always as text. For example, value O'Neil gives TO_CHAR(NAME)='O'
            // || CHR(39) || 'Neil'.
            for (FilterRowDetails filterRow : stagedFilter.getFilterValue()
                    .getFilterRows()) {
                // Rows after the first are preceded by the join word, OR normally and AND when
                // inverse.
                if (filterCondition.length() > 0) {
                    filterCondition.append(outerJoin);
                }

                StringBuilder subFilterCondition = new StringBuilder();
                for (FilterColumnValue colValue : filterRow.getColValues()) {
                    if (subFilterCondition.length() > 0) {
                        subFilterCondition.append(" AND ");
                    }
                    // A null value becomes ISNULL(col), or NOT ISNULL(col) when inverse, because
                    // comparing a null with text cannot select the null rows.
                    if (colValue.isIsNull()) {
                        appendNullCheckForNonMatchingDrilldown = false;
                        if (null != stagedFilter.getScorecardResultsFilterInfo() && stagedFilter.getScorecardResultsFilterInfo().isIsInverse()) {
                            subFilterCondition.append("NOT ");
                        }
                        subFilterCondition.append("ISNULL(")
                            .append(nameToFeatureMap.get(mangledDrilldownColumnName).getName())
                            .append(")");
                    } else {
                        subFilterCondition.append("TO_CHAR(")
                                .append(nameToFeatureMap.get(mangledDrilldownColumnName).getName())
                                .append(")")
                                .append(test)
                                .append("'")
                                .append(escapeSingleQuote(colValue.getValue()))
                                .append("'");
                    }
                }
                filterCondition.append("(")
                        .append(subFilterCondition.toString())
                        .append(")");
            }
        } else if (stagedFilter.getFunctionType() == FunctionType.DOMAIN_INF) {
            // Pattern drilldown finds its own column through the record, so it does not use the
            // names resolved above.
            filterCondition.append(getPatternFilter(stagedFilter, isDrilldownColumnNumeric, internalFilter));
        }

		return (filterCondition.toString());

	}

	/**
	 * Gets the filtering condition for the live scorecard drilldown
	 *
	 * @param verboseDrilldownFilter
	 *            drilldown filter object suplying filtering values
	 * @param nameToFeatureMap
	 *            Feature map from field name to StructuralFeature
	 * @param internalFilter
	 * 			  internal filter supplying the patterns for the 'Others' group
	 * @return filtering condition as string
	 */
	public static String getLiveDrillDownFilteringCondition(
			LiveResultsDrilldownFilter verboseDrilldownFilter,
			Map<String, StructuralFeature> nameToFeatureMap, VerboseInternalFilter internalFilter) {

		// Builds a live scorecard drilldown condition. nameToFeatureMap must have an entry for
		// every column named in the filter values. For DVC, CAN_KEY and FUNC_DEP each row becomes
		// a parenthesized AND of tests whose form depends on the column type, joined by OR, or by
		// AND when inverse. DOMAIN_INF builds a pattern condition. Other types fall through to the
		// empty-result handling at the end.
		StringBuilder filterCondition = new StringBuilder();
		String drilldownColumnName = null;
		String doubleCmp = "<=";
		String test = "=";
		String outerJoin = " OR ";
		boolean appendNullCheckForNonMatchingDrilldown = true;

		// Inverse swaps equality for inequality, the tolerance test from <= to >, and the row join
		// from OR to AND, so the condition selects the rows the normal drilldown leaves out.
		if (null != verboseDrilldownFilter.getScorecardResultsFilterInfo() && verboseDrilldownFilter.getScorecardResultsFilterInfo().isIsInverse()) {
			test = "!=";
			doubleCmp = " > ";
			outerJoin = " AND ";
		}

		// The first row's first column names the drilldown column; it stays null when there are no
		// rows, and that case is read at the end.
		if (null != verboseDrilldownFilter.getFilterValue().getFilterRows()
				&& !verboseDrilldownFilter.getFilterValue().getFilterRows()
						.isEmpty()) {
			drilldownColumnName = verboseDrilldownFilter.getFilterValue()
					.getFilterRows().get(0).getColValues().get(0).getName();
		}

        switch (verboseDrilldownFilter.getFunctionType()) {
            case DVC:
            case CAN_KEY:
            case FUNC_DEP:
                for (FilterRowDetails filterRow : verboseDrilldownFilter
                        .getFilterValue().getFilterRows()) {
                    if (filterCondition.length() > 0) {
                        filterCondition.append(outerJoin);
                    }

                    StringBuilder subFilterCondition = new StringBuilder();
                    for (FilterColumnValue colValue : filterRow.getColValues()) {
                        if (subFilterCondition.length() > 0) {
                            subFilterCondition.append(" AND ");
                        }

                        // Each value is tested against its own column here, so multi-column keys
                        // such as candidate keys give one test per column.
                        StructuralFeature element = nameToFeatureMap.get(colValue
                                .getName());
                        if (colValue.isIsNull()) {
                            appendNullCheckForNonMatchingDrilldown = false;
                            if (null != verboseDrilldownFilter.getScorecardResultsFilterInfo() && verboseDrilldownFilter.getScorecardResultsFilterInfo().isIsInverse()) {
                                subFilterCondition.append("NOT ");
                            }
                            subFilterCondition.append("ISNULL(")
                                    .append(element.getName()).append(")");
                        } else if (element.getType() == Platform.doubleDT) {
                            String numericValue = toNumericLiteral(colValue.getValue());
                            subFilterCondition
                                    .append("ABS(")
                                    .append(numericValue)
                                    .append(" - " + element.getName() + ")")
                                    .append(doubleCmp)
                                    .append("ABS(")
                                    .append(numericValue + " * " + EPSILON)
                                    .append(")");
                        } else if (element.getType() == Platform.integerDT
                                || element.getType() == Platform.bigIntegerDT
                                || element.getType() == Platform.decimalDT) { // NOPMD
                            subFilterCondition.append(element.getName())
                                    .append(test)
                                    .append(toNumericLiteral(colValue.getValue()));
                        } else {
                            // Any other type is compared as text through TO_CHAR, with single
                            // quotes in the value escaped.
                            subFilterCondition.append("TO_CHAR(")
                                    .append(element.getName())
                                    .append(")")
                                    .append(test)
                                    .append("'")
                                    .append(escapeSingleQuote(colValue.getValue()))
                                    .append("'");
                        }
                    }
                    filterCondition.append("(").append(subFilterCondition.toString())
                            .append(")");
                }
                // For an inverse drilldown with no null value in the rows, OR ISNULL(col) is added
                // so rows with a null drilldown column are also selected.
                if (null != verboseDrilldownFilter.getScorecardResultsFilterInfo() && verboseDrilldownFilter.getScorecardResultsFilterInfo().isIsInverse()
                        && appendNullCheckForNonMatchingDrilldown && null != drilldownColumnName) {
                    filterCondition.append(" OR ISNULL(")
                            .append(nameToFeatureMap.get(drilldownColumnName).getName())
                            .append(") ");
                }
                break;
            case DOMAIN_INF:
                // Reads the first row again with no empty check, so a DOMAIN_INF filter without
                // rows throws IndexOutOfBoundsException; the numeric flag comes from
                // needsConversion on the column's feature.
                drilldownColumnName = verboseDrilldownFilter.getFilterValue()
                        .getFilterRows().get(0).getColValues().get(0).getName();
                filterCondition.append(getPatternFilter(nameToFeatureMap
                        .get(drilldownColumnName).getName(), verboseDrilldownFilter,
                        MappingGenUtil
                                .needsConversion(nameToFeatureMap.get(drilldownColumnName)),
                        internalFilter));
                break;
            default:
                break;
        }

		// An empty condition becomes TRUE when the filter is inverse, or for a candidate-key
		// drilldown that has no filter rows; any other empty condition is returned as an empty
		// string.
		if (filterCondition.length() <= 0) {
			if (null != verboseDrilldownFilter.getScorecardResultsFilterInfo() && verboseDrilldownFilter.getScorecardResultsFilterInfo().isIsInverse()) {
				return filterCondition.append("TRUE").toString();
			}else if(filterCondition.length() <= 0
					&& null == drilldownColumnName
					&& verboseDrilldownFilter.getFunctionType() == FunctionType.CAN_KEY
					){
//              Candidate key drilldown without any filter rows.
					return filterCondition.append("TRUE").toString();
			}
		}
		return (filterCondition.toString());

	}

	/**
	 * Rejects null, trims, and uses BigDecimal parsing only to throw NumberFormatException on bad
	 * input; the parsed value is discarded and the trimmed text is returned, so " 42 " becomes 42
	 * and 1e3 stays 1e3.
	 */
	private static String toNumericLiteral(String value) {
		if (value == null) {
			throw new NumberFormatException("Numeric filter value is missing");
		}
		String trimmed = value.trim();
		new BigDecimal(trimmed);
		return trimmed;
	}

	/**
	 * Null comes back as null. Each ' becomes ' || CHR(39) || ', so inside a quoted literal the
	 * value is split and a quote character is joined in; it's placed in quotes gives 'it' ||
	 * CHR(39) || 's'.
	 */
	public static String escapeSingleQuote(String colValue) {
		if (colValue == null) {
			return colValue;
		}

		return colValue.replace("'", "' || CHR(39) || '");
	}

	/**
	 * Gets the drilldown filtering condition for pattern data
	 *
	 * @param elementName
	 *            the name of column to be filtered on
	 * @param verboseDrilldownFilter
	 *            drilldown filter object suplying filtering values
	 * @param isDrilldownColumnNumeric
	 *            whether the drilldown column is numeric
	 * @return filtering condition as string
	 */
	private static String getPatternFilter(String elementName,
			AbstractResultsDrilldownFilter verboseDrilldownFilter,
			boolean isDrilldownColumnNumeric, VerboseInternalFilter internalFilter) {
		// Builds a pattern condition on the given column from every value of every filter row. A
		// value of NULL becomes ISNULL, a value of Others becomes an AND of negated matches over
		// the internal filter's patterns, and any other value becomes a REG_MATCH on TO_CHAR of
		// the column. When inverse, each part is wrapped in NOT( ) and the parts are joined with
		// AND, otherwise with OR. Values ["XX9", "NULL"] on C give
		// REG_MATCH(TO_CHAR(C),'[\p{L}\p{M}][\p{L}\p{M}]\p{N}')=true OR ISNULL(C).
		StringBuilder filterCondition = new StringBuilder();
		List<String> filterDataList = new ArrayList<String>(1);
		String colValue = null;
		for (FilterRowDetails filterRow : verboseDrilldownFilter
				.getFilterValue().getFilterRows()) {
			for (FilterColumnValue colValue1 : filterRow.getColValues()) {
				filterDataList.add(colValue1.getValue());
			}// end for column
		}// end for rows

		// Filter condition
		/* generate condition for each pattern by first converting to a java
		 * regex and then escaping so that sql interprets these correctly */
		String regMatchStartExpr = null;
		String regMatchEndExpr = "')=true";
		int index = 0;
		while (true) {
			// With no filter values the first get throws IndexOutOfBoundsException. NULL and
			// Others are tested after conversion; neither word has a character the conversion
			// rewrites, so both still compare equal.
			colValue = getRegExpForPattern(filterDataList.get(index));
			//check for inverse function
			if (null != verboseDrilldownFilter.getScorecardResultsFilterInfo() && verboseDrilldownFilter.getScorecardResultsFilterInfo().isIsInverse()) {
				filterCondition.append("NOT(");
			}

			if ("NULL".equalsIgnoreCase(colValue)) {
				filterCondition.append("ISNULL("
						+ elementName + ")");
			} else if ("Others".equalsIgnoreCase(colValue)) {
				// Others matches values outside every listed pattern, so each listed pattern is
				// negated and all of them must hold.
				List<String> patterns = internalFilter.getPatterns();
				// If multiple patterns, appropriately do a AND
				for (String pattern : patterns) {
					if ("NULL".equalsIgnoreCase(pattern)) {
						// If the pattern that was listed was NULL, since 'Others' group also
				    	// includes NULL in its pattern list it should be excluded.
						filterCondition
							.append("NOT ISNULL("
									+ elementName + ")");
					} else {
						if (isDrilldownColumnNumeric) {
							regMatchStartExpr = new StringBuilder("NOT REG_MATCH(TO_CHAR(").append(elementName).append("),'").toString();
						} else {
							regMatchStartExpr = new StringBuilder("NOT REG_MATCH(TO_CHAR(").append(elementName).append("),'").toString();
						}
						filterCondition.append(regMatchStartExpr).append(escapeSingleQuote(getRegExpForPattern(pattern))).append(regMatchEndExpr);
					}
					// AND is written between the pattern conditions by comparing each pattern's
					// list index with the last position.
					if (patterns.indexOf(pattern) != patterns.size() - 1) {
						filterCondition.append(" AND ");
					}
				}
			} else {
				if (isDrilldownColumnNumeric) {
					regMatchStartExpr = new StringBuilder("REG_MATCH(TO_CHAR(").append(elementName).append("),'").toString();
				} else {
					regMatchStartExpr = new StringBuilder("REG_MATCH(TO_CHAR(").append(elementName).append("),'").toString();
				}
				filterCondition.append(regMatchStartExpr).append(escapeSingleQuote(colValue)).append(regMatchEndExpr);
			}
			if (null != verboseDrilldownFilter.getScorecardResultsFilterInfo() && verboseDrilldownFilter.getScorecardResultsFilterInfo().isIsInverse()) {
				filterCondition.append(")");
			}

			index++;
			// The loop ends after the last value; an empty condition, possible only when an Others
			// value meets an empty pattern list, becomes TRUE.
			if (index == filterDataList.size()) {
				if (filterCondition.length() <= 0) {
					filterCondition.append("TRUE");
				}
				return filterCondition.toString();
			}

			// Joins this value's condition to the next; AND when inverse, because every excluded
			// pattern must fail.
			if (null != verboseDrilldownFilter.getScorecardResultsFilterInfo() && verboseDrilldownFilter.getScorecardResultsFilterInfo().isIsInverse()) {
				filterCondition.append(" AND ");
			} else {
				filterCondition.append(" OR ");
			}
		}
	}


	/**
	 * Gets the drilldown filtering condition for pattern data
	 *
	 * @param verboseDrilldownFilter
	 *            drilldown filter object suplying filtering values
	 * @param isDrilldownColumnNumeric
	 *            whether the drilldown column is numeric
	 * @param internalFilter
	 *            additional internal filter
	 * @return filtering condition as string
	 */
	private static String getPatternFilter(
			AbstractResultsDrilldownFilter verboseDrilldownFilter,
			boolean isDrilldownColumnNumeric, VerboseInternalFilter internalFilter) {

		// Same pattern logic as the overload that takes a column name, but the column is found
		// from the filter itself: the first row's first column names a profileable field, which is
		// resolved through buildProfileableFieldToDataAccessElementMap to the feature whose name
		// is written. That field must exist and resolve to a feature; otherwise feature is null
		// and the call throws NullPointerException.
		StringBuilder filterCondition = new StringBuilder();
		String colName = verboseDrilldownFilter.getFilterValue()
			.getFilterRows()
			.get(0).getColValues().get(0).getName();

		ProfileableField field = getProfileableField(verboseDrilldownFilter.getProfileableRecord(), colName);
		Map<ProfileableField, StructuralFeature> fieldToElementMap = MappingGenUtil
				.buildProfileableFieldToDataAccessElementMap(verboseDrilldownFilter.getProfileableRecord());
		StructuralFeature feature = fieldToElementMap.get(field);
		String mangledColName = feature.getName();
		// Keeps whole column values rather than strings; only their getValue text is used when
		// building the condition.
		List<FilterColumnValue> filterDataList = new ArrayList<FilterColumnValue>(1);
		for (FilterRowDetails rowDetail : verboseDrilldownFilter
				.getFilterValue().getFilterRows()) {
			for (FilterColumnValue colValue : rowDetail.getColValues()) {
				filterDataList.add(colValue);
			}// end for column
		}// end for rows

		// Filter condition
		/* generate condition for each pattern by first converting to a java
		 * regex and then escaping so that sql interprets these correctly */
		String colValue = null;
		String regMatchStartExpr = null;
		String regMatchEndExpr = "')=true";
		int index = 0;
		while (true) {
			colValue = getRegExpForPattern(filterDataList.get(index).getValue());
			//check for inverse function
			if (null != verboseDrilldownFilter.getScorecardResultsFilterInfo() && verboseDrilldownFilter.getScorecardResultsFilterInfo().isIsInverse()) {
				filterCondition.append("NOT(");
			}

			// A NULL value tests for a null column, not a regex match on the text NULL.
			if ("NULL".equalsIgnoreCase(colValue)) {
				filterCondition.append("ISNULL("
						+ mangledColName + ")");
			} else if ("Others".equalsIgnoreCase(colValue)) {
				List<String> patterns = internalFilter.getPatterns();
				// If multiple patterns, appropriately do a AND
				for (String pattern : patterns) {
					if ("NULL".equalsIgnoreCase(pattern)) {
						// If the pattern that was listed was NULL, since 'Others' group also
				    	// includes NULL in its pattern list it should be excluded.
						filterCondition
							.append("NOT ISNULL("
									+ mangledColName + ")");
					} else {
						if (isDrilldownColumnNumeric) {
							regMatchStartExpr = new StringBuilder("NOT REG_MATCH(TO_CHAR(").append(mangledColName).append("),'").toString();
						} else {
							regMatchStartExpr = new StringBuilder("NOT REG_MATCH(TO_CHAR(").append(mangledColName).append("),'").toString();
						}
						filterCondition.append(regMatchStartExpr).append(escapeSingleQuote(getRegExpForPattern(pattern))).append(regMatchEndExpr);
					}
					// Separators between the Others pattern conditions follow each pattern's list
					// index, as in the other overload.
					if (patterns.indexOf(pattern) != patterns.size() - 1) {
						filterCondition.append(" AND ");
					}
				}
			} else {
				if (isDrilldownColumnNumeric) {
					regMatchStartExpr = new StringBuilder("REG_MATCH(TO_CHAR(").append(mangledColName).append("),'").toString();
				} else {
					regMatchStartExpr = new StringBuilder("REG_MATCH(TO_CHAR(").append(mangledColName).append("),'").toString();
				}
				filterCondition.append(regMatchStartExpr).append(escapeSingleQuote(colValue)).append(regMatchEndExpr);
			}
			//check for inverse function
			if (null != verboseDrilldownFilter.getScorecardResultsFilterInfo() && verboseDrilldownFilter.getScorecardResultsFilterInfo().isIsInverse()) {
				filterCondition.append(")");
			}

			index++;
			// Returns once the last value is written; TRUE covers the case where nothing was
			// added.
			if (index == filterDataList.size()) {
				if (filterCondition.length() <= 0) {
					filterCondition.append("TRUE");
				}
				return filterCondition.toString();
			}

			if (null != verboseDrilldownFilter.getScorecardResultsFilterInfo() && verboseDrilldownFilter.getScorecardResultsFilterInfo().isIsInverse()) {
				filterCondition.append(" AND ");
			} else {
				filterCondition.append(" OR ");
			}
		}
	}


	/**
	 * Converts a user specifed pattern string into a regular expression
	 *
	 * @param patternString
	 * @return string containing a regular expression
	 */
	private static String getRegExpForPattern(String patternString) {
		// Regex metacharacters in the pattern are escaped with a backslash, an uppercase X becomes
		// any letter or combining mark, and the digit 9 becomes any numeric character; every other
		// character, including lowercase x and other digits, stays literal. X9. gives
		// [\p{L}\p{M}]\p{N}\. as its result.
		StringBuilder result = new StringBuilder();
		char[] characters = patternString.toCharArray();

		for(int i=0; i < characters.length; i++) {
			char character = characters[i];
			switch (character) {
			// regex special chars
			case '.':
			case ']':
			case '[':
			case '^':
			case '$':
			case '*':
			case '+':
			case '{':
			case '}':
			case '(':
			case ')':
			case '?':
			case '|':
			case '\\': result.append( "\\" ).append( character );
			break;
			case 'X': result.append( "[\\p{L}\\p{M}]" );
			break;
			case '9': result.append( "\\p{N}" );
			break;
			default:
				result.append( character );
			}
		}
		return (result.toString());

	}
	/**
	 * Creates the DSO.
	 *
	 * @param dso
	 *            the dso
	 * @param fieldNames
	 *            the field names
	 * @return the data source operation
	 */
	public static DataSourceOperation createDSO(DataSourceOperation dso,
			Set<String> fieldNames) {

		// Returns a copy of the DSO reduced to the given field names; query tables come back as
		// the same object, not a copy. Flat-file parse and relational read copies lose the
		// features and field mappings whose names are not in fieldNames, while other DSO types are
		// copied but not reduced. The original DSO is left as it was.
		ObjectCloner cloner = new ObjectCloner();
		int bitOptions = 30;
		if (ProfileCommonUtility.isRelationalQueryTable(dso)) {
			return dso;
		}

		DataSourceOperation clonedDSO = (DataSourceOperation) cloner.clone(dso,
				bitOptions);
		if (clonedDSO instanceof FlatByteParseDataSourceOperation) {
			FlatByteParseDataSourceOperation ffDSO = (FlatByteParseDataSourceOperation) clonedDSO;
			List<StructuralFeature> features = ((ComplexType) ffDSO
					.getOwnedCapabilityTypes().get(0)).getFeatures();
			// After each removal i is stepped back so the element that moved into slot i is
			// checked too: keeping {A, C} from [A, B, C] removes B and then checks C at index 1.
			for (int i = 0; i < features.size(); i++) {
				if (!fieldNames.contains(features.get(i).getName())) {
					features.remove(i);
					i--;
				}
			}

			// Column-to-interface entries are reduced by the name of their feature so they match
			// the reduced feature list.
			for (int i = 0; i < ffDSO.getColumnToInterfaceMap().size(); i++) {
				if (!fieldNames.contains(((ColumnFeature) ffDSO
						.getColumnToInterfaceMap().get(i)).getFeature()
						.getName())) {
					ffDSO.getColumnToInterfaceMap().remove(i);
					i--;
				}
			}
		} else if (clonedDSO instanceof ReadRelationalDataSourceOperation) {
			ReadRelationalDataSourceOperation readRelDSO = (ReadRelationalDataSourceOperation) clonedDSO;
			List<StructuralFeature> features = ((ComplexType) readRelDSO
					.getOwnedCapabilityTypes().get(0)).getFeatures();
			for (int i = 0; i < features.size(); i++) {
				if (!fieldNames.contains(features.get(i).getName())) {
					features.remove(i);
					i--;
				}
			}

			// Relational fields are reduced by the same rule, keeping the field list in step with
			// the remaining features.
			for (int i = 0; i < readRelDSO.getRelationalFields().size(); i++) {
				if (!fieldNames.contains(readRelDSO.getRelationalFields()
						.get(i).getFeature().getName())) {
					readRelDSO.getRelationalFields().remove(i);
					i--;
				}
			}
		}
		return clonedDSO;
	}

	/**
	 * Adds the dependent columns.
	 *
	 * @param specUtils
	 *            the spec utils
	 * @param srcSpec
	 *            the source spec
	 * @param desiredSrcOutputs
	 *            the desired source outputs
	 */
	public static void addDependentColumns(SourceSpecUtils specUtils,
																				 SourceSpec srcSpec, Set<String> desiredSrcOutputs) {
		// Grows desiredSrcOutputs in place: for each derived output already wanted, the names of
		// the source outputs bound as its inputs are added. Processors are visited once in the
		// signature's order, and names added here are seen by processors visited later.
		SourceSpecSignature signature = specUtils.extractSignature(srcSpec);
		for (FieldProcessor fieldProcessor : signature.getDerivedFieldSets()) {
			for (ProcessorOutputField nextDerivedOutput : fieldProcessor
					.getOutputFields()) {
				if (desiredSrcOutputs.contains(nextDerivedOutput.getName())) {
					for (ProcessorInputBinding nextInputBinding : fieldProcessor
							.getInputBindings()) {
						String sourceOutputName = nextInputBinding
								.getOutputField().getName();
						if (!desiredSrcOutputs.contains(sourceOutputName))
							desiredSrcOutputs.add(sourceOutputName);
					}
				}
			}
		}
	}

	/**
	 * Gets the physical column name.
	 *
	 * @param fields
	 *            the fields
	 * @param field
	 *            the field
	 * @return the physical column name
	 */

	public static String getPhysicalColumnName(List<RelationalField> fields,
			ProfileableField field) {
		// Matches the field name against each relational field's feature name, case-sensitively,
		// and returns the physical column name of the first match, or null.
		for (RelationalField relField : fields) {
			if (field.getName().equals(relField.getFeature().getName()))
				return relField.getColumn().getName();
		}
		return null;
	}

	/**
	 * Gets the feature name.
	 *
	 * @param fields
	 *            the fields
	 * @param colName
	 *            the col name
	 * @return the feature name
	 */
	public static String getFeatureName(List<RelationalField> fields,
			String colName) {
		// The reverse lookup: finds the first relational field whose column name equals colName
		// and returns its feature name, or null.
		for (RelationalField relField : fields) {
			if (colName.equals(relField.getColumn().getName()))
				return relField.getFeature().getName();
		}
		return null;
	}

	/**
	 * Returns true if name needs to be quoted
	 *
	 * @param name
	 *            the name
	 * @param dbSpecificReservedWords
	 * 				list of database specific reserved words
	 * @return boolean
	 */
	private static boolean isNameToBeQuoted(String name, List<String> dbSpecificReservedWords) {
		// A name needs quoting if it contains any ASCII punctuation, underscore included, or is an
		// exact case-sensitive match in the reserved-word list; so ORDER_ID needs quoting, ORDERID
		// does not unless reserved. The pattern is compiled on each call.
		final Pattern DEFAULT_QUOTED_CHARS = java.util.regex.Pattern.compile(".*[\\p{Punct}]+.*");
		if (name != null && (DEFAULT_QUOTED_CHARS.matcher(name).matches() ||
    							(dbSpecificReservedWords != null && dbSpecificReservedWords.contains(name)))) {
			return true;
		}
		return false;
	}

	/**
	 * Gets the quoted name
	 *
	 * @param name
	 *            the name
	 * @param quoteCharEnum
	 * 				enum specifying the type of quote char to be applied
	 * @param isQuoteEnabled
	 * 				boolean setting that determines if quoted identifiers enabled
	 * @param dbSpecificReservedWords
	 * 				list of database specific reserved words
	 * @return String
	 */
	public static String getQuotedName(String name, QuoteCharEnum quoteCharEnum,
			boolean isQuoteEnabled, List<String> dbSpecificReservedWords) {
        // Null and empty names are returned unchanged, so callers can pass an absent schema name.
        if(name == null || name.isEmpty()) {
        	return (name);
		}

    	String quotedName = name;

    	// Quotes only when a quote style is known and either quoting is on for the connection or
    	// the name needs it. EMP_ID with double quotes and quoting off still becomes "EMP_ID"
    	// because of the underscore. Quote characters inside the name are not escaped, and
    	// QUOTE_EMPTY or any other style leaves the name as it is.
    	if (quoteCharEnum != null && name != null
    		&& (isQuoteEnabled || (isNameToBeQuoted(name, dbSpecificReservedWords)))) {
    		if (quoteCharEnum == QuoteCharEnum.DOUBLE_QUOTE) {
    			quotedName = "\"" + name + "\"";
    		} else if (quoteCharEnum == QuoteCharEnum.SINGLE_QUOTE) {
    			quotedName = "\'" + name + "\'";
    		} else if (quoteCharEnum == QuoteCharEnum.BACK_QUOTE) {
    			quotedName = "`" + name + "`";
    		} else if (quoteCharEnum == QuoteCharEnum.SQUARE_BRACKETS) {
    			quotedName = "[" + name + "]";
    		} else if (quoteCharEnum == QuoteCharEnum.QUOTE_EMPTY) {
    			quotedName = name;
    		}
    	}

    	return (quotedName);
	}

	/**
	 * Gets the degault string length for numeric data
	 *
	 * @param element
	 *            the element
	 * @return the string length for data
	 */
	public static int getStringLengthForData(StructuralFeature element) {
		// Gives the string width for a feature: 64 for decimal and double, 32 for big integer, 16
		// for integer, 80 for date; any other type, such as string(50), keeps its own precision of
		// 50.
		DataType type = (DataType) element.getType();
		if (type == Platform.decimalDT || type == Platform.doubleDT)
			return MAX_DECIMAL_LEN;
		else if (type == Platform.bigIntegerDT)
			return MAX_BIG_INT_LEN;
		else if (type == Platform.integerDT)
			return MAX_INT_LEN;
		else if (type == Platform.dateDT)
			return MAX_DATE_LEN;
		else
			return element.getPrecision();
	}

	/**
	 * Gets the degault string length for numeric data
	 *
	 * @param type
	 * @param precision
	 * @return the string length for data
	 */
	public static int getStringLengthForDataType(DataType type, int precision) {
		// Same widths as getStringLengthForData, taking type and precision directly so callers
		// without a feature can use it.
		if (type == Platform.decimalDT || type == Platform.doubleDT)
			return MAX_DECIMAL_LEN;
		else if (type == Platform.bigIntegerDT)
			return MAX_BIG_INT_LEN;
		else if (type == Platform.integerDT)
			return MAX_INT_LEN;
		else if (type == Platform.dateDT)
			return MAX_DATE_LEN;
		else
			return precision;
	}

	/**
	 * Gets the field type expr which will be appropriate for
	 * given field type. Note:When using TO_CHAR, loss of data will
	 * occur if a column contains numeric data and the length specified
	 * for that column is too small to hold the converted number
	 *
	 * @param element
	 *            the element
	 * @return the field type expr
	 */
	public static String getFieldTypeExpr(StructuralFeature element) {
		// Wraps the feature name in the conversion for its type, so decimal PRICE gives
		// TO_DECIMAL(PRICE); any type not listed falls back to TO_CHAR.
		DataType type = (DataType) element.getType();
		if (type == Platform.decimalDT) {
			return "TO_DECIMAL(" + element.getName() + ")";
		}	else if (type == Platform.doubleDT) {
			return "TO_FLOAT(" + element.getName() + ")";
		}	else if (type == Platform.bigIntegerDT){
			return "TO_BIGINT(" + element.getName() + ")";
		}	else if (type == Platform.integerDT) {
			return "TO_INTEGER(" + element.getName() + ")";
		} else if (type == Platform.dateDT) {
			return "TO_DATE(" + element.getName() + ")";
		}
		return "TO_CHAR(" + element.getName() + ")";
	}


	/*
	 * call dso optimization at runtime to get the source filter condition
	 */

	public static String ruleDSOOptimization(DataSourceOperation dso, String expressionlst) {

		// Converts a filter expression to source SQL by pushdown: only a relational read DSO with
		// a non-empty expression is processed, otherwise null is returned. The DSO's filter
		// condition is cleared first, a temporary source transformation with one field per feature
		// of its first capability type is placed in a temporary mapping, and the expression is
		// pushed through an optimizer context built from a default execution context and session.
		// On success the filter condition is read back from the DSO and cleared again; on failure
		// null is returned.
		String sqlStr = null;

		if (expressionlst != null && expressionlst.length() > 0 && dso instanceof ReadRelationalDataSourceOperation) {
			((ReadRelationalDataSourceOperation) dso).setFilterCondition("");
			// The source transformation holds the caller's DSO itself, so the condition written by
			// pushdown is read from the same object.
			SemanticSourceTx sourceTx = new SemanticSourceTxImpl("t_DP_Src");
			sourceTx.setDso(dso);
			ComplexType DsoType = (ComplexType) sourceTx.getDso().getOwnedCapabilityTypes().get(0);

			for (StructuralFeature feature : DsoType.getFeatures()) {
                SemanticSourceTxField field = new SemanticSourceTxFieldImpl(feature.getName(), feature.getType(), feature.getPrecision(), feature.getScale());
				sourceTx.addField(field, true);
			}

			SemanticMapping mapping = new SemanticMappingImpl("t_DP_Map");
			SemanticInstance srcInst = mapping.addTransformation(sourceTx);

			ResultAndMessage rslt = null;
			ExecutionContext execontext = MetadataUtils
					.createDefaultExecutionContext();
			// The session comes from the temporary mapping, and its date format decides how date
			// literals in the pushed expression are parsed.
			Session session = MetadataUtils.createDefaultSession((Mapping) mapping.getAdaptee());
			session.setDefaultDateFormat(SESSSION_DEFAULT_DATE_FORMAT);

            OptimizerCtx oc = new OptimizerCtx();
			oc.absorbExecutionContext(execontext);
			oc.absorbSessionConfiguration(session);
			FilterPushdownOptimizable fpo = FilterPushdown.getFilterPushdownOptimizable((Instance) srcInst.getAdaptee(),oc);
			rslt = fpo.pushFilter(new InfaExpression(expressionlst, (Instance) srcInst.getAdaptee()));
			// Only a successful push yields SQL; the filter condition is reset afterwards so the
			// DSO is left without it.
			if (rslt.getResult()) {
				sqlStr = ((ReadRelationalDataSourceOperation) dso).getFilterCondition();
				((ReadRelationalDataSourceOperation) dso).setFilterCondition("");
			}
		}

		return sqlStr;
	}

	/*
	 * insert a source filter to a filter condition
	 */
	public static String insertSourceFilter(ProfileableRecord profileableRecord, String filterCondition) {
		// Returns " WHERE <condition> " only when the condition is non-null, not a single space,
		// and the record has at least one enabled source filter; otherwise it returns a single
		// space, so the result can be concatenated into a query either way.
		String filterConditionClause = " ";

		if (!" ".equals(filterCondition) && filterCondition != null) {
			for (FilterCriteria filter : (List<FilterCriteria>) profileableRecord
					.getSourceFilters()) {
				if (filter.isEnabled()) {
					filterConditionClause = " WHERE " + filterCondition
							+ " ";
					break;
				}
			}
			return filterConditionClause;
		}
		return filterConditionClause;
	}

	/**
	 * Returns the first enabled source filter in list order, or null when none is enabled or the
	 * list is empty.
	 */
	public static FilterCriteria getEnabledSourceFilter(ProfileableRecord record) {
		FilterCriteria enabledFilter = null;
		for (FilterCriteria filter : (List<FilterCriteria>) record
				.getSourceFilters()) {
			if (filter.isEnabled()) {
				enabledFilter = filter;
				break;
			}
		}
		return enabledFilter;
	}

    /**
     * Parses the expression against the record's field names, types and precisions, and returns
     * the names it refers to in visit order; a null expression gives an empty set. Operands come
     * from the DSO's capability types or, when there is no DSO and the spec is a canonical data
     * object spec, from the data object's type.
     */
    public static Set<String> addFilterPorts(String expression, Set<String> desiredSrcOutputs, ProfileableRecord record) {
        Set<String> diff_outputs = new LinkedHashSet<String>();

        // add ports needed for filter expression
        if (expression != null ) {
            List<ComplexType> complexType = new ArrayList<ComplexType>(1);
            DataSourceOperation dso = ProfileCommonUtility.getDSO(record);
			// Without a DSO and without a canonical data object spec no operands are registered
			// before parsing.
			if(null == dso) {
				if (record.getSourceSpec() instanceof CDOSourceSpec) {
					complexType.add(((CDOSourceSpec) record.getSourceSpec()).getSourceCdo().getDataObject().getDataObjectType());
				}
			} else {
				complexType = dso.getOwnedCapabilityTypes();
			}

			ConfigurableOperandParserContext operandParserContext = new ConfigurableOperandParserContext();

			for(ComplexType type :complexType) {
				for (StructuralFeature feature : type.getFeatures()) {
					operandParserContext.addOperand(feature.getName(),
														(DataType) feature.getType(), feature.getPrecision());
				}
			}
			// Closes registration; all operands must be added before the parser is created on this
			// context.
			operandParserContext.finishInit();

			FindOperandsVisitor opernadsVisitor = new FindOperandsVisitor();
			IExpression parser = new IExpressionImpl( operandParserContext);

			try {
				// Pre-order traversal lists operands as they are reached, and the LinkedHashSet
				// keeps that order while dropping repeats. The parser is disposed in the finally
				// block even if the visit throws.
				Set<String> operands = (Set<String>) parser.visit(expression, (IVisitor) opernadsVisitor, TraversalOrder.PRE_ORDER, false);

				// add in all ports not previously added
				if (operands != null) {
					Iterator<String> oper_iter = operands.iterator();
					while (oper_iter.hasNext()) {
						String oper_name = oper_iter.next();
						diff_outputs.add(oper_name);
					}
				}
			} finally {
				parser.dispose();
			}
		}
        return (diff_outputs);
	}


	/**
	 * Appends the condition of the first drilldown filter of the record, the step drilled before,
	 * to the filter condition, so that a row must satisfy both.
	 * @param filterCondition
	 * @param profileableRecord
	 * @return both conditions, or the drilldown filter condition when the filter condition is empty
	 */
	public static String appendIterativeDrilldownFilterCondition(
			String filterCondition, ProfileableRecord profileableRecord) {

		// At least one drilldown filter is required, and only the first one's condition is
		// appended.
		String drilldownFilter = ((FilterCriteria)profileableRecord.getDrilldownFilters().get(0)).getCondition();
		
		// The condition must be non-null; an empty one returns the drilldown condition alone,
		// otherwise A > 1 and B = 2 give (A > 1) AND (B = 2).
		return filterCondition.isEmpty() ? drilldownFilter : "(" + filterCondition + ") AND (" + drilldownFilter + ")";
	}

	/**
	 * Exact case-sensitive name match; the first matching field is returned, or null.
	 */
	public static ProfileableField getProfileableField(ProfileableRecord record, String fieldName) {
		for (ProfileableField field : record.getProfileableFields()) {
			if (field.getName().equals(fieldName))
				return field;
		}

		return null;
	}

	/**
	 * Checks if there is any column with datatype as bit
	 *
	 * @param profileableRecord
	 *            the profileable record
	 */
	public static boolean isBitColumnAvailable(ProfileableRecord profileableRecord) {
		// Scans the ODBC type of every column of every table definition; any DSO that is not a
		// relational read, including none at all, returns false.
		DataSourceOperation srcDSO = ProfileCommonUtility
				.getDSO(profileableRecord);
		if (srcDSO instanceof ReadRelationalDataSourceOperation) {
			ReadRelationalDataSourceOperation readDSO = (ReadRelationalDataSourceOperation) srcDSO;
			for(RelationalRecord recordrel :readDSO.getTableDefinitions())
			for (Column col : recordrel.getColumns()) {
				Type type = col.getOdbcType();
				if (ODBC.bitDT.equals(type)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * gets the connection name of the table with PortConnection as source
	 *
	 * @param record
	 *            the profileable record
	 * @return connectionName the name of the db connection
	 */
	public static String getConnectionName(ProfileableRecord record) {
		// Returns an empty string when there is no relational read DSO or when its default config
		// supplies no connect info.
		DataSourceOperation dso = ProfileCommonUtility.getDSO(record);
		String connectionName = "";
		if (dso != null && dso instanceof ReadRelationalDataSourceOperation) {
			ConnectInfo srcConnectInfo = null;
			ReadCapability readCapability = DSOUtilsImpl.getInstance()
					.getReadSignature(dso);
			if (readCapability.getDefaultConfig() instanceof RelationalDSORuntimeConfig) {
				RelationalDSORuntimeConfig runtimeConfig = (RelationalDSORuntimeConfig) readCapability
						.getDefaultConfig();
				srcConnectInfo = runtimeConfig.getConnectInfo();
			}
			// The assert is checked only when assertions are enabled, so the null check below
			// still guards the call.
			assert srcConnectInfo != null;
			if(srcConnectInfo !=null){
				connectionName  = srcConnectInfo.getName();
			}
		}
		return connectionName;
	}

	/**
	 * Method to get the cannonical class name of the DataSystem being used in this ruleset
	 * @param originalRecord
	 * @return
	 */
	public static String getDSCanonicalName(ProfileableRecord originalRecord) {
		// Maps the kind of source to a class name: DSO specs by DSO type, table specs to the
		// relational record class, canonical data object specs to that class, and mapplet specs to
		// the runtime class of the source mapplet object. Any other spec, or a DSO spec with
		// another DSO type, gives null.
		String dsCanonicalName = null;
		SourceSpec spec = originalRecord.getSourceSpec();
		if(spec instanceof DSOSourceSpec) {
			DataSourceOperation dso = ((DSOSourceSpec) spec).getSourceDso();
			if (dso instanceof FlatByteParseDataSourceOperation) {
				dsCanonicalName = FlatByteDataSource.class.getCanonicalName();
			} else
			if (dso instanceof ReadRelationalDataSourceOperation) {
				dsCanonicalName = RelationalDataSource.class.getCanonicalName();
			} else
			if (dso instanceof ReadSAPASOOperation) {
				dsCanonicalName = SAPTable.class.getCanonicalName();
			} else
			if (dso instanceof ReadWritePWXASOOperation) {
                dsCanonicalName = PWXASO.class.getCanonicalName();
            }
		} else if(spec instanceof TableSourceSpec) {
			dsCanonicalName = RelationalRecord.class.getCanonicalName();
		} else if(spec instanceof MappletSourceSpec) {
			dsCanonicalName = ((MappletSourceSpec) spec).getSourceMapplet().getClass().getCanonicalName();
		} else if(spec instanceof CDOSourceSpec) {
			dsCanonicalName = CanonicalDataObject.class.getCanonicalName();
		}
		return dsCanonicalName;
	}
}
