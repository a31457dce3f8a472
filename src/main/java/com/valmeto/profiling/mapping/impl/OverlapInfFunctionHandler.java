/*
 * Builds the mapping that runs overlap inference across the profiled fields of a function group.
 * The constructor turns each enabled function of type IFN_REDUNDANCY_ANAL into a function context
 * and keeps the first one. generateMapping then chains five transformations into one shared
 * MappingImpl. A SQL-override source reads column statistics joined to stored hash signatures, a
 * dimension-update custom transformation passes them through and adds version, run and function
 * key ports, and an overlap-inference custom transformation consumes them. Its output group feeds
 * an expression that scales the overlap percent before the result target, and also feeds the
 * function-result summary target directly.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.adapters.sdoadapter.relational.RelationalDSOAdapter;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.typesystem.TypeSystem;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.InterSourceStructuralInferenceTuning;
import com.valmeto.metadata.profile.ProfileTuning;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.relational.datasourceoperation.DatasourceoperationIFactory;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.metadata.seed.odbc.ODBC;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.grouping.FunctionGroup;
import com.valmeto.profiling.mapping.grouping.RecordFunctionGroup;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;
import com.valmeto.profiling.mapping.metadata.impl.GroupImpl;
import com.valmeto.profiling.mapping.metadata.impl.MappingImpl;
import com.valmeto.profiling.mapping.metadata.impl.PortImpl;
import com.valmeto.profiling.mapping.metadata.impl.TransformationImpl;
import com.valmeto.profiling.mapping.source.SQLQueryField;
import com.valmeto.profiling.mapping.source.SourceCreatorSingleton;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;
import com.valmeto.profiling.mapping.utils.SequenceGenerator;
import com.valmeto.profiling.mapping.utils.TargetUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Instances are built only through newInstance, and all four fields are final and set in the
 * constructor.
 */
public class OverlapInfFunctionHandler
{

	/**
	 * Graph that every create method registers its transformation with; generateMapping returns
	 * this same instance.
	 */
	private final MappingImpl mapping;

	/**
	 * Context of the first redundancy-analysis function found. Its function key names the
	 * function-key port that the dimension update emits and the overlap step reads.
	 */
	private final MultiRecordFunctionContext funcCtxt;
	
	/**
	 * Holds the target connection used by the dimension update and both targets, plus the list of
	 * redundancy-analysis contexts built at construction.
	 */
	private final FunctionMappingMetadata functionMappingMetadata;

	/**
	 * Supplies the profile tunings, target connection, rule-set builder and profileable fields;
	 * createSource casts it to RecordFunctionGroup.
	 */
	private final FunctionGroup functionGroup;

	/**
	 * The argument order differs from the private constructor, which callers cannot reach.
	 */
	public static OverlapInfFunctionHandler newInstance(FunctionGroup functionGroup, String mappingName)
	{
		return new OverlapInfFunctionHandler(mappingName, functionGroup);
	}

	private OverlapInfFunctionHandler(String mappingName, FunctionGroup functionGroup)
	{
		mapping = new MappingImpl(mappingName);
		mapping.setSynchronous(true);
		mapping.setWeight(0);
		functionMappingMetadata = populateFunctionMappingMetadata(functionGroup);
		// Precondition: at least one enabled IFN_REDUNDANCY_ANAL function must exist, otherwise
		// get(0) throws IndexOutOfBoundsException. When there are several, only the first in
		// getFunctions order drives the ports.
		funcCtxt = functionMappingMetadata.getSignatureAnalysisList().get(0);

		this.functionGroup = functionGroup;
	}
	
	/**
	 * Wraps the target connect info, tunings and sampling policy, then appends one context for
	 * each enabled redundancy-analysis function, in getFunctions order.
	 */
	private static FunctionMappingMetadata populateFunctionMappingMetadata(FunctionGroup functionGroup) {
		FunctionMappingMetadata functionMappingMetadata = new FunctionMappingMetadata(
				functionGroup.getTargetConnectInfo(), functionGroup.getProfileTask().getProfileTunings(),
				functionGroup.getProfileTask().getSamplingPolicy());
		
		for(FunctionDefinition funcDefinition : functionGroup.getFunctions()){

			// Disabled functions get neither an index lookup nor a context.
			if (!funcDefinition.isEnabled()) {
				continue;
			}
			// The key comes from the function's index in the rule-set builder, which ties the
			// generated port name to that index.
			int functionIndex = functionGroup.getRuleSetBuilder().getFunctionIndex(funcDefinition);
			String functionKey = SequenceGenerator.createOverlapFunctionKey(functionIndex);
			// Only this function type yields a context; this handler ignores all other enabled
			// types.
			if ("IFN_REDUNDANCY_ANAL".equals(funcDefinition.getFunctionType())) {
				MultiRecordFunctionContext fnContext = new MultiRecordFunctionContext();
				fnContext.setFunctionDefinition(funcDefinition);
				fnContext.setFunctionKey(functionKey);
				functionMappingMetadata.getSignatureAnalysisList().add(fnContext);
			}
		
		}
		
		return functionMappingMetadata;
	}

