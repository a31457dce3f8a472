/*
 * Builds a column-signature profiling mapping by adding transformations to the single MappingImpl
 * created in the constructor. A source reads five columns through a SQL override. An expression
 * applies case and trim tuning to the column value. A dimension update copies ports and adds a
 * record-indexed signature key, and a custom signature transformation emits per-column statistics
 * and hash rows. Two target builders link those outputs to a source-info table and a signature
 * table on the function group's target connection. Subclasses supply the source identity and
 * record index, and builders look up ports by name, so each builder's input group must carry the
 * ports an earlier builder created.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.adapters.sdoadapter.relational.RelationalDSOAdapter;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.datasourceoperation.ReadCapability;
import com.valmeto.metadata.common.datasourceoperation.util.impl.DSOUtilsImpl;
import com.valmeto.metadata.common.dsoconfig.DSORuntimeConfig;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.TypeSystem;
import com.valmeto.metadata.profile.InterSourceStructuralInferenceTuning;
import com.valmeto.metadata.profile.InterSourceTuningTrimValue;
import com.valmeto.metadata.relational.datarecord.DatarecordIFactory;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.relational.datasourceoperation.DatasourceoperationIFactory;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.metadata.relational.dsoconfig.impl.RelationalDSORuntimeConfigImpl;
import com.valmeto.metadata.seed.odbc.ODBC;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.metadata.seed.relational.CanonicalRelational;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.grouping.AbstractFunctionGroup;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;
import com.valmeto.profiling.mapping.metadata.impl.GroupImpl;
import com.valmeto.profiling.mapping.metadata.impl.MappingImpl;
import com.valmeto.profiling.mapping.metadata.impl.PortImpl;
import com.valmeto.profiling.mapping.metadata.impl.TransformationImpl;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;
import com.valmeto.profiling.mapping.utils.PropertiesReader;
import com.valmeto.profiling.mapping.utils.SequenceGenerator;
import com.valmeto.profiling.mapping.utils.TargetUtil;

import java.util.List;

public abstract class AbstractSignatureFunctionHandler {
	/**
	 * Every builder adds to this one mapping, so calling a builder twice builds a second
	 * transformation under the same name.
	 */
	protected final MappingImpl mapping;
	private AbstractFunctionGroup abstractFunctionGroup;;
	/**
	 * Port and column names shared by the source, the trim expression and the signature
	 * transformation; the @@@ suffix is part of each name, so lookups must use these exact
	 * strings.
	 */
	protected static final String FREQUENCY = "FREQUENCY@@@";
	protected static final String COLUMN_TYPE = "ColumnType@@@";
	protected static final String SOURCE_ID = "SourceId@@@";

	/**
	 * Reads threads_per_mapping from the shared properties. An absent property yields "1", and a
	 * non-numeric value such as "abc" leaves the count at 1. Zero or negative numbers are accepted
	 * as they are.
	 */
	protected AbstractSignatureFunctionHandler(String mappingName,
			AbstractFunctionGroup abstractFunctionGroup) {
		mapping = new MappingImpl(mappingName);
		this.abstractFunctionGroup = abstractFunctionGroup;

		PropertiesReader properties = PropertiesReader.getInstance();
		int threads = 1;
		try {
			threads = Integer.parseInt(properties.getProperty(
					"threads_per_mapping", "1"));

		} catch (NumberFormatException e) {
			// keep the default of one thread
		}
		// The field initializer below runs before this constructor body, so this assignment is the
		// value that survives.
		WORKER_THREADS_PER_MAPPING = threads;
	}
	protected int WORKER_THREADS_PER_MAPPING = 1;

	/**
	 * Builds the source transformation plus a matching relational read operation, binds it to the
	 * target connection and stores the query as the SQL override. The five output ports and the
	 * five table columns use the same names in the same order, so later lookups by name resolve
	 * against both.
	 */
	@SuppressWarnings("unused")
	protected Transformation createAndAddSource(String sqlQuery) {
		ConnectInfo connectInto = abstractFunctionGroup.getTargetConnectInfo();
		TypeSystem typeSystem = ODBC.typesystem;
		Transformation srcTx = new TransformationImpl(mapping,
				Transformation.Type.eDataSource, "t_DP_SRC");
		Group srcGroup = new GroupImpl(Group.GroupType.eOutputGroup, null, srcTx);

		srcGroup.addPort(new PortImpl.Builder(srcGroup, SOURCE_ID)
		.setIsOutput(true).setType(Platform.stringDT).setPrecision(255)
		.setScale(0).build());

		srcGroup.addPort(new PortImpl.Builder(srcGroup, COLUMN_TYPE)
		.setIsOutput(true).setType(Platform.stringDT).setPrecision(255)
		.setScale(0).build());

		srcGroup.addPort(new PortImpl.Builder(srcGroup, "ColumnName@@@")
		.setIsOutput(true).setType(Platform.stringDT).setPrecision(255)
		.setScale(0).build());

		srcGroup.addPort(new PortImpl.Builder(srcGroup, "ColumnValue@@@_1")
		.setIsOutput(true).setType(Platform.stringDT).setPrecision(255)
		.setScale(0).build());

		srcGroup.addPort(new PortImpl.Builder(srcGroup, FREQUENCY)
		.setIsOutput(true).setType(Platform.integerDT).setPrecision(10)
		.setScale(0).build());

		// Table columns mirror the ports above but use ODBC types, varchar 255 for strings and
		// integer 10 for FREQUENCY@@@, since the read operation is derived from this table with
		// the ODBC type system.
		Table table = DatarecordIFactory.I_INSTANCE.createTable();
		table.setName("t_DP_SRC_PDO");
		table.setPhysicalName("t_DP_SRC_PDO");

		MappingGenUtil.addColumnToTable(table, SOURCE_ID, ODBC.varcharDT, 255,
				0);

		MappingGenUtil.addColumnToTable(table, COLUMN_TYPE, ODBC.varcharDT, 255,
				0);

		MappingGenUtil.addColumnToTable(table, "ColumnName@@@",
				ODBC.varcharDT, 255, 0);

		MappingGenUtil.addColumnToTable(table, "ColumnValue@@@_1",
				ODBC.varcharDT, 255, 0);

		MappingGenUtil.addColumnToTable(table, FREQUENCY,
				ODBC.integerDT, 10, 0);

		RelationalDSOAdapter dsoAdapter = new RelationalDSOAdapter();

		ReadRelationalDataSourceOperation srcReadRelDso = DatasourceoperationIFactory.I_INSTANCE
				.createReadRelationalDataSourceOperation();
		dsoAdapter.createReadRelationalDataSourceOperation(srcReadRelDso,
				table, typeSystem);

		ReadCapability inputReadCapability = DSOUtilsImpl.getInstance()
				.getReadSignature(srcReadRelDso);
		inputReadCapability.setDefaultConfig(inputReadCapability
				.getDefaultConfig());
		inputReadCapability
		.setDefaultAdapter(CanonicalRelational.relationalReaderDataAdapter);

		ConnectInfo tgtConnectInfo = connectInto;
		// A non-empty name such as "prod" builds the runtime config from the connection name; a
		// null or empty name builds it from the ConnectInfo object itself.
		if (tgtConnectInfo.getName() != null
				&& tgtConnectInfo.getName().length() != 0) {
			dsoAdapter.createRuntimeConfig(connectInto.getName(), srcReadRelDso);

			/*
			 *
			 * If runtimeconfig is created using the connection name the
			 * connectInfo will be null set the connection info object
			 */

		} else {
			dsoAdapter.createRuntimeConfig(connectInto, srcReadRelDso);
		}
			
		List<DSORuntimeConfig> runtimeConfigs = srcReadRelDso.getDefaultConfigs();
		// Fills in the connect info on any relational config left without one, so the read
		// operation carries a connection whichever branch built it.
		for (DSORuntimeConfig config : runtimeConfigs) {
			if (config instanceof RelationalDSORuntimeConfigImpl) {
				RelationalDSORuntimeConfigImpl relationalConfig = (RelationalDSORuntimeConfigImpl) config;
				if (relationalConfig.getConnectInfo() == null) {
					relationalConfig.setConnectInfo(connectInto);
				}
			} 
		}
			

		srcTx.setProperty("DATA_SOURCE_OPERATION", srcReadRelDso);

		// The query given by the caller is stored on the transformation, while the operation above
		// only describes the column layout it returns.
		srcTx.setProperty("SQL_OVERRIDE@@@", sqlQuery);

		mapping.addTransformation(srcTx);

		return srcTx;

	}

	/**
	 * Builds a new field-verbose summary target on each call and binds it to the given connection
	 * before reading its schema and physical name.
	 */
	protected String getQualifiedTableNameForFieldVerboseSmryData(
			ConnectInfo connectInto) {
		// The schema is the logical schema's physical name if there is one, otherwise the owner
		// name.
		Table fieldVerboseSmryData = TargetUtil.getInstance()
				.createFieldVerboseSmryDataTarget();

		fieldVerboseSmryData.setConnection(connectInto);

		String schema = fieldVerboseSmryData.getLogicalSchema() == null ? fieldVerboseSmryData
				.getOwnerName() : fieldVerboseSmryData.getLogicalSchema()
				.getPhysicalName();

		String tableName = fieldVerboseSmryData.getPhysicalName();

		String qualifiedTableName = "";

		// A null or empty schema gives the bare table name. Otherwise the result is schema "S" and
		// table "T" giving "S.T".
		if (schema != null && !schema.isEmpty()) {
			qualifiedTableName = schema + "." + tableName;
		} else {
			qualifiedTableName = tableName;
		}
		return qualifiedTableName;
	}

	/**
	 * Identity matched against MappingTableHint source ids in getTableHint.
	 */
	protected abstract String getSourceIdentity();
	
	/**
	 * Index passed to SequenceGenerator.createSigKeyPort; createDimUpdate and createSignatureCT
	 * both derive the signature-key port name from it, so it must return the same value for both
	 * calls.
	 */
	protected abstract int getRecordIndex();


	/**
	 * Returns the first hint whose source id equals getSourceIdentity(). It returns null for an
	 * empty list or when nothing matches, and the first match wins when ids repeat. A null
	 * identity makes equals throw, while a hint with a null id never matches.
	 */
	protected MappingTableHint getTableHint(List<MappingTableHint> tableHints) {
		String sourceId = getSourceIdentity();

		MappingTableHint tableHint = null;

		for (MappingTableHint hint : tableHints) {
			if (sourceId.equals(hint.getSourceId())) {
				tableHint = hint;
				break;

			}
		}
		return tableHint;
	}

	/**
	 * Writes one source-info row per signature output. Each call pairs a port name on inputGroup
	 * with a column on the target, so inputGroup must carry the first output group of
	 * createSignatureCT together with CASE_SENSITIVE and TRIM_RULE from createExpression1.
	 */
	protected void createTarget1(GroupImpl inputGroup) {
		ConnectInfo connectInto = abstractFunctionGroup.getTargetConnectInfo();

		Table sourceInfo = TargetUtil.getInstance().createSourceInfoTable();
		Transformation sourceInfoTx = new TransformationImpl(mapping,
				Transformation.Type.eTargetTransformation, "t_DP_IDP_SOURCE_INFO");
		Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null,
				sourceInfoTx);

		sourceInfoTx.setProperty("TARGET_TABLE", sourceInfo);
		sourceInfoTx.setProperty("TARGET_CONNECT_INFO", connectInto);

		// For example, SOURCE_ID_OUT lands in SOURCE_ID and ROW_COUNT lands in TOTAL_ROWS; the
		// other pairs keep their names.
		mapping.createAndLink(inputGroup, targetGroup, "SOURCE_ID_OUT",
				"SOURCE_ID");
		mapping.createAndLink(inputGroup, targetGroup, "COLUMN_NAME_OUT",
				"FIELD_NAME");
		mapping.createAndLink(inputGroup, targetGroup, "COLUMN_TYPE_OUT",
				"FIELD_TYPE");
		mapping.createAndLink(inputGroup, targetGroup, "BASIC_TYPE",
				"BASIC_TYPE");
		mapping.createAndLink(inputGroup, targetGroup, "ROW_COUNT",
				"TOTAL_ROWS");
		mapping.createAndLink(inputGroup, targetGroup, "BASIC_TYPE_COUNT",
				"BASIC_TYPE_COUNT");
		mapping.createAndLink(inputGroup, targetGroup, "SIG_KEY", "SIG_KEY");

		mapping.createAndLink(inputGroup, targetGroup, "NULL_COUNT",
				"NULL_COUNT");

		mapping.createAndLink(inputGroup, targetGroup, "EMPTY_STRING_COUNT",
				"EMPTY_STRING_COUNT");

		mapping
		.createAndLink(inputGroup, targetGroup, "ZERO_COUNT", "ZERO_COUNT");

		mapping.createAndLink(inputGroup, targetGroup, "CASE_SENSITIVE",
				"CASE_SENSITIVE");
		mapping.createAndLink(inputGroup, targetGroup, "TRIM_RULE", "TRIM_RULE");

		mapping.createAndLink(inputGroup, targetGroup, "AVG_MULTIPLICITY",
				"AVG_MULTIPLICITY");

		mapping.addTransformation(sourceInfoTx);
	}

	/**
	 * Writes hash rows; inputGroup must carry the ports of createSignatureCT's second output
	 * group.
	 */
	protected void createTarget2(GroupImpl inputGroup) {
		ConnectInfo connectInto = abstractFunctionGroup.getTargetConnectInfo();

		Table signatureTable = TargetUtil.getInstance().createSignatureTable();
		Transformation signatureTx = new TransformationImpl(mapping,
				Transformation.Type.eTargetTransformation, "t_DP_IDP_SIGNATURE");
		Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null,
				signatureTx);
		signatureTx.setProperty("TARGET_TABLE", signatureTable);
		signatureTx.setProperty("TARGET_CONNECT_INFO", connectInto);
		// SIG_KEY1 is renamed to SIG_KEY here, so the signature key shares a column name with the
		// source-info table's SIG_KEY.
		mapping.createAndLink(inputGroup, targetGroup, "SIG_KEY1", "SIG_KEY");
		mapping.createAndLink(inputGroup, targetGroup, "HASH_NUM", "HASH_NUM");
		mapping.createAndLink(inputGroup, targetGroup, "HASH_VALUE",
				"HASH_VALUE");

		mapping.addTransformation(signatureTx);

	}

	/**
	 * Passes every source port through a custom dimension-update transformation, then appends an
	 * integer signature-key output port named from getRecordIndex(). createSignatureCT later looks
	 * up that port by the same name, so its fromGroup must include this transformation's output
	 * ports.
	 */
	protected Transformation createDimUpdate(GroupImpl srcGroup) {

		ConnectInfo connectInto = abstractFunctionGroup.getTargetConnectInfo();

		Transformation dimupdateTx = new TransformationImpl(mapping,
				Transformation.Type.eCustomTransformation, "t_DP_DIMUPDATE");

		dimupdateTx.setProperty("MODULE_NAME@@@", "idpdimupdate");
		dimupdateTx.setProperty("FUNCTION_NAME@@@", "dimupdate");

		Group dimupdateInputGroup = new GroupImpl(Group.GroupType.eInputGroup,
				"InputGroup1", dimupdateTx);

		Group dimupdateOutputGroup = new GroupImpl(
				Group.GroupType.eOutputGroup, "OutputGroup1", dimupdateTx);

		for (Port port : srcGroup.getAllPorts()) {
			DataType dt = port.getDatatype();
			// Only ports whose type is the Platform.stringDT object itself have their precision
			// capped, so a string port of 4000 becomes 255 while an integer port of 10 stays 10.
			int prec = (dt == Platform.stringDT) ? getStringDTPrecision(port.getPrecision()) : port.getPrecision();
			mapping.createAndLink(srcGroup, dimupdateInputGroup, port.getName(),
					port.getName());
			dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup,
					port.getName()).setIsInput(false).setIsOutput(true)
					.setType(dt).setPrecision(prec).setScale(port.getScale()).build());
		}

		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup,
				SequenceGenerator.createSigKeyPort(getRecordIndex())).setIsInput(false)
				.setIsOutput(true).setType(Platform.integerDT)
				.setPrecision(10).setScale(0).build());

		// Connection and function-group settings for the dimension update are applied last, after
		// all ports exist.
		MappingGenUtil.addDimensionUpdateProperties(dimupdateTx,
				connectInto, abstractFunctionGroup);

		mapping.addTransformation(dimupdateTx);

		return dimupdateTx;

	}

	protected String getExpression(boolean caseSensitive,
			InterSourceTuningTrimValue rule, String expr, boolean isSQL) {
		if (isSQL)
			return expr;
		String expression = caseSensitive ? expr : "LOWER(" + expr + ")";

		// The switch has no default, so a trim value other than LEADING, TRAILING or BOTH leaves
		// only the case adjustment.
		switch (rule) {
		case LEADING:
			expression = "LTRIM(" + expression + ")";
			break;
		case TRAILING:
			expression = "RTRIM(" + expression + ")";
			break;
		case BOTH:
			if (isSQL)
				expression = "TRIM(" + expression + ")";
			else
				expression = "LTRIM(RTRIM(" + expression + "))";
			break;
		}
		return expression;
	}

	/**
	 * Builds the signature custom transformation from six input ports, each linked by name from
	 * fromGroup. The first output group carries per-column statistics for createTarget1, and the
	 * second carries hash rows for createTarget2. fromGroup must expose the source columns, the
	 * trimmed ColumnValue@@@ and the record-indexed signature-key port.
	 */
	protected Transformation createSignatureCT(GroupImpl fromGroup) {

		Transformation signatureTx = new TransformationImpl(mapping,
				Transformation.Type.eCustomTransformation, "t_DP_SIGNATURE");

		signatureTx.setProperty("MODULE_NAME@@@", "pmdpsignature");
		signatureTx.setProperty("FUNCTION_NAME@@@", "dpsignature");
		Group signatureInputGroup = new GroupImpl(Group.GroupType.eInputGroup,
				"InputGroup1", signatureTx);

		Group signatureOutputGroup = new GroupImpl(
				Group.GroupType.eOutputGroup, "OutputGroup1", signatureTx);

		Group signatureOutputGroup1 = new GroupImpl(
				Group.GroupType.eOutputGroup, "OutputGroup2", signatureTx);

		Port columnValue = signatureInputGroup.addPort(new PortImpl.Builder(
				signatureInputGroup, "COLUMN_VALUE").setIsOutput(false)
				.setIsInput(true).setType(Platform.stringDT)
				.setPrecision(255).setScale(0).build());
		// Reads the trimmed ColumnValue@@@ produced by createExpressionForTrim, not the raw
		// ColumnValue@@@_1 from the source.
		mapping.linkColumn(fromGroup.getPort("ColumnValue@@@"),
				columnValue);

		Port columnName = signatureInputGroup.addPort(new PortImpl.Builder(
				signatureInputGroup, "COLUMN_NAME").setIsOutput(false)
				.setIsInput(true).setType(Platform.stringDT)
				.setPrecision(255).setScale(0).build());
		mapping.linkColumn(fromGroup.getPort("ColumnName@@@"),
				columnName);

		Port columnType =  signatureInputGroup.addPort(new PortImpl.Builder(signatureInputGroup, "COLUMN_TYPE").setIsOutput(false).setIsInput(true)
														.setType(Platform.stringDT).setPrecision(255).setScale(0).build());
		mapping.linkColumn(fromGroup.getPort(COLUMN_TYPE), columnType);

		Port sourceId =  signatureInputGroup.addPort(new PortImpl.Builder(signatureInputGroup, "SOURCE_ID").setIsOutput(false).setIsInput(true)
				.setType(Platform.stringDT).setPrecision(255).setScale(0).build());
		mapping.linkColumn(fromGroup.getPort(SOURCE_ID), sourceId);

		// Declared with precision 19, although the source defines FREQUENCY@@@ with precision 10.
		Port frequency = signatureInputGroup.addPort(new PortImpl.Builder(signatureInputGroup, "FREQUENCY").setIsOutput(false).setIsInput(true)
				.setType(Platform.integerDT).setPrecision(19).setScale(0).build());
		mapping.linkColumn(fromGroup.getPort(FREQUENCY), frequency);

		Port signatureKey = signatureInputGroup.addPort(new PortImpl.Builder(signatureInputGroup, "SIG_KEY_@@@").setIsOutput(false).setIsInput(true)
				.setType(Platform.integerDT).setPrecision(19).setScale(0).build());
		// Resolves the same name createDimUpdate gave its added port; a different record index
		// would find no port here.
		mapping.linkColumn(fromGroup.getPort(SequenceGenerator.createSigKeyPort(getRecordIndex())),
				signatureKey);

		// Port names in this group must match the names createTarget1 links by.
		signatureOutputGroup.addPort(new PortImpl.Builder(signatureOutputGroup, "SOURCE_ID_OUT").setIsOutput(true)
				.setType(Platform.stringDT)
				.setPrecision(255).setScale(0).build());

		signatureOutputGroup.addPort(new PortImpl.Builder(signatureOutputGroup, "COLUMN_NAME_OUT").setIsOutput(true)
				.setType(Platform.stringDT)
				.setPrecision(255).setScale(0).build());

		signatureOutputGroup.addPort(new PortImpl.Builder(signatureOutputGroup, "COLUMN_TYPE_OUT").setIsOutput(true)
				.setType(Platform.stringDT)
				.setPrecision(255).setScale(0).build());

		signatureOutputGroup.addPort(new PortImpl.Builder(signatureOutputGroup, "BASIC_TYPE").setIsOutput(true)
				.setType(Platform.stringDT)
				.setPrecision(2).setScale(0).build());

		signatureOutputGroup.addPort(new PortImpl.Builder(signatureOutputGroup, "BASIC_TYPE_COUNT").setIsOutput(true)
				.setType(Platform.integerDT)
				.setPrecision(19).setScale(0).build());

		signatureOutputGroup.addPort(new PortImpl.Builder(signatureOutputGroup, "ROW_COUNT").setIsOutput(true)
				.setType(Platform.integerDT)
				.setPrecision(19).setScale(0).build());

		signatureOutputGroup.addPort(new PortImpl.Builder(signatureOutputGroup, "SIG_KEY").setIsOutput(true)
				.setType(Platform.integerDT)
				.setPrecision(19).setScale(0).build());

		signatureOutputGroup.addPort(new PortImpl.Builder(signatureOutputGroup, "NULL_COUNT").setIsOutput(true)
				.setType(Platform.integerDT)
				.setPrecision(19).setScale(0).build());

		signatureOutputGroup.addPort(new PortImpl.Builder(signatureOutputGroup, "EMPTY_STRING_COUNT").setIsOutput(true)
				.setType(Platform.integerDT)
				.setPrecision(19).setScale(0).build());

		signatureOutputGroup.addPort(new PortImpl.Builder(signatureOutputGroup, "ZERO_COUNT").setIsOutput(true)
				.setType(Platform.integerDT)
				.setPrecision(19).setScale(0).build());

		signatureOutputGroup.addPort(new PortImpl.Builder(signatureOutputGroup, "AVG_MULTIPLICITY").setIsOutput(true)
				.setType(Platform.doubleDT)
				.setPrecision(19).setScale(2).build());

		///////////////////////////////////////
		// Output Group 2 feeds the signature target
		///////////////////////////////////////


		signatureOutputGroup1.addPort(new PortImpl.Builder(signatureOutputGroup1, "SIG_KEY1").setIsOutput(true)
				.setType(Platform.integerDT)
				.setPrecision(19).setScale(0).build());

		signatureOutputGroup1.addPort(new PortImpl.Builder(signatureOutputGroup1, "HASH_NUM").setIsOutput(true)
				.setType(Platform.integerDT)
				.setPrecision(19).setScale(0).build());

		signatureOutputGroup1.addPort(new PortImpl.Builder(signatureOutputGroup1, "HASH_VALUE").setIsOutput(true)
				.setType(Platform.bigIntegerDT)
				.setPrecision(19).setScale(0).build());

		// Marks this transformation as a partition point for the mapping.
		signatureTx.setProperty("PARTITION_POINT_ENABLED@@@", "true");
		mapping.addTransformation(signatureTx);

		return signatureTx;

	}


	// Applies the case and trim tuning to the column value
	protected Transformation createExpressionForTrim(GroupImpl inputGroup,
	InterSourceStructuralInferenceTuning tuning) {

		// Adds one derived port, ColumnValue@@@, computed from ColumnValue@@@_1 with isSQL false,
		// so the case and trim tuning always applies here.
		Transformation exprTx =
		new TransformationImpl(mapping, Transformation.Type.eExpression, "t_DP_EXPRESSION_TRIM");
		Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, exprTx);

		// Connects the incoming group before the derived port is added, so the expression group
		// receives the upstream ports alongside the new one.
		mapping.link(inputGroup, exprGroup);

		boolean caseSensitive = tuning.isComparisonCaseSensitive();

		exprGroup.addPort(new PortImpl.Builder(exprGroup, "ColumnValue@@@").setIsOutput(true)
				.setType(Platform.stringDT)
						.setPrecision(255).setScale(0).setPortExpression(
								 getExpression(caseSensitive, tuning.getTrimValue(), "ColumnValue@@@_1", false))
										.build());

		mapping.addTransformation(exprTx);

		return exprTx;

	}



	/**
	 * Emits the tuning as constant integer ports. CASE_SENSITIVE is 1 or 0, and TRIM_RULE is the
	 * trim value's ordinal, which createTarget1 stores in the source-info table.
	 */
	protected Transformation createExpression1(GroupImpl inputGroup,
	InterSourceStructuralInferenceTuning tuning){

	Transformation exprTx = new TransformationImpl(mapping, Transformation.Type.eExpression, "t_DP_EXPRESSION");
	Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, exprTx);

	mapping.link(inputGroup, exprGroup);

	boolean caseSensitive = tuning.isComparisonCaseSensitive();
	// The stored number depends on the enum's declaration order, so reordering
	// InterSourceTuningTrimValue changes saved TRIM_RULE values. The precision of 1 below fits
	// ordinals 0 to 9.
	int rule = tuning.getTrimValue().ordinal();
	String ruleString = String.valueOf(rule);

	exprGroup
	.addPort(new PortImpl.Builder(exprGroup, "CASE_SENSITIVE").setIsOutput(true)
			.setType(Platform.integerDT).setPrecision(10)
			.setScale(0).setPortExpression(caseSensitive?"1":"0").build());

	exprGroup.addPort(new PortImpl.Builder(exprGroup, "TRIM_RULE").setIsOutput(true)
			.setType(Platform.integerDT).setPrecision(1)
			.setScale(0).setPortExpression(ruleString).build());

	mapping.addTransformation(exprTx);

	return exprTx;

	}

	// Caps string precision at 255
	protected int getStringDTPrecision(int prec){
		// For example, 300 gives 255 and 100 stays 100; zero and negative values pass through
		// unchanged.
		return prec>255? 255 : prec;
	}

	

}
