/*
 * Builds the master mapping of a profiling run as a four-step chain. It reads the three version
 * columns of IDP_WH_VERSION from the target connection, passes them through a custom dimupdate
 * transformation, then through a filter whose condition is never true, and ends at a target on the
 * same table. Each private step creates its transformation in the mapping of the previous one,
 * reaches it through getParent, and links to it by fetching groups by position, so the steps must
 * run in the order generateMasterMapping calls them. The dimupdate step briefly swaps the function
 * group's rule set builder and restores it before returning.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.adapters.sdoadapter.relational.RelationalDSOAdapter;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.profile.DataDomainInferenceFunction;
import com.valmeto.metadata.profile.FieldFunction;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.RecordFunction;
import com.valmeto.metadata.relational.connectinfo.SQLServerNativeConnectInfo;
import com.valmeto.metadata.relational.datarecord.DatarecordIFactory;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.relational.datasourceoperation.DatasourceoperationIFactory;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.metadata.seed.odbc.ODBC;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.grouping.AbstractFunctionGroup;
import com.valmeto.profiling.mapping.grouping.FunctionGroup;
import com.valmeto.profiling.mapping.grouping.VirtualFunctionGroup;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Mapping;
import com.valmeto.profiling.mapping.metadata.Transformation;
import com.valmeto.profiling.mapping.metadata.impl.GroupImpl;
import com.valmeto.profiling.mapping.metadata.impl.MappingImpl;
import com.valmeto.profiling.mapping.metadata.impl.PortImpl;
import com.valmeto.profiling.mapping.metadata.impl.TransformationImpl;
import com.valmeto.profiling.mapping.utils.IDPRuleSetBuilder;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;
import com.valmeto.profiling.mapping.utils.ProfileDOMRuleSetBuilder;
import com.valmeto.profiling.mapping.utils.SequenceGenerator;
import com.valmeto.profiling.mapping.utils.VirtualProfileRuleSetBuilder;

import java.util.List;

public class MasterMappingHandler {

	/**
	 * Generate master mapping which reads the target version details
	 * (schema, data and database version).
	 * 
	 * @param functionGrp
	 * @param mappingName
	 * @return the generated mapping
	 */
	public static Mapping generateMasterMapping(AbstractFunctionGroup functionGrp, String mappingName) {
		Mapping mapping = new MappingImpl(mappingName);
		Transformation srcTx = createSource(functionGrp, mapping);
		Transformation dimupdateTx = createDimupdate(functionGrp, srcTx);
		Transformation filterTx = createFilter(dimupdateTx);
		createTarget(functionGrp, filterTx);

		return mapping;
	}

	/**
	 * Builds an in-memory table definition for IDP_WH_VERSION with three numeric(10,0) columns and
	 * wraps it in a relational read operation. That operation is attached to a data source
	 * transformation whose single output group exposes the same three names as integer ports.
	 */
	private static Transformation createSource(AbstractFunctionGroup functionGrp, Mapping mapping) {

		Table record = DatarecordIFactory.I_INSTANCE.createTable();
		record.setName("IDP_WH_VERSION");
		record.setPhysicalName("IDP_WH_VERSION");

		MappingGenUtil.addColumnToTable(record, "SCHEMA_VERSION", ODBC.numericDT, 10, 0);
		MappingGenUtil.addColumnToTable(record, "DATA_VERSION", ODBC.numericDT, 10, 0);
		MappingGenUtil.addColumnToTable(record, "DATABASE_TYPE", ODBC.numericDT, 10, 0);
		RelationalDSOAdapter dsoAdapter = new RelationalDSOAdapter();
		ReadRelationalDataSourceOperation srcReadRelDso = DatasourceoperationIFactory.I_INSTANCE
				.createReadRelationalDataSourceOperation();
		dsoAdapter.createReadRelationalDataSourceOperation(srcReadRelDso, record, ODBC.typesystem);
		ConnectInfo tgtConnectInfo = functionGrp.getTargetConnectInfo();
		// A target connection with a non-empty name is bound to the runtime config by that name;
		// an unnamed one, whether the name is null or empty, is passed as the ConnectInfo object
		// itself.
		if (tgtConnectInfo.getName() != null && tgtConnectInfo.getName().length() != 0)
			dsoAdapter.createRuntimeConfig(functionGrp.getTargetConnectInfo().getName(), srcReadRelDso);
		else
			dsoAdapter.createRuntimeConfig(functionGrp.getTargetConnectInfo(), srcReadRelDso);

		// For SQL Server native connections only, a non-null, non-empty schema name becomes the
		// table's owner; otherwise the owner stays unset.
		if (tgtConnectInfo instanceof SQLServerNativeConnectInfo) {
			String schemaName = ((SQLServerNativeConnectInfo) tgtConnectInfo).getSchemaName();
			if (null != schemaName && !schemaName.isEmpty()) {
				record.setOwnerName(schemaName);
			}
		}

		Transformation srcTx = new TransformationImpl(mapping, Transformation.Type.eDataSource,
				"t_DP_IDP_WH_VERSION");
		// This is the transformation's only group, which createDimupdate relies on when it reads
		// index 0.
		Group srcGroup = new GroupImpl(Group.GroupType.eOutputGroup, null, srcTx);
		srcTx.setProperty("DATA_SOURCE_OPERATION", srcReadRelDso);
		srcGroup.addPort(new PortImpl.Builder(srcGroup, "SCHEMA_VERSION").setIsOutput(true).setPrecision(10)
				.setScale(0).setType(Platform.integerDT).build());
		srcGroup.addPort(new PortImpl.Builder(srcGroup, "DATA_VERSION").setIsOutput(true).setPrecision(10)
				.setScale(0).setType(Platform.integerDT).build());
		srcGroup.addPort(new PortImpl.Builder(srcGroup, "DATABASE_TYPE").setIsOutput(true).setPrecision(10)
				.setScale(0).setType(Platform.integerDT).build());
		mapping.addTransformation(srcTx);

		return srcTx;
	}

	/**
	 * Creates the custom dimupdate transformation fed by the source group. It adds output ports
	 * for the three version columns and, under random or manual sampling, one port per function
	 * key found.
	 */
	private static Transformation createDimupdate(AbstractFunctionGroup functionGrp, Transformation srcTx) {
		Mapping mapping = srcTx.getParent();

		Transformation dimupdateTx = new TransformationImpl(mapping, Transformation.Type.eCustomTransformation,
				"t_DP_MASTER_DIMUPDATE_1");

		// add custom import stuff for dimupdate
		dimupdateTx.setProperty("MODULE_NAME@@@", "idpdimupdate");
		dimupdateTx.setProperty("FUNCTION_NAME@@@", "dimupdate");

		// The key increment property is set only for auto profile tasks that also have an enabled
		// data domain function; isDataDomainEnabled returns false for virtual groups, so they
		// never get it.
		if (ProfileCommonUtility.isAutoProfileTask(functionGrp.getProfileTask()) && isDataDomainEnabled(functionGrp)) {
			dimupdateTx.setProperty("SOURCE_GROUP_KEY_INCR_VALUE", "1");
		}

		// The input group is created before the output group, and createFilter relies on this when
		// it reads the output group at index 1.
		Group dimupdateInputGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", dimupdateTx);
		Group dimupdateOutputGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", dimupdateTx);

		GroupImpl srcGroup = (GroupImpl) srcTx.getGroups().get(0);

		mapping.link(srcGroup, dimupdateInputGroup);

		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "SCHEMA_VERSION").setIsOutput(true).setPrecision(10).setScale(0).setType(Platform.integerDT).build());
		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "DATA_VERSION").setIsOutput(true).setPrecision(10).setScale(0).setType(Platform.integerDT).build());
		dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, "DATABASE_TYPE").setIsOutput(true).setPrecision(10).setScale(0).setType(Platform.integerDT).build());

		ConnectInfo tgtConnectInfo = functionGrp.getTargetConnectInfo();
        // The group's builder is saved here and put back after addDimensionUpdateProperties. In
        // between, a fresh builder is installed, with the same repository name, parent identifier
        // and originator and built for this group's profile task; both the function index lookups
        // below and addDimensionUpdateProperties see that fresh builder.
        IDPRuleSetBuilder origRuleSet=functionGrp.getRuleSetBuilder();
        if(functionGrp instanceof FunctionGroup){
            ProfileDOMRuleSetBuilder ruleSet= new ProfileDOMRuleSetBuilder( functionGrp.getRuleSetBuilder().getRepositoryName(), functionGrp.getRuleSetBuilder().getParentIdentifier());
            ruleSet.setOriginatorName( functionGrp.getRuleSetBuilder().getOriginatorName());
            ruleSet.createRuleSet( functionGrp.getProfileTask());
            functionGrp.setRuleSetBuilder(ruleSet);
        } else{
            // Any group that is not a FunctionGroup is cast to VirtualFunctionGroup. Its rule set
            // is then built from the virtual profile task and the record summaries of its existing
            // virtual builder.
            VirtualFunctionGroup vFunctionGroup = (VirtualFunctionGroup) functionGrp;
            VirtualProfileRuleSetBuilder ruleSet = new VirtualProfileRuleSetBuilder(vFunctionGroup.getRuleSetBuilder().getRepositoryName(), vFunctionGroup.getRuleSetBuilder().getParentIdentifier(), ((VirtualFunctionGroup) functionGrp).getVirtualProfileRuleSetBuilder().getVirtualRecordSummaries());
            ruleSet.setOriginatorName(vFunctionGroup.getRuleSetBuilder().getOriginatorName());
            ruleSet.createRuleSet(vFunctionGroup.getVirtualProfileTask());
            vFunctionGroup.setRuleSetBuilder(ruleSet);
        }

		// Function keys are added only for function groups whose sampling type is Random Sampling
		// or Manual Sampling, compared ignoring case; virtual groups never take this branch.
		if ((functionGrp.getProfileTask().getSamplingPolicy().getSamplingType().equalsIgnoreCase("Random Sampling") || functionGrp.getProfileTask().getSamplingPolicy().getSamplingType().equalsIgnoreCase("Manual Sampling")) && functionGrp instanceof FunctionGroup) {
			String functionKey = null;
			String ddFunctionKey = null;
			boolean isDDFuncAdded = false;
			// Scans the functions in list order. Among field functions, only the first data domain
			// inference function yields a column key; the first record function yields a source
			// key and ends the scan, so a data domain function listed after it is not seen.
			// Example: a plain field function, a data domain inference field function, then a
			// record function give both keys, while a record function followed by a data domain
			// function gives only the source key.
			for (FunctionDefinition fd : ((FunctionGroup) functionGrp).getFunctions()) {
				if (fd instanceof FieldFunction) {
					if (fd instanceof DataDomainInferenceFunction && !isDDFuncAdded) {
						// need to create function key for DD segmenting
						int functionIndex = functionGrp.getRuleSetBuilder().getFunctionIndex(fd);
						ddFunctionKey = SequenceGenerator.createColumnFunctionKey(functionIndex);
						isDDFuncAdded = true;
					}
					continue;
				} else if (fd instanceof RecordFunction) {
					int functionIndex = functionGrp.getRuleSetBuilder().getFunctionIndex(fd);
					functionKey = SequenceGenerator.createSurceFunctionKey(functionIndex);
					break;
				}
			}
			// Each key found becomes an extra integer output port named after the key.
			if (functionKey != null) {
				dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, functionKey).setIsOutput(true).setPrecision(10).setScale(0).setType(Platform.integerDT).build());
			}
			if (ddFunctionKey != null) {
				dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup, ddFunctionKey).setIsOutput(true).setPrecision(10).setScale(0).setType(Platform.integerDT).build());
			}
		}

		MappingGenUtil.addDimensionUpdateProperties(dimupdateTx, tgtConnectInfo, functionGrp,1);
        functionGrp.setRuleSetBuilder(origRuleSet);
		mapping.addTransformation(dimupdateTx);

		return dimupdateTx;
	}

	/**
	 * Links the dimupdate output group into a single input-output filter group and sets a filter
	 * condition that is never true, so no rows leave the filter.
	 */
	private static Transformation createFilter(Transformation dimupdateTx) {
		MappingImpl mapping = (MappingImpl) dimupdateTx.getParent();

		String filterCondition = " 1 != 1";

		Transformation filterTx = new TransformationImpl(mapping, Transformation.Type.eFilter,
				"t_DP_MASTER_FILTER_1");
		Group filterGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, filterTx);

		Group dimupdateOutputGroup = dimupdateTx.getGroups().get(1);
		mapping.link(dimupdateOutputGroup, filterGroup);

		filterTx.setProperty("FILTER_CONDITION@@@", filterCondition);

		mapping.addTransformation(filterTx);

		return filterTx;
	}

	/**
	 * Defines the target as the same IDP_WH_VERSION table on the target connection. Only the three
	 * version columns are linked by name from the filter's one group, so any function key ports
	 * reaching the filter are left unlinked here.
	 */
	private static void createTarget(AbstractFunctionGroup functionGrp, Transformation filterTx) {
		MappingImpl mapping = (MappingImpl) filterTx.getParent();

		Table record = DatarecordIFactory.I_INSTANCE.createTable();
		record.setName("IDP_WH_VERSION");

		MappingGenUtil.addColumnToTable(record, "SCHEMA_VERSION", ODBC.numericDT, 10, 0);
		MappingGenUtil.addColumnToTable(record, "DATA_VERSION", ODBC.numericDT, 10, 0);
		MappingGenUtil.addColumnToTable(record, "DATABASE_TYPE", ODBC.numericDT, 10, 0);

		Transformation targetTx = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation,
				"t_DP_IDP_FIELD_VERBOSE_SMRY_DATA");
		Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, targetTx);

		targetTx.setProperty("TARGET_TABLE", record);
		targetTx.setProperty("TARGET_CONNECT_INFO",
				functionGrp.getTargetConnectInfo());

		GroupImpl filterGroup = (GroupImpl) filterTx.getGroups().get(0);

		mapping.createAndLink(filterGroup, targetGroup, "SCHEMA_VERSION", "SCHEMA_VERSION");
		mapping.createAndLink(filterGroup, targetGroup, "DATA_VERSION", "DATA_VERSION");
		mapping.createAndLink(filterGroup, targetGroup, "DATABASE_TYPE", "DATABASE_TYPE");

		mapping.addTransformation(targetTx);
	}

	/**
	 * True only for a FunctionGroup holding at least one function that MappingGenUtil treats as a
	 * data domain function and that is enabled. The loop stops at the first such match, and an
	 * empty list gives false.
	 */
	private static boolean isDataDomainEnabled(AbstractFunctionGroup functionGrp) {
		if (functionGrp instanceof VirtualFunctionGroup) {
			return false;
		}
		List<FunctionDefinition> lstFuncDefs = ((FunctionGroup) functionGrp).getFunctions();
		boolean isDataDominEnable = false;
		for (FunctionDefinition func : lstFuncDefs) {
			if (MappingGenUtil.isDataDomainFunction(func) && func.isEnabled()) {
				isDataDominEnable = true;
				break;
			}
		}
		return isDataDominEnable;
	}

}