	/**
	 * Builds the chain in dependency order. Each create method takes a group of the transformation
	 * built just before it, so these calls cannot be reordered.
	 */
	public MappingImpl generateMapping()
	{
		// Repeats the constructor's settings on the same mapping.
		mapping.setSynchronous(true);
		mapping.setWeight(0);
		
		// The first InterSourceStructuralInferenceTuning in the task's tunings wins. Later steps
		// read its settings directly, so the task must carry such a tuning.
		InterSourceStructuralInferenceTuning tuning = null;
		for(ProfileTuning profileTuning : functionGroup.getProfileTask().getProfileTunings()){
			if (profileTuning instanceof InterSourceStructuralInferenceTuning) {
			   tuning = (InterSourceStructuralInferenceTuning) profileTuning;
			   break;
            }
		}
		
		// The source step needs the tuning to filter stored signatures by case sensitivity and
		// trim rule.
		Transformation srcTx = createSource(tuning);
	
		// The dimension update links source ports by name, so this source group must expose every
		// column selected in createSource.
		Transformation dimupdateTx= createDimUpdate((GroupImpl)srcTx.getGroups().get(0));
		
		// Index 1 is the dimension update's output group, the second group built in
		// createDimUpdate; this relies on getGroups keeping creation order.
		Transformation OverlapInferenceTx= createOverlapInferenceCT((GroupImpl)dimupdateTx.getGroups().get(1));
		OverlapInferenceTx.setProperty("DP_PROFILE_METADATA", functionGroup.getRuleSetBuilder().getMetedataExtension());
		// Both tuning values are turned into text by string concatenation, so the property holds
		// whatever Java prints for the returned value.
		OverlapInferenceTx.setProperty("INCLUSION_THRESHOLD", tuning.getMinimumConfidencePercent() + "");
		OverlapInferenceTx.setProperty("MAX_NO_OVERLAP_PAIRS", tuning.getMaximumForeignKeysReturned() + "");
		
		// The same inference output group feeds both this expression and the function-result
		// summary target created below.
		Transformation exprTx = createExpression((GroupImpl)OverlapInferenceTx.getGroups().get(1));
		
		// Group 0 is the expression's single input-output group, which carries both the linked
		// inference columns and the derived _OUT ports.
		createTarget1((GroupImpl)exprTx.getGroups().get(0));
		createFuncResSmry((GroupImpl)OverlapInferenceTx.getGroups().get(1));
		
		return mapping;
	}
	
	
	/**
	 * Passes all thirteen selected source columns through the dimupdate module. For each column,
	 * createAndLink joins the source port to the input group under the same name, and a matching
	 * output port is added by hand with its own type and precision.
	 */
	private Transformation createDimUpdate(GroupImpl srcGroup)
	{
		Transformation dimupdateTx = new TransformationImpl(mapping, Transformation.Type.eCustomTransformation, "t_DP_DIMUPDATE");
		// The module and function names are fixed strings that select the custom code this
		// transformation runs.
		dimupdateTx.setProperty("MODULE_NAME@@@", "idpdimupdate");
		dimupdateTx.setProperty("FUNCTION_NAME@@@", "dimupdate");

		Group dimupdateInputGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", dimupdateTx);
		Group dimupdateOutputGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", dimupdateTx);
		
		// Output names must equal the source names, because createOverlapInferenceCT looks these
		// output ports up by name with getPort.
		mapping.createAndLink(srcGroup, dimupdateInputGroup, "SOURCE_ID", "SOURCE_ID");
		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "SOURCE_ID").setIsInput(false)
				.setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0).build());
		
		mapping.createAndLink(srcGroup, dimupdateInputGroup, "HASH_VALUE", "HASH_VALUE");
		// The types here mirror the overlap input ports that link to them; HASH_VALUE stays a big
		// integer of precision 19 on both sides.
		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "HASH_VALUE").setIsInput(false)
				.setIsOutput(true).setType(Platform.bigIntegerDT).setPrecision(19).setScale(0).build());
		
		mapping.createAndLink(srcGroup, dimupdateInputGroup, "HASH_NUM", "HASH_NUM");
		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "HASH_NUM").setIsInput(false)
				.setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
		
		mapping.createAndLink(srcGroup, dimupdateInputGroup, "TOTAL_ROWS", "TOTAL_ROWS");
		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "TOTAL_ROWS").setIsInput(false)
				.setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
		
		mapping.createAndLink(srcGroup, dimupdateInputGroup, "SIG_KEY", "SIG_KEY");
		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "SIG_KEY").setIsInput(false)
				.setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
		
		mapping.createAndLink(srcGroup, dimupdateInputGroup, "NULL_COUNT", "NULL_COUNT");
		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "NULL_COUNT").setIsInput(false)
				.setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
		
		mapping.createAndLink(srcGroup, dimupdateInputGroup, "ZERO_COUNT", "ZERO_COUNT");
		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "ZERO_COUNT").setIsInput(false)
				.setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
		
		mapping.createAndLink(srcGroup, dimupdateInputGroup, "AVG_MULTIPLICITY", "AVG_MULTIPLICITY");
		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "AVG_MULTIPLICITY").setIsInput(false)
				.setIsOutput(true).setType(Platform.doubleDT).setPrecision(19).setScale(2).build());
		
		mapping.createAndLink(srcGroup, dimupdateInputGroup, "EMPTY_STRING_COUNT", "EMPTY_STRING_COUNT");
		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "EMPTY_STRING_COUNT").setIsInput(false)
				.setIsOutput(true).setType(Platform.integerDT).setPrecision(15).setScale(0).build());
		
		mapping.createAndLink(srcGroup, dimupdateInputGroup, "BASIC_TYPE", "BASIC_TYPE");
		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "BASIC_TYPE").setIsInput(false)
				.setIsOutput(true).setType(Platform.stringDT).setPrecision(2).setScale(0).build());
		
		mapping.createAndLink(srcGroup, dimupdateInputGroup, "BASIC_TYPE_COUNT", "BASIC_TYPE_COUNT");
		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "BASIC_TYPE_COUNT").setIsInput(false)
				.setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());
		
		mapping.createAndLink(srcGroup, dimupdateInputGroup, "FIELD_NAME", "FIELD_NAME");
		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "FIELD_NAME").setIsInput(false)
				.setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0).build());
		
		mapping.createAndLink(srcGroup, dimupdateInputGroup, "FIELD_TYPE", "FIELD_TYPE");
		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "FIELD_TYPE").setIsInput(false)
				.setIsOutput(true).setType(Platform.stringDT).setPrecision(255).setScale(0).build());
		
		// These three output ports have no input counterpart. The overlap step consumes them by
		// these exact names, so renaming one needs the same change in createOverlapInferenceCT.
		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, funcCtxt.getFunctionKey()).setIsInput(false)
				.setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());

		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "PROFILE_VERSION_KEY_@@@").setIsInput(false)
				.setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());

		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "PROFILE_RUN_KEY_@@@").setIsInput(false)
				.setIsOutput(true).setType(Platform.integerDT).setPrecision(19).setScale(0).build());

		ConnectInfo tgtConnectInfo = functionMappingMetadata.getTargetConnectInfo();

		// Adds the connection-dependent properties through the shared utility before the
		// transformation is registered with the mapping.
		MappingGenUtil.addDimensionUpdateProperties(dimupdateTx, tgtConnectInfo, functionGroup);

		mapping.addTransformation(dimupdateTx);
		
		return dimupdateTx;
	}

	// Doubles single quotes so the value can be embedded in a quoted SQL literal
	private static String escapeSqlLiteral(String value)
	{
		// Example: it's becomes it''s. A null value stays null and is then concatenated as the
		// text null between the quotes.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Builds one SELECT over the source-info table left-joined to the signature table, restricted
	 * to the group's fields and the tuning's comparison settings. It hands the query to the shared
	 * source creator together with a column list in the same order.
	 */
	private Transformation createSource(InterSourceStructuralInferenceTuning tuning)
	{
		Table table1 = TargetUtil.getInstance().createSourceInfoTable();
		Table table2 = TargetUtil.getInstance().createSignatureTable();
		
		// Both tables are bound to the target connection, so the query runs on that connection.
		table1.setConnection(functionGroup.getTargetConnectInfo());
		table2.setConnection(functionGroup.getTargetConnectInfo());
		
		TypeSystem typeSystem = ODBC.typesystem;
		RelationalDSOAdapter dsoAdapter = new RelationalDSOAdapter();
		ReadRelationalDataSourceOperation srcReadRelDso = DatasourceoperationIFactory.I_INSTANCE.createReadRelationalDataSourceOperation();
		// Fills a read operation for the source-info table using the ODBC type system.
		dsoAdapter.createReadRelationalDataSourceOperation(srcReadRelDso, table1, typeSystem);
		
		// The physical name of the logical schema takes precedence; without a logical schema, the
		// owner name is used.
		String schema1 = table1.getLogicalSchema() == null ? table1.getOwnerName()
				: table1.getLogicalSchema().getPhysicalName();

		String schema2 = table2.getLogicalSchema() == null ? table2.getOwnerName()
				: table2.getLogicalSchema().getPhysicalName();

		String table1Name = table1.getPhysicalName();
		String table2Name = table2.getPhysicalName();

		String qualifiedTable1Name = "";
		// A null or empty schema leaves the bare table name. For example, schema S and table T
		// give S.T, and no schema gives T. The qualified name prefixes every column reference
		// below.
		if (schema1 != null && !schema1.isEmpty()) {
			qualifiedTable1Name = schema1 + "." + table1Name;
		} else {
			qualifiedTable1Name = table1Name;
		}

		String qualifiedTable2Name = "";
		if (schema2 != null && !schema2.isEmpty()) {
			qualifiedTable2Name = schema2 + "." + table2Name;
		} else {
			qualifiedTable2Name = table2Name;
		}

		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("SELECT ");
		// Columns from the first table come first and the two signature columns come last; this
		// order must match queryFields.
		sqlQuery.append(qualifiedTable1Name + "." + "SIG_KEY" + " AS " + "SIG_KEY" + ", ");
		sqlQuery.append(qualifiedTable1Name + "." + "NULL_COUNT" + " AS " + "NULL_COUNT" + ", ");
		sqlQuery.append(qualifiedTable1Name + "." + "EMPTY_STRING_COUNT" + " AS " + "EMPTY_STRING_COUNT" + ", ");
		sqlQuery.append(qualifiedTable1Name + "." + "ZERO_COUNT" + " AS " + "ZERO_COUNT" + ", ");
		sqlQuery.append(qualifiedTable1Name + "." + "AVG_MULTIPLICITY" + " AS " + "AVG_MULTIPLICITY" + ", ");
		sqlQuery.append(qualifiedTable1Name + "." + "SOURCE_ID" + " AS " + "SOURCE_ID" + ", ");
		sqlQuery.append(qualifiedTable1Name + "." + "FIELD_NAME" + " AS " + "FIELD_NAME" + ", ");
		sqlQuery.append(qualifiedTable1Name + "." + "FIELD_TYPE" + " AS " + "FIELD_TYPE" + ", ");
		sqlQuery.append(qualifiedTable1Name + "." + "BASIC_TYPE" + " AS " + "BASIC_TYPE" + ", ");
		sqlQuery.append(qualifiedTable1Name + "." + "BASIC_TYPE_COUNT" + " AS " + "BASIC_TYPE_COUNT" + ", ");
		sqlQuery.append(qualifiedTable1Name + "." + "TOTAL_ROWS" + " AS " + "TOTAL_ROWS" + ", ");
		sqlQuery.append(qualifiedTable2Name + "." + "HASH_VALUE" + " AS " + "HASH_VALUE" + ", ");
		sqlQuery.append(qualifiedTable2Name + "." + "HASH_NUM" + " AS " + "HASH_NUM");

		// The left outer join keeps statistics rows that have no signature row, and HASH_VALUE and
		// HASH_NUM are then null.
		sqlQuery.append(" FROM " + qualifiedTable1Name + " LEFT OUTER JOIN " + qualifiedTable2Name + " ON ");
		sqlQuery.append(qualifiedTable1Name + "." + "SIG_KEY" + " = " + qualifiedTable2Name + "." + "SIG_KEY"
				+ " WHERE ( ");
		
		 // The LinkedHashSet drops fields that ProfileableField equality treats as the same and
		 // keeps iteration order, so the predicates follow getProfileableFields order.
		 Set<ProfileableField> fields = new LinkedHashSet<>();
		 // Throws ClassCastException when the group is not a RecordFunctionGroup.
		 RecordFunctionGroup funcGrp=(RecordFunctionGroup) functionGroup;
			for (ProfileableField field : funcGrp.getProfileableFields()) {
				fields.add(field);
			}
			// With no fields the predicate is 1 = 0, so the WHERE clause still parses and the
			// source returns no rows.
			if (fields.size() == 0) {
				sqlQuery.append("1 = 0");
			} else {
				// Each field adds one parenthesised SOURCE_ID and FIELD_NAME pair, and the pairs
				// are joined by OR. Two fields give ( T.SOURCE_ID = 'a' AND T.FIELD_NAME = 'x' )
				// OR ( T.SOURCE_ID = 'b' AND T.FIELD_NAME = 'y' ).
				for (Iterator<ProfileableField> it = fields.iterator(); it.hasNext();) {
					ProfileableField field = it.next();
					// Both values are escaped because they are embedded as quoted string literals,
					// not bound parameters.
					sqlQuery.append(" ( " + qualifiedTable1Name + "." + "SOURCE_ID" + " = " + "'"
							+ escapeSqlLiteral(ProfileCommonUtility.getDatasourceIdentity(field.getProfileableRecord())) + "'");

					sqlQuery.append(" AND " + qualifiedTable1Name + "." + "FIELD_NAME" + " = " + "'" + escapeSqlLiteral(field.getName())
							+ "' )");

					if (it.hasNext()) {
						sqlQuery.append(" OR ");
					}
				}
			}
			// The flag is written as 1 or 0, so only rows stored with a matching CASE_SENSITIVE
			// value are read.
			String caseSensitiveString = tuning.isComparisonCaseSensitive() ? "1" : "0";
			
			// The trim rule is matched by the enum's ordinal, so reordering that enum's constants
			// changes which rows match. For example, the third constant filters on TRIM_RULE = 2.
			int rule = tuning.getTrimValue().ordinal();
			
	        String ruleString = String.valueOf(rule);
			
			// Closes the parenthesis opened after WHERE so that the OR chain is grouped before the
			// two AND filters. Both of these columns are written without a table prefix.
			sqlQuery.append(" ) AND CASE_SENSITIVE = " + caseSensitiveString + " AND TRIM_RULE = " + ruleString);

			// Gives the name, type, precision and scale of each override column for the source
			// creator; the list order follows the SELECT list.
			List<SQLQueryField> queryFields = Arrays.asList(
					new SQLQueryField("SIG_KEY", Platform.integerDT, 19, 0),
					new SQLQueryField("NULL_COUNT", Platform.integerDT, 19, 0),
					new SQLQueryField("EMPTY_STRING_COUNT", Platform.integerDT, 19, 0),
					new SQLQueryField("ZERO_COUNT", Platform.integerDT, 19, 0),
					new SQLQueryField("AVG_MULTIPLICITY", Platform.doubleDT, 10 , 2),
					new SQLQueryField("SOURCE_ID", Platform.stringDT, 255, 0),
					new SQLQueryField("FIELD_NAME", Platform.stringDT, 255, 0),
					new SQLQueryField("FIELD_TYPE", Platform.stringDT, 255, 0),
					new SQLQueryField("BASIC_TYPE", Platform.stringDT, 255, 0),
					new SQLQueryField("BASIC_TYPE_COUNT", Platform.integerDT, 19, 0),
					new SQLQueryField("TOTAL_ROWS", Platform.integerDT, 19, 0),
					new SQLQueryField("HASH_VALUE", Platform.bigIntegerDT, 19, 0),
					new SQLQueryField("HASH_NUM", Platform.integerDT, 19, 0));

			// Returns the source transformation whose first group generateMapping passes to the
			// dimension update.
			return SourceCreatorSingleton.getInstance().getSourceCreator().createSourceWithSqlOverride(functionGroup,
					sqlQuery.toString(), queryFields, functionGroup.getTargetConnectInfo(), mapping);
	}
	
	
	/**
	 * Writes overlap results to the redundancy result table. Most columns arrive under their plain
	 * names, while the keys and the percent come from _OUT ports. The stored percent is therefore
	 * the value scaled by 100 in createExpression.
	 */
	private void createTarget1(GroupImpl inputGroup)
	{
		Table target1 = TargetUtil.getInstance().createRedunResultTable();
		Transformation target1Tx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation, "t_IDP_ISSA_RES_SMRY");

		// Unnamed single input group of the target.
		Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, target1Tx);

		// The table and its connection are supplied as transformation properties rather than as
		// links.
		target1Tx.setProperty("TARGET_TABLE", target1);
		target1Tx.setProperty("TARGET_CONNECT_INFO", functionMappingMetadata.getTargetConnectInfo());

		mapping.createAndLink(inputGroup, targetGroup, "PROFILE_VERSION_KEY_OUT", "PROFILE_VERSION_KEY");
		mapping.createAndLink(inputGroup, targetGroup, "PROFILE_RUN_KEY_OUT", "PROFILE_RUN_KEY");
		mapping.createAndLink(inputGroup, targetGroup, "FUNCTION_KEY_OUT", "FUNCTION_KEY");
		mapping.createAndLink(inputGroup, targetGroup, "ROW_IDENTIFIER", "ROW_IDENTIFIER");
		mapping.createAndLink(inputGroup, targetGroup, "PARENT_SOURCE_NAME", "PARENT_SOURCE_NAME");
		mapping.createAndLink(inputGroup, targetGroup, "PARENT_COLUMN_NAME", "PARENT_COLUMN_NAME");
		mapping.createAndLink(inputGroup, targetGroup, "TOTAL_ROWS_IN_PARENT", "TOTAL_ROWS_IN_PARENT");
		mapping.createAndLink(inputGroup, targetGroup, "CHILD_SOURCE_NAME", "CHILD_SOURCE_NAME");
		mapping.createAndLink(inputGroup, targetGroup, "CHILD_COLUMN_NAME", "CHILD_COLUMN_NAME");
		mapping.createAndLink(inputGroup, targetGroup, "TOTAL_ROWS_IN_CHILD", "TOTAL_ROWS_IN_CHILD");
		mapping.createAndLink(inputGroup, targetGroup, "OVERLAP_PERCENT_OUT", "OVERLAP_PERCENT");
	
		mapping.addTransformation(target1Tx);
	}
	
	/**
	 * Writes only the version, run and function keys and the row identifier. They are taken
	 * straight from the inference output group, bypassing the expression.
	 */
	private Transformation createFuncResSmry(GroupImpl inputGroup)
	{
			Table funcResSmry = TargetUtil.getInstance().createFunctionResSmryTarget();
			
			Transformation funcResSmryTx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation, "t_DP_IDP_FUNC_RES_SMRY");

			Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, funcResSmryTx);

			funcResSmryTx.setProperty("TARGET_TABLE", funcResSmry);
			funcResSmryTx.setProperty("TARGET_CONNECT_INFO", functionMappingMetadata.getTargetConnectInfo());

			mapping.createAndLink(inputGroup, targetGroup, "PROFILE_VERSION_KEY_OUT", "PROFILE_VERSION_KEY");
			mapping.createAndLink(inputGroup, targetGroup, "PROFILE_RUN_KEY_OUT", "PROFILE_RUN_KEY");
			mapping.createAndLink(inputGroup, targetGroup, "FUNCTION_KEY_OUT", "FUNCTION_KEY");
			mapping.createAndLink(inputGroup, targetGroup, "ROW_IDENTIFIER", "ROW_IDENTIFIER");
			
			mapping.addTransformation(funcResSmryTx);
			
			return funcResSmryTx;
		}

	
	/**
	 * Links the whole inference output group into one input-output group, then adds derived _OUT
	 * ports. Only OVERLAP_PERCENT_OUT changes a value; the others copy a column.
	 */
	private Transformation createExpression(GroupImpl inputGroup)
	{
		// Construction of Expression transformation
		Transformation exprTx = new TransformationImpl(mapping, Transformation.Type.eExpression, "t_DP_EXPRESSION");
		Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, exprTx);

		
		// Linking the group first makes the columns named in the port expressions below available
		// inside the expression.
		mapping.link(inputGroup, exprGroup);	
		
		exprGroup.addPort(new PortImpl.Builder(exprGroup, "PARENT_SOURCE_NAME_OUT").setIsOutput(true)
				.setType(Platform.stringDT).setPrecision(50).setScale(0)
				.setPortExpression("PARENT_SOURCE_NAME").build());

		exprGroup.addPort(new PortImpl.Builder(exprGroup, "PARENT_COLUMN_NAME_OUT").setIsOutput(true)
				.setType(Platform.stringDT).setPrecision(50).setScale(0)
				.setPortExpression("PARENT_COLUMN_NAME").build());

		exprGroup.addPort(new PortImpl.Builder(exprGroup, "TOTAL_ROWS_IN_PARENT_OUT").setIsOutput(true)
				.setType(Platform.integerDT).setPrecision(5).setScale(0)
				.setPortExpression("TOTAL_ROWS_IN_PARENT").build());

		exprGroup.addPort(new PortImpl.Builder(exprGroup, "CHILD_SOURCE_NAME_OUT").setIsOutput(true)
				.setType(Platform.stringDT).setPrecision(50).setScale(0)
				.setPortExpression("CHILD_SOURCE_NAME").build());

		exprGroup.addPort(new PortImpl.Builder(exprGroup, "CHILD_COLUMN_NAME_OUT").setIsOutput(true)
				.setType(Platform.stringDT).setPrecision(50).setScale(0)
				.setPortExpression("CHILD_COLUMN_NAME").build());

		exprGroup.addPort(new PortImpl.Builder(exprGroup, "TOTAL_ROWS_IN_CHILD_OUT").setIsOutput(true)
				.setType(Platform.integerDT).setPrecision(5).setScale(0)
				.setPortExpression("TOTAL_ROWS_IN_CHILD").build());
		
		// Multiplies by 100 into a decimal with precision 5 and scale 2. For example, 0.8537
		// becomes 85.37, and values up to 999.99 fit.
		exprGroup.addPort(new PortImpl.Builder(exprGroup, "OVERLAP_PERCENT_OUT").setIsOutput(true)
				.setType(Platform.decimalDT).setPrecision(5).setScale(2)
				.setPortExpression("OVERLAP_PERCENT * 100").build());

		mapping.addTransformation(exprTx);

		return exprTx;
	}

	/**
	 * Declares the overlap-inference custom transformation. Three key ports come from the
	 * dimension update's extra outputs, and thirteen statistics ports are built explicitly and
	 * linked column by column. The output group lists the result columns that the expression and
	 * both targets read.
	 */
	private Transformation createOverlapInferenceCT(GroupImpl fromGroup)
	{
		Transformation OverlapInferenceTx = new TransformationImpl(mapping, Transformation.Type.eCustomTransformation, "t_DP_OverlapINFERENCE");

		OverlapInferenceTx.setProperty("MODULE_NAME@@@", "pmdpoverlapinf");
	
		OverlapInferenceTx.setProperty("FUNCTION_NAME@@@", "dpOverlapinference");
	

		Group OverlapInferenceInputGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", OverlapInferenceTx);
		Group OverlapInferenceOutputGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", OverlapInferenceTx);

		
		// Each call pairs the upstream design-time name with the runtime name on this input, so
		// the two @@@-suffixed ports and the function-key port arrive as PROFILE_VERSION_KEY,
		// PROFILE_RUN_KEY and FUNCTION_KEY.
		mapping.createAndLink(fromGroup,
				OverlapInferenceInputGroup, "PROFILE_VERSION_KEY_@@@", // wrapper port name for design time port
				"PROFILE_VERSION_KEY"); // wrapper port name for runtime port
		mapping.createAndLink(fromGroup, OverlapInferenceInputGroup, "PROFILE_RUN_KEY_@@@", "PROFILE_RUN_KEY");
		mapping.createAndLink(fromGroup,
				OverlapInferenceInputGroup, funcCtxt.getFunctionKey(), // wrapper port name for design time port
				"FUNCTION_KEY"); // wrapper port name for runtime port
	

		// Ports are built explicitly so that the input name can differ from the upstream name. For
		// example, FIELD_NAME arrives as COLUMN_NAME and TOTAL_ROWS arrives as ROW_COUNT.
		Port columnValue = OverlapInferenceInputGroup.addPort(new PortImpl.Builder(OverlapInferenceInputGroup, "HASH_VALUE")
				.setIsOutput(false).setIsInput(true).setType(Platform.bigIntegerDT).setPrecision(19)
				.setScale(0).build());
		mapping.linkColumn(fromGroup.getPort("HASH_VALUE"), columnValue);

		Port columnName = OverlapInferenceInputGroup.addPort(new PortImpl.Builder(OverlapInferenceInputGroup, "COLUMN_NAME")
				.setIsOutput(false).setIsInput(true).setType(Platform.stringDT).setPrecision(255)
				.setScale(0).build());
		mapping.linkColumn(fromGroup.getPort("FIELD_NAME"), columnName);
		
		Port columnType = OverlapInferenceInputGroup.addPort(new PortImpl.Builder(OverlapInferenceInputGroup, "COLUMN_TYPE")
				.setIsOutput(false).setIsInput(true).setType(Platform.stringDT).setPrecision(255)
				.setScale(0).build());
		mapping.linkColumn(fromGroup.getPort("FIELD_TYPE"), columnType);
		
		Port sourceId = OverlapInferenceInputGroup.addPort(new PortImpl.Builder(OverlapInferenceInputGroup, "SOURCE_ID")
				.setIsOutput(false).setIsInput(true).setType(Platform.stringDT).setPrecision(255)
				.setScale(0).build());
		mapping.linkColumn(fromGroup.getPort("SOURCE_ID"), sourceId);
		
		Port hashNum = OverlapInferenceInputGroup.addPort(new PortImpl.Builder(OverlapInferenceInputGroup, "HASH_NUM")
				.setIsOutput(false).setIsInput(true).setType(Platform.integerDT).setPrecision(19)
				.setScale(0).build());
		mapping.linkColumn(fromGroup.getPort("HASH_NUM"), hashNum);
		
		Port rowCount = OverlapInferenceInputGroup.addPort(new PortImpl.Builder(OverlapInferenceInputGroup, "ROW_COUNT")
				.setIsOutput(false).setIsInput(true).setType(Platform.integerDT).setPrecision(19)
				.setScale(0).build());
		mapping.linkColumn(fromGroup.getPort("TOTAL_ROWS"), rowCount);
		
		Port basicTypeCount = OverlapInferenceInputGroup.addPort(new PortImpl.Builder(OverlapInferenceInputGroup, "BASIC_TYPE_COUNT")
				.setIsOutput(false).setIsInput(true).setType(Platform.integerDT).setPrecision(19)
				.setScale(0).build());
		mapping.linkColumn(fromGroup.getPort("BASIC_TYPE_COUNT"), basicTypeCount);
		
		Port sigKey = OverlapInferenceInputGroup.addPort(new PortImpl.Builder(OverlapInferenceInputGroup, "SIG_KEY")
				.setIsOutput(false).setIsInput(true).setType(Platform.integerDT).setPrecision(19)
				.setScale(0).build());
		mapping.linkColumn(fromGroup.getPort("SIG_KEY"), sigKey);
		
		Port nullCount = OverlapInferenceInputGroup.addPort(new PortImpl.Builder(OverlapInferenceInputGroup, "NULL_COUNT")
				.setIsOutput(false).setIsInput(true).setType(Platform.integerDT).setPrecision(19)
				.setScale(0).build());
		mapping.linkColumn(fromGroup.getPort("NULL_COUNT"), nullCount);
		
		Port zeroCount = OverlapInferenceInputGroup.addPort(new PortImpl.Builder(OverlapInferenceInputGroup, "ZERO_COUNT")
				.setIsOutput(false).setIsInput(true).setType(Platform.integerDT).setPrecision(19)
				.setScale(0).build());
		mapping.linkColumn(fromGroup.getPort("ZERO_COUNT"), zeroCount);
		
		Port emptyStringCount = OverlapInferenceInputGroup.addPort(new PortImpl.Builder(OverlapInferenceInputGroup, "EMPTY_STRING_COUNT")
				.setIsOutput(false).setIsInput(true).setType(Platform.integerDT).setPrecision(19)
				.setScale(0).build());
		mapping.linkColumn(fromGroup.getPort("EMPTY_STRING_COUNT"), emptyStringCount);
		
		Port avgMultiplicity = OverlapInferenceInputGroup.addPort(new PortImpl.Builder(OverlapInferenceInputGroup, "AVG_MULTIPLICITY")
				.setIsOutput(false).setIsInput(true).setType(Platform.doubleDT).setPrecision(19)
				.setScale(2).build());
		mapping.linkColumn(fromGroup.getPort("AVG_MULTIPLICITY"), avgMultiplicity);
		
		Port basicType = OverlapInferenceInputGroup.addPort(new PortImpl.Builder(OverlapInferenceInputGroup, "BASIC_TYPE")
				.setIsOutput(false).setIsInput(true).setType(Platform.stringDT).setPrecision(2)
				.setScale(0).build());
		mapping.linkColumn(fromGroup.getPort("BASIC_TYPE"), basicType);

		
		// No links are made for the output ports here; createExpression, createTarget1 and
		// createFuncResSmry reference them by these names.
		OverlapInferenceOutputGroup.addPort(new PortImpl.Builder(OverlapInferenceOutputGroup, "PROFILE_VERSION_KEY_OUT")
				.setIsOutput(true).setType(Platform.integerDT).setPrecision(19)
				.setScale(0).build());

		OverlapInferenceOutputGroup.addPort(new PortImpl.Builder(OverlapInferenceOutputGroup, "PROFILE_RUN_KEY_OUT")
				.setIsOutput(true).setType(Platform.integerDT).setPrecision(19)
				.setScale(0).build());
	
		OverlapInferenceOutputGroup.addPort(new PortImpl.Builder(OverlapInferenceOutputGroup, "FUNCTION_KEY_OUT")
				.setIsOutput(true).setType(Platform.integerDT).setPrecision(19)
				.setScale(0).build());
		
		OverlapInferenceOutputGroup.addPort(new PortImpl.Builder(OverlapInferenceOutputGroup, "ROW_IDENTIFIER")
				.setIsOutput(true).setType(Platform.integerDT).setPrecision(19)
				.setScale(0).build());
		
		OverlapInferenceOutputGroup.addPort(new PortImpl.Builder(OverlapInferenceOutputGroup, "PARENT_SOURCE_NAME")
				.setIsOutput(true).setType(Platform.stringDT).setPrecision(50)
				.setScale(0).build());
		
		OverlapInferenceOutputGroup.addPort(new PortImpl.Builder(OverlapInferenceOutputGroup, "PARENT_COLUMN_NAME")
				.setIsOutput(true).setType(Platform.stringDT).setPrecision(50).
				setScale(0).build());
		
		OverlapInferenceOutputGroup.addPort(new PortImpl.Builder(OverlapInferenceOutputGroup, "TOTAL_ROWS_IN_PARENT")
				.setIsOutput(true).setType(Platform.integerDT).setPrecision(19).
				setScale(0).build());
		
		OverlapInferenceOutputGroup.addPort(new PortImpl.Builder(OverlapInferenceOutputGroup, "CHILD_SOURCE_NAME")
				.setIsOutput(true).setType(Platform.stringDT).setPrecision(50).
				setScale(0).build());
	
		OverlapInferenceOutputGroup.addPort(new PortImpl.Builder(OverlapInferenceOutputGroup, "CHILD_COLUMN_NAME")
				.setIsOutput(true).setType(Platform.stringDT).setPrecision(50).
				setScale(0).build());
			
		OverlapInferenceOutputGroup.addPort(new PortImpl.Builder(OverlapInferenceOutputGroup, "TOTAL_ROWS_IN_CHILD")
				.setIsOutput(true).setType(Platform.integerDT).setPrecision(19).
				setScale(0).build());
		
		
		// Decimal with precision 5 and scale 2, the same shape as the scaled OVERLAP_PERCENT_OUT
		// port in createExpression.
		OverlapInferenceOutputGroup.addPort(new PortImpl.Builder(OverlapInferenceOutputGroup, "OVERLAP_PERCENT")
				.setIsOutput(true).setType(Platform.decimalDT).setPrecision(5).
				setScale(2).build());
		
		mapping.addTransformation(OverlapInferenceTx);

		return OverlapInferenceTx;
	}

}
