/*
 * Builds a data-export mapping for join profiling results and returns it converted and set up for
 * DTM optimization. When the filter carries no filter rows, a first branch reads the stored join
 * verbose values through a SQL override, spreads them over numbered ports, joins them to the
 * profiled source and writes the matches to the target. A second branch always follows: it reads
 * the source again, keeps rows where any join field is null and writes them through a copy of the
 * target. All transformations are added to one MappingImpl held by the instance, and the join
 * fields come from the first row of the verbose summary data.
 */
package com.valmeto.profiling.mapping.export;

import com.valmeto.imf.utils.ObjectCloner;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.dsoconfig.DSORuntimeConfig;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.flatbyte.generate.datasourceoperation.FlatByteGenerateDataSourceOperation;
import com.valmeto.metadata.flatbyte.generate.dsoconfig.FlatbyteWriterConfig;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.relational.connectinfo.SQLServerNativeConnectInfo;
import com.valmeto.metadata.seed.odbc.ODBC;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.products.semanticlayer.adapter.relational.SemanticReadRelationalDataSourceOperationImpl;
import com.valmeto.products.semanticlayer.adapter.relational.SemanticTableImpl;
import com.valmeto.products.semanticlayer.interfaces.SemanticReadRelationalDataSourceOperation;
import com.valmeto.products.semanticlayer.interfaces.SemanticTable;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.designsdk.MappingConverter;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;
import com.valmeto.profiling.mapping.metadata.impl.GroupImpl;
import com.valmeto.profiling.mapping.metadata.impl.MappingImpl;
import com.valmeto.profiling.mapping.metadata.impl.PortImpl;
import com.valmeto.profiling.mapping.metadata.impl.TransformationImpl;
import com.valmeto.profiling.mapping.source.SourceCreatorSingleton;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;
import com.valmeto.profiling.services.model.JoinResultsDrilldownFilter;
import com.valmeto.profiling.services.model.persist.result.verbose.VerboseSummaryData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JoinExportMappingGenerator
{

	/**
	 * The placeholders are filled in order: schema prefix, profile version key, profile run key,
	 * function key and verbose policy ordinal. Rows come back sorted by join sequence and field
	 * key.
	 */
	private static final String ORPHAN_VALUES =
            "SELECT FIELD_VALUE FROM %1$sIDP_JOIN_VERBOSE_SMRY_DATA WHERE PROFILE_VERSION_KEY = %2$s AND PROFILE_RUN_KEY = %3$s " +
                    "AND FUNCTION_KEY = %4$s " +
                    " AND VERBOSE_TYPE = %5$s ORDER BY JOIN_SEQ_NUMBER, FIELD_KEY ";

	/**
	 * Supplies the profileable record, the result keys, the verbose policy and the filter value
	 * that decides whether the join branch is built.
	 */
	private final JoinResultsDrilldownFilter exportFilter;

	/**
	 * Only the leading entries that share the first row number are read, to get the join field
	 * names and their count.
	 */
	private final List<VerboseSummaryData> verboseSmryData;

	/**
	 * Used as is by the join-branch target and copied for the null-value target.
	 */
	private final DataSourceOperation targetDSO;

	/**
	 * Connection for reading IDP_JOIN_VERBOSE_SMRY_DATA. A SQL Server native connection also
	 * supplies the schema used to qualify the table.
	 */
	private final ConnectInfo pwhConnectInfo;

	private final MappingImpl mapping;

	private final Map<ProfileableField, StructuralFeature> fieldToElementMap;

	/**
	 * Only way to build an instance. Each instance holds its own mapping, so calling
	 * generateMapping twice on one instance would add the transformations to it twice.
	 */
	public static JoinExportMappingGenerator newInstance(final JoinResultsDrilldownFilter exportFilter,
														 final List<VerboseSummaryData> verboseSmryData,
														 final DataSourceOperation targetDSO,
														 final ConnectInfo pwhConnectInfo) {

		return new JoinExportMappingGenerator(exportFilter, verboseSmryData, targetDSO, pwhConnectInfo);
	}

	private JoinExportMappingGenerator(final JoinResultsDrilldownFilter exportFilter,
									   final List<VerboseSummaryData> verboseSmryData,
									   final DataSourceOperation targetDSO,
									   final ConnectInfo pwhConnectInfo) {

		this.exportFilter = exportFilter;
		this.verboseSmryData = verboseSmryData;
		this.targetDSO = targetDSO;
		this.pwhConnectInfo = pwhConnectInfo;
		// The nanosecond clock suffix makes the mapping name differ from one instance to the next.
		mapping = new MappingImpl("m_dp_export_" + System.nanoTime());

		// Computed once and shared by the expression, joiner and target steps to look up each
		// profileable field's structural feature by its field.
		fieldToElementMap = MappingGenUtil
                .buildProfileableFieldToDataAccessElementMap(exportFilter.getProfileableRecord());
	}

	public Mapping generateMapping()
    {

        // The join branch runs only when there is no filter value or it has no filter rows. The
        // non-join branch below runs in every case.
        if( null == exportFilter.getFilterValue()
                || !exportFilter.getFilterValue().hasFilterRows())
        {
            // its a join/orphan output
            // join creation
            final Transformation idpJoinVerboseData = createIDPJoinVerboseSmryData();

            // The verbose source has a single output group. Index 1 of the unpivoter is its output
            // group, because the input group is created first.
            final Transformation unpivoterTx = createUnPivoterTx(idpJoinVerboseData.getGroups().get(0));

            final Transformation sourceTx = createSource();

            final Transformation exprTx = createExpression(sourceTx.getGroups().get(0));

            // Index 2 selects the joiner's output group, the third group createJoiner builds,
            // after master and detail.
            final Transformation joinerTx = createJoiner(unpivoterTx.getGroups().get(1), exprTx.getGroups().get(0));

            // write the join output to the target
            createTargetTx(joinerTx.getGroups().get(2), false);
        }

        // non join creation
        final Transformation sourceTx = createSource();

        // A fresh source transformation is created here, separate from the one used by the join
        // branch.
        final Transformation filterTx = createFilter(sourceTx.getGroups().get(0));

        final Transformation exprTx = createExpression(filterTx.getGroups().get(0));

        // Passing true makes the target use a copy of the target operation and link fields one by
        // one, preferring the converted "@" ports.
        createTargetTx(exprTx.getGroups().get(0), true);

        // this is not used for actual write to repository.
        // this is mainly to pass all the mapping generated above to XSI Impl for DTM optimization
        final MappingConverter mappingConverter = new MappingConverter();
        // The converted mapping, not the internal MappingImpl, is what the DTM optimization flag
        // is set on and what is returned.
        final Mapping convertedMapping = mappingConverter.convert(mapping);

        // set the DTM optimization
        ProfileCommonUtility.enableDTMOptimization(convertedMapping);

        return convertedMapping;
    }

	private Transformation createIDPJoinVerboseSmryData() {

        final Transformation srcTx =
                new TransformationImpl(mapping, Transformation.Type.eDataSource, "IDP_JOIN_VERBOSE_SMRY_DATA");

        // With a SQL Server native connection and schema "prof", prefix becomes "prof." and the
        // override reads prof.IDP_JOIN_VERBOSE_SMRY_DATA. A null or blank schema leaves the prefix
        // empty.
        String schemaName = "";
		String prefix = "";
		if (pwhConnectInfo instanceof SQLServerNativeConnectInfo) {
			schemaName = ((SQLServerNativeConnectInfo) pwhConnectInfo).getSchemaName();
			if (schemaName != null && schemaName.trim().length() != 0) {
				prefix = schemaName + ".";
			}
		}

        final Group srcGroup = new GroupImpl(Group.GroupType.eOutputGroup, null, srcTx);

        final SemanticTable sourceTable = new SemanticTableImpl("IDP_JOIN_VERBOSE_SMRY_DATA");
        sourceTable.addColumn("FIELD_VALUE", ODBC.varcharDT, 255, 0);
		sourceTable.setOwnerName(schemaName);

        final SemanticReadRelationalDataSourceOperation sourceDSO =
                new SemanticReadRelationalDataSourceOperationImpl("IDP_JOIN_VERBOSE_SMRY_DATA", sourceTable,
                        pwhConnectInfo, ODBC.typesystem);

        srcTx.setProperty("DATA_SOURCE_OPERATION", (DataSourceOperation) sourceDSO.getAdaptee());

        // The override replaces the generated read of the semantic table. Its single selected
        // column has to match the FIELD_VALUE port added below.
        final String sqlOverride = String.format(ORPHAN_VALUES,
												 prefix,
                                                 exportFilter.getProfileResultsIdentifier().getProfileVersionKey(),
                                                 exportFilter.getProfileResultsIdentifier().getProfileRunKey(),
                                                 exportFilter.getProfileResultsIdentifier().getProfileFunctionKey(),
                                                 exportFilter.getVerbosePolicy().ordinal());

        srcTx.setProperty("SQL_OVERRIDE@@@", sqlOverride);

        // A 255-character string, matching the varchar column declared on the semantic table.
        srcGroup.addPort(new PortImpl.Builder(srcGroup, "FIELD_VALUE").setIsInput(false)
                .setIsOutput(true)
                .setType(Platform.stringDT).setPrecision(255).setScale(0).build());

        mapping.addTransformation(srcTx);
		return srcTx;
	}

	private Transformation createSource() {
        return SourceCreatorSingleton.getInstance().getSourceCreator()
                .createSource(exportFilter.getProfileableRecord(), fieldToElementMap, mapping, false);
    }

	private Transformation createFilter(final Group srcGroup) {
		final Transformation filterTx = new TransformationImpl(mapping, Transformation.Type.eFilter, "t_DP_FILTER");

		final Group filterGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, filterTx);

		mapping.link(srcGroup, filterGroup);

		mapping.addTransformation(filterTx);

		final List<String> joinFields = getJoinConditionFields();

		final StringBuilder filterCondition = new StringBuilder();
		// With join fields A and B the condition is "ISNULL(A)  OR ISNULL(B) ". An empty field
		// list leaves the condition empty.
		for (int i = 0; i < joinFields.size(); i++) {
            filterCondition.append("ISNULL(").append(joinFields.get(i)).append(") ");
			if (i != joinFields.size() - 1) {
                filterCondition.append(" OR ");
			}
		}

		// Rows pass when any join field is null.
		filterTx.getPropertyMap().put("FILTER_CONDITION@@@", filterCondition.toString());

		return filterTx;
	}

	private Transformation createUnPivoterTx(final Group srcGroup) {
        final Transformation unpivoterTx =
                new TransformationImpl(mapping, Transformation.Type.eCustomTransformation, "t_DP_UNPIVOTER");

        unpivoterTx.setProperty("MODULE_NAME@@@", "pmdpunpivoter");
        unpivoterTx.setProperty("FUNCTION_NAME@@@", "dpunpivoter");

        final Group inputGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", unpivoterTx);
        final Group outputGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", unpivoterTx);

        mapping.link(srcGroup, inputGroup);

        // One output port per summary entry in the first row, so the port count equals the number
        // of join fields.
        final int joinSize = getJoinConditionSize();

		for (int i = 0; i < joinSize; i++) {
            // Ports are named FIELD_VALUE_out1 up to FIELD_VALUE_outN. createJoiner pairs them by
            // position with the join condition fields.
            outputGroup.addPort(new PortImpl.Builder(outputGroup, "FIELD_VALUE_out" + (i + 1)).setPrecision(255)
                    .setScale(0)
                    .setType(Platform.stringDT).setIsOutput(true).build());

        }

        mapping.addTransformation(unpivoterTx);
		return unpivoterTx;
	}

	private Transformation createExpression(final Group srcGroup) {
		final Transformation exprTx = new TransformationImpl(mapping, Transformation.Type.eExpression, "t_DP_EXPRESSION");

		final Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, exprTx);

		mapping.link(srcGroup, exprGroup);

		for (final ProfileableField field : exportFilter.getProfileableRecord().getProfileableFields()) {
			// Only profileable or verbose fields are considered. Fields that need no conversion
			// pass through unchanged via the input-output group link.
			if (((field.isProfileable() || field.isVerbose()))) {
                final StructuralFeature sf = fieldToElementMap.get(field);

				// A converted field gets an extra string port named after the field with "@"
				// appended, filled by TO_CHAR, so CUST_ID yields the port CUST_ID@.
				if (MappingGenUtil.needsConversion(sf)) {
					exprGroup
							.addPort(new PortImpl.Builder(exprGroup, sf.getName() + "@")
									.setPrecision(MappingGenUtil.getStringLengthForData(sf))
									.setScale(0).setType(Platform.stringDT)
                                    .setPortExpression("TO_CHAR(" + sf.getName() + ")")
                                    .setIsOutput(true).build());
                }
            }
        }

        mapping.addTransformation(exprTx);

		return exprTx;
	}

	private Transformation createJoiner(final Group masterSourceGrp, final Group detailSourceGrp) {

		final Transformation joinerTx = new TransformationImpl(mapping, Transformation.Type.eJoiner, "t_DP_Joiner");

		final Group masterGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, "master", joinerTx);
		final Group detailGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, "detail", joinerTx);

		final Group outputGroup = new GroupImpl(Group.GroupType.eOutputGroup, null, joinerTx);

		mapping.addTransformation(joinerTx);

		mapping.link(masterSourceGrp, masterGroup);

        // Every port linked from the unpivoter output is flagged as master.
        for (final Port port : masterGroup.getAllPorts()) {
            port.setIsMaster(true);
        }

        for (final ProfileableField field : exportFilter.getProfileableRecord().getProfileableFields()) {
            if (((field.isProfileable() || field.isVerbose()))) {
                final StructuralFeature sf = fieldToElementMap.get(field);

                // The "@" string port from the expression is preferred when it exists, and the
                // detail port is always created under the plain field name. This keeps detail
                // names matching the join condition fields.
                if (((GroupImpl) detailSourceGrp).getPortMap().get(sf.getName() + "@") != null) {
                    mapping.createAndLink(detailSourceGrp, detailGroup, sf.getName() + "@", sf.getName());
                } else {
                    mapping.createAndLink(detailSourceGrp, detailGroup, sf.getName(), sf.getName());
                }
            }
        }

        // The output group mirrors each detail port's name, type, precision and scale, so the join
        // output carries the source fields, not the unpivoted values.
        for (final Port port : detailGroup.getAllPorts()) {
            // add all the ports to output group as well
            outputGroup.addPort(new PortImpl.Builder(outputGroup, port.getName()).setIsOutput(true)
                    .setType(port.getDatatype()).setPrecision(port.getPrecision()).setScale
							(port.getScale())
                    .build());
        }

		// set join condition
		final List<String> leftJoinFields = new ArrayList<String>();
        // Left join fields are the unpivoter port names in creation order. Both this list and the
        // right list come from the first summary row, so their sizes match and they pair up by
        // index.
        for (final Port port : masterSourceGrp.getAllPorts()) {
            leftJoinFields.add(port.getName());
        }

        final List<String> rightJoinFields = getJoinConditionFields();

		final StringBuilder joinExpression = new StringBuilder();
		for (int i = 0; i < leftJoinFields.size(); i++) {
			joinExpression.append("(");
            joinExpression.append("ISNULL( ").append(leftJoinFields.get(i)).append(" ) AND ");
            joinExpression.append("ISNULL( ").append(rightJoinFields.get(i)).append(" ) ");
            joinExpression.append(")");
            if (i != leftJoinFields.size() - 1) {
				joinExpression.append(" OR ");
			}
		}

        // Only rows whose detail values match the unpivoted master values on every paired field
        // are emitted, and the inputs are not treated as presorted.
        joinerTx.getPropertyMap().put("JOIN_TYPE", "INNER");
		joinerTx.getPropertyMap().put("SORTED_INPUT@@@", "false");
		joinerTx.getPropertyMap().put("LEFT_JOINS", leftJoinFields);
		joinerTx.getPropertyMap().put("RIGHT_JOINS", rightJoinFields);

		return joinerTx;

	}

	private void createTargetTx(final Group joinOutputGroup, final boolean isNullValue) {
		final Transformation targetTx =
                new TransformationImpl(mapping, Transformation.Type.eTargetTransformation, "t_export_tgt");

        final Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null, targetTx);

        if (isNullValue) {
            // clone the target so the append flag can be set without changing the original
            final ObjectCloner cloner = new ObjectCloner();
            final int bitOptions = 30;

			final DataSourceOperation clonedDSO = (DataSourceOperation) cloner.clone(targetDSO, bitOptions);

			// The target operation must be a FlatByteGenerateDataSourceOperation, or this cast
			// throws. Every FlatbyteWriterConfig among the copy's default configs gets the append
			// flag.
			for (final DSORuntimeConfig config : ((FlatByteGenerateDataSourceOperation) clonedDSO)
					.getDefaultConfigs()) {
                if (config instanceof FlatbyteWriterConfig) {
                    ((FlatbyteWriterConfig) config).setAppendIfExists(true);
                }
            }

			targetTx.setProperty("DATA_SOURCE_OPERATION", clonedDSO);

            // Links field by field, using the "@" port when the incoming group has one and naming
            // the target port after the plain field.
            for (final ProfileableField field : exportFilter.getProfileableRecord().getProfileableFields()) {
                if (((field.isProfileable() || field.isVerbose()))) {
                    final StructuralFeature sf = fieldToElementMap.get(field);

                    if (((GroupImpl) joinOutputGroup).getPortMap().get(sf.getName() + "@") != null) {
                        mapping.createAndLink(joinOutputGroup, targetGroup, sf.getName() + "@", sf.getName());
                    } else {
                        mapping.createAndLink(joinOutputGroup, targetGroup, sf.getName(), sf.getName());
                    }
                }
            }
        } else {
            // The join branch writes through the original operation and links every port of the
            // joiner output group.
            targetTx.setProperty("DATA_SOURCE_OPERATION", targetDSO);

            mapping.link(joinOutputGroup, targetGroup);
        }

        mapping.addTransformation(targetTx);
    }

	/**
	 * Counts the leading summary entries that share the first entry's row number. For row numbers
	 * 7, 7, 7, 8 the result is 3, and an empty list gives 0.
	 */
	private int getJoinConditionSize() {
		int size = 0;
		long prevRowNumber = -1;

		for (final VerboseSummaryData smryData : verboseSmryData) {
			if (prevRowNumber == -1) {
				prevRowNumber = smryData.getRowNumber();
			} else if (smryData.getRowNumber() != prevRowNumber) {
				// next row starts
				break;
			}

			prevRowNumber = smryData.getRowNumber();

			size++;
		}

		return size;
    }

	/**
	 * Walks the same leading entries as getJoinConditionSize, so the list length always equals
	 * that count.
	 */
	private final List<String> getJoinConditionFields() {
		long prevRowNumber = -1;

		final List<String> joinFields = new ArrayList<String>();

		final String sourceName = ProfileCommonUtility.getSourceName(exportFilter.getProfileableRecord());

		for (final VerboseSummaryData smryData : verboseSmryData) {
			if (prevRowNumber == -1) {
				prevRowNumber = smryData.getRowNumber();
			} else if (smryData.getRowNumber() != prevRowNumber) {
				// next row starts
				break;
			}

			prevRowNumber = smryData.getRowNumber();

			// Drops the source name and the one character after it, so with source CUST the field
			// CUST.ID becomes ID. A field name not longer than the source name makes substring
			// throw.
			joinFields.add(smryData.getFieldName().substring(sourceName.length() + 1));

		}

		return joinFields;
	}

}
