/*
 * Builds, inside an existing mapping, a chain of transformations that tests each data domain's
 * membership rule against a value-frequency transformation and writes the per-domain results to
 * summary target tables. handleFunctions drives the whole build. It adds one rule mapplet plus a
 * tagging expression per domain, then feeds those expressions through an aggregator, a pivoter (or
 * a union when isHive is set) and a confidence filter into the target tables. For auto tasks
 * outside Hive it also adds a source-group branch. The builders connect only through port names,
 * so the domain suffix index, the '@@@' spellings and the isHive and isAutoTask flags must agree
 * across every method. The shared state is the target mapping and the ruleMapplets list, which the
 * rule loop fills before the aggregator reads it.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.mapping.mapplet.MappletInputField;
import com.valmeto.metadata.common.mapping.mapplet.MappletInputInterface;
import com.valmeto.metadata.common.mapping.mapplet.MappletInputTx;
import com.valmeto.metadata.common.mapping.mapplet.MappletOutputField;
import com.valmeto.metadata.common.mapping.mapplet.MappletOutputInterface;
import com.valmeto.metadata.common.mapping.mapplet.MappletOutputTx;
import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.profile.DataDomain;
import com.valmeto.metadata.profile.DataDomainGroup;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;
import com.valmeto.profiling.mapping.metadata.impl.GroupImpl;
import com.valmeto.profiling.mapping.metadata.impl.MappingImpl;
import com.valmeto.profiling.mapping.metadata.impl.PortImpl;
import com.valmeto.profiling.mapping.metadata.impl.TransformationImpl;
import com.valmeto.profiling.mapping.utils.HivePortConstants;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;
import com.valmeto.profiling.mapping.utils.SequenceGenerator;
import com.valmeto.profiling.mapping.utils.TargetUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Instances come only from newInstance. Each one is bound to one value-frequency transformation
 * and to the mapping that owns it, and holds the profile and source literals that the source-group
 * expression writes out.
 */
public class DataDomainInferenceHander {

	private static final String RULE_IDENTIFIER = "RULE_IDENTIFIER_@@@";

	/**
	 * Prefix of the per-domain port fed from the rule mapplet's first output. The aggregator
	 * counts its TRUE and null values, weighted by frequency.
	 */
	private static final String IS_DOMAIN = "IS_DOMAIN_@@@";

	/**
	 * With a suffix, names the per-domain key port. Without one, it is the pivoter output that the
	 * semantic summary target stores as DATA_DOMAIN_KEY.
	 */
	private static final String DOMAIN_KEY = "DOMAIN_KEY_@@@";

	/**
	 * With a suffix, names the port holding the literal inference mode. Without one, it is the
	 * pivoter output stored as DATA_DOMAIN_TYPE.
	 */
	private static final String DOMAIN_TYPE = "DOMAIN_TYPE_@@@";

	/**
	 * Port names for the profile and source literals added by createClusterExpression. The
	 * source-group aggregator and summary target look them up by these same names, so all three
	 * places must agree.
	 */
	private static final String PROFILE_TASKID = "PROFILE_TASK_ID";
	private static final String PROFILE_REC_ID = "PROFILE_RECORD_ID";
	private static final String PROFILE_REC_NAME = "PROFILE_RECORD_NAME";

	private static final String SOURCE_ID = "SOURCE_ID";

	private static final String SOURCE_NAME = "SOURCE_NAME";
	private static final String SOURCE_TYPE = "SOURCE_TYPE";
	private static final String CONNECTION_NAME = "CONNECTION_NAME";

	/**
	 * Value freq transformation that feeds the data domain rules.
	 */
	private final Transformation valueFreqTx;

	/**
	 * Supplies the data domains, keyed by rule index, and the target connection used by every
	 * target table built here.
	 */
	private final FunctionMappingMetadata funcMappingMetadata;

	/**
	 * The parent of valueFreqTx, cast to MappingImpl. Every transformation built here is created
	 * with it as parent and then added to it.
	 */
	private final MappingImpl mapping;

	/**
	 * Rule expression transformations in creation order. List position i holds the expression
	 * whose ports end in _in(i+1), and both aggregators recount that same index while iterating
	 * the list.
	 */
	private List<Transformation> ruleMapplets = new ArrayList<Transformation>();
	private int maxDomainGrps = 0;

	/**
	 * When true, the filter keeps every row and the source-group expression emits only the record
	 * id and IS_VERIFIED = 1. The source-group aggregate and summary table are then not built.
	 */
	private final boolean isValidation;

	/**
	 * Minimum SATISFIED_COUNT_PERCENT a row needs to pass the filter in data inference. It is
	 * truncated from the float given to newInstance.
	 */
	private final int minConfidence;

	private final String profileTaskId;
	private final String profileRecordId;
	private final String profileRecordName;

	private final String sourceId;
	private final String sourceName;
	private final String sourceType;
	private final String connName;

	/**
	 * isAutoTask adds SOURCE_GROUP_KEY ports at every stage, plus the source-group branch. isHive
	 * switches to the unsuffixed-name aggregator, the union and the Hive target builders.
	 */
	private final boolean isAutoTask;
	private final boolean isHive;

	public static DataDomainInferenceHander newInstance(Transformation tx,
			FunctionMappingMetadata mappingMetadata,
			Map<ProfileableField, StructuralFeature> fieldToElementMap,
			final boolean isvalidate, final float minconfidence,
			final String profileTaskId, final String profileRecordId,
			final String profileRecordName, final String sourceId,
			final String sourceName, final boolean isAutoTask,
			boolean isHive, final String sourceType,final String connName) {
		// Forwards every argument unchanged to the private constructor.
		return new DataDomainInferenceHander(tx, mappingMetadata,
				fieldToElementMap, isvalidate, minconfidence, profileTaskId,
				profileRecordId, profileRecordName, sourceId, sourceName,
				isAutoTask, isHive, sourceType, connName);
	}

	/**
	 * Only stores configuration; nothing is added to the mapping until handleFunctions runs. The
	 * value-frequency transformation must already belong to a MappingImpl, because its parent is
	 * cast to that type and any other parent type throws ClassCastException.
	 */
	private DataDomainInferenceHander(Transformation tx,
			FunctionMappingMetadata mappingMetadata,
			Map<ProfileableField, StructuralFeature> fieldToElementMap,
			final boolean isvalidate, final float minconfidence,
			final String profileTaskId, final String profileRecordid,
			final String profileRecordName, final String sourceId,
			final String sourceName, final boolean isAutoTask,
			boolean isHive, final String sourceType, final String connName) {

		this.valueFreqTx = tx;
		this.funcMappingMetadata = mappingMetadata;
		this.mapping = (MappingImpl) tx.getParent();

		this.isValidation = isvalidate;

		// intValue truncates toward zero, so 79.9 becomes 79 and the filter condition reads
		// SATISFIED_COUNT_PERCENT >= 79.
		this.minConfidence = Float.valueOf(minconfidence).intValue();

		this.profileTaskId = profileTaskId;
		this.profileRecordId = profileRecordid;
		this.profileRecordName = profileRecordName;

		this.sourceId = sourceId;
		this.sourceName = sourceName;
		this.sourceType = sourceType;
		this.connName = connName;

		this.isAutoTask = isAutoTask;
		this.isHive = isHive;

		for (DataDomain domain : funcMappingMetadata.getDataDomainMap().values()) {
			if (domain.getDataDomainGroups().size() > maxDomainGrps) {
				maxDomainGrps = domain.getDataDomainGroups().size();
			}
		}

	}

	/**
	 * Builds the chain for one inference mode. True uses each domain's data membership rule on
	 * column values; false uses its metadata membership rule on column names. When the domain map
	 * is empty nothing is added to the mapping.
	 */
	public void handleFunctions(boolean dataInferece) {

		if (this.funcMappingMetadata.getDataDomainMap().size() > 0) {

			Transformation startTx = null;

			startTx = valueFreqTx;

			// index counts only the domains actually built, so the port suffixes stay contiguous
			// from _in1. With three domains where the second is skipped, the other two get _in1
			// and _in2 and ruleMapplets.size() is 2, the bound the pivoter loops to.
			int index = 1;

			IMFRuntime imfRuntime = IMFRuntime.getInstance();
			int domainCount = funcMappingMetadata.getDataDomainMap().size();
			for (Integer ruleIndex : funcMappingMetadata.getDataDomainMap()
					.keySet()) {

				DataDomain domain = funcMappingMetadata.getDataDomainMap().get(
						ruleIndex);

				// A domain without a membership definition has neither rule, so it is skipped in
				// both modes and does not use up an index.
				if (domain.getDataDomainMembershipDefn() == null) {
					continue;
				}

				String domainUID = imfRuntime.identityToString(imfRuntime
						.getIObjectInfo(domain).getIdentity());

				Mapping ruleMapping = domain.getDataDomainMembershipDefn()
						.getDataMembershipRule();

				// In metadata mode the written rule identifier is shifted by domainCount: with 4
				// domains, key 2 is written as 6. Reassigning the loop variable only changes this
				// iteration's copy, not the map. A missing metadata rule skips the domain, just as
				// a missing data rule does in data mode.
				if (!dataInferece) {
					ruleMapping = domain.getDataDomainMembershipDefn()
							.getMetaDataMembershipRule();
					if (ruleMapping == null) {
						continue;
					}
					ruleIndex = ruleIndex + domainCount;
				} else if (ruleMapping == null) {
					continue;
				}

				// Every rule expression reads from the same first group of the value-frequency
				// transformation. For auto tasks that group also supplies each domain's
				// source-group key port.
				Transformation ruleTx = createMappletExpression(ruleMapping,
						domain.getName(), startTx, index,
						domain.getDataDomainGroups(), ruleIndex, dataInferece,
						domainUID, (GroupImpl) (startTx.getGroups().get(0)));
				// ruleMapplets is never cleared. A second call on the same instance would
				// therefore append to the expressions from the first call, and the aggregators
				// would number them all together.
				ruleMapplets.add(ruleTx);
				index++;
			}

			// If every domain was skipped, ruleMapplets is empty and the rest of the chain is
			// still built, carrying only the shared key columns. On the Hive path the aggregator
			// and union use unsuffixed names and the FREQ weight, and no source-group branch is
			// added even for auto tasks.
			if (isHive) {
				Transformation aggTx = createHiveAggregateTx(ruleMapplets,
						(GroupImpl) startTx.getGroups().get(0));

				Transformation pivoterTx = createUnionPivoter(
						ruleMapplets.size(),
						(GroupImpl) aggTx.getGroups().get(0));

				// Both targets below read from the filter, so only rows that meet its condition
				// reach the summary tables.
				Transformation filterTx = createFilter(
						(GroupImpl) pivoterTx.getGroups().get(0), dataInferece);

				createHiveFuncResSmryTable(filterTx,
						this.funcMappingMetadata.getTargetConnectInfo());

				createHiveSemanticInfResSmryTable(filterTx,
						this.funcMappingMetadata.getTargetConnectInfo());
			} else {
				// The non-Hive path: the aggregator keeps each domain's columns side by side with
				// _in suffixes, and the pivoter's output exposes a single unsuffixed set that the
				// filter condition and targets refer to.
				Transformation aggTx = createAggregateTx(ruleMapplets,
						(GroupImpl) startTx.getGroups().get(0));

				Transformation pivoterTx = createPivoter(ruleMapplets.size(),
						(GroupImpl) aggTx.getGroups().get(0));

				Transformation filterTx = createFilter(
						(GroupImpl) pivoterTx.getGroups().get(0), dataInferece);

				createFuncResSmryTable(filterTx,
						this.funcMappingMetadata.getTargetConnectInfo());
				createSemanticInfResSmryTable(filterTx,
						this.funcMappingMetadata.getTargetConnectInfo());

				// The source-group branch hangs off the filter, so it only sees rows that passed.
				// Under validation only the detail table is written, because the profile and
				// source ports the summary side needs are added only when isValidation is false.
				if (isAutoTask) {

					Transformation clusterExpTx = createClusterExpression((GroupImpl) filterTx
							.getGroups().get(0));

					if (false == isValidation) {
						Transformation clusterAggTx = createClusterAggregateTx((GroupImpl) clusterExpTx
								.getGroups().get(0));
						createClusterSummaryTable(
								(GroupImpl) clusterAggTx.getGroups().get(0),
								this.funcMappingMetadata.getTargetConnectInfo());
					}

					// Built in both validation and normal runs, directly from the source-group
					// expression rather than from the aggregate.
					createClusterDetailTable(
							(GroupImpl) clusterExpTx.getGroups().get(0),
							this.funcMappingMetadata.getTargetConnectInfo());
				}

			}
		}

	}

	/**
	 * Create a rule mapplet fed from the given transformation and an
	 * expression that tags the mapplet result with the domain type, rule
	 * identifier and domain key.
	 * 
	 * @param mapplet
	 *            rule mapping
	 * @param domainName
	 *            data domain name used in port names
	 * @param valueFreqTx
	 *            previous transformation
	 * @param index
	 *            counter used in port names.
	 * @param ruleIndex
	 *            rule identifier written into the expression
	 * @param sourceGrp
	 *            group providing the source group key ports
	 * @return the expression transformation
	 */
	private Transformation createMappletExpression(Mapping mapplet,
			String domainName, Transformation valueFreqTx, int index,
			List<DataDomainGroup> domainGrps, int ruleIndex,
			boolean dataInferece, String domainId, GroupImpl sourceGrp) {

		// Wraps the rule mapping in a mapplet transformation. Its ports are rebuilt from the
		// rule's own input and output transformations, copying each field's name, type, precision
		// and scale.
		Transformation mappletTx = new TransformationImpl(mapping,
				Transformation.Type.eMapplet, "t_DP_RULE_MAPPLET_");

		mappletTx.setProperty("MAPPLET", mapplet);

		List<String> outputGroupNames = MappingGenUtil
				.getMappletOutTxGroups(mapplet);

		// Only the first output group name is used. outputGroupNames must not be empty, or get(0)
		// throws.
		Group mappletOutGrp = new GroupImpl(Group.GroupType.eOutputGroup,
				outputGroupNames.get(0), mappletTx);
		for (MappletOutputField field : getMappletOutputs(mapplet)) {
			mappletOutGrp.addPort(new PortImpl.Builder(mappletOutGrp, field
					.getName()).setIsOutput(true).setIsInput(false)
					.setType((DataType) field.getType()).setPrecision(field.getPrecision())
					.setScale(field.getScale()).build());
		}

		// Input ports come from the first MappletInputTx with exactly one input interface; see
		// getMappletInputs.
		String inputGroupName = MappingGenUtil.getMappletInputTxGroupName(
				mapplet);
		Group mappletInGrp = new GroupImpl(Group.GroupType.eInputGroup,
				inputGroupName, mappletTx);
		for (MappletInputField field : getMappletInputs(mapplet)) {
			mappletInGrp.addPort(new PortImpl.Builder(mappletInGrp, field
					.getName()).setIsOutput(false).setIsInput(true)
					.setType((DataType) field.getType()).setPrecision(field.getPrecision())
					.setScale(field.getScale()).build());
		}

		// Link value_freq with mapplet input port
		String strMode = "SemanticDataInference";
		// Chooses the value-frequency column fed to the rule. Data mode reads the column value and
		// metadata mode the column name; Hive reads VALUE in both modes. strMode becomes the
		// DOMAIN_TYPE literal further down.
		String srcColumn = "ColumnValue@@@_1";
		if (isHive) {
			srcColumn = "VALUE";
		}
		if (!dataInferece) {
			strMode = "SemanticMetaDataInference";
			srcColumn = "ColumnName@@@_1";
			if (isHive) {
				srcColumn = "VALUE";
			}
		}

		Group valueFreqOutputGrp = valueFreqTx.getGroups().get(0);
		// Only the first mapplet input port is linked, so the rule's first input field must be the
		// one that takes the value. A rule with no input fields makes get(0) throw.
		mapping.createAndLink(valueFreqOutputGrp, mappletInGrp, srcColumn,
				mappletInGrp.getAllPorts().get(0).getName());

		// The mapplet is added before the expression that reads its output. That expression is
		// created next and added to the mapping last.
		mapping.addTransformation(mappletTx);

		String EXP_DOMAIN_TYPE = DOMAIN_TYPE;
		String EXP_RULE_IDENTIFIER = RULE_IDENTIFIER;

		String EXP_IS_DOMAIN = IS_DOMAIN;
		String EXP_DOMAIN_KEY = DOMAIN_KEY;

		// Hive drops the '_@@@' tail. Each path's aggregator looks these ports up by the matching
		// spelling, so renaming one side alone breaks the links.
		if (isHive) {
			EXP_DOMAIN_TYPE = "DOMAIN_TYPE";
			EXP_RULE_IDENTIFIER = "RULE_IDENTIFIER";

			EXP_IS_DOMAIN = "IS_DOMAIN";
			EXP_DOMAIN_KEY = "DOMAIN_KEY";
		}

		Transformation exprTx = new TransformationImpl(mapping,
				Transformation.Type.eExpression, "t_DP_EXPRESSION");

		// Expression Ports
		Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup,
				null, exprTx);
		// Both constant ports are output-only and carry literal expressions. For example, index 2
		// in metadata mode with ruleIndex 6 gives DOMAIN_TYPE_@@@_in2 =
		// 'SemanticMetaDataInference' and RULE_IDENTIFIER_@@@_in2 = 6.
		exprGroup.addPort(new PortImpl.Builder(exprGroup, EXP_DOMAIN_TYPE
				+ "_in" + index)
				.setPortExpression("'" + strMode + "'")
				.setIsOutput(true).setIsInput(false)
				.setType(Platform.stringDT).setPrecision(255).setScale(0)
				.build());
		exprGroup.addPort(new PortImpl.Builder(exprGroup, EXP_RULE_IDENTIFIER
				+ "_in" + index).setPortExpression(ruleIndex + "")
				.setIsOutput(true).setIsInput(false)
				.setType(Platform.integerDT).setPrecision(10).setScale(0)
				.build());

		// This domain's source-group key is read from the value-frequency port named by
		// SequenceGenerator.createClusterDomainPort. It is suffixed with index so that the
		// aggregator and pivoter can carry it per domain.
		if (isAutoTask) {
			mapping.createAndLink(sourceGrp, exprGroup,
					SequenceGenerator.createClusterDomainPort(domainName),
					"SOURCE_GROUP_KEY_@@@_in" + index);
		}

		// The rule's first output port becomes this domain's IS_DOMAIN port. The mapplet must
		// therefore have at least one output field.
		mapping.createAndLink(mappletOutGrp, exprGroup,
				mappletOutGrp.getAllPorts().get(0).getName(), EXP_IS_DOMAIN
						+ "_in" + index);

		// The upstream domain key port is named DATA_DOMAIN_KEY_ plus the domain name on Hive, and
		// by SequenceGenerator otherwise. The value-frequency group must already expose a port
		// under that name.
		if (isHive) {
			mapping.createAndLink(valueFreqOutputGrp, exprGroup,
					"DATA_DOMAIN_KEY_" + domainName, EXP_DOMAIN_KEY + "_in"
							+ index);
		} else {
			mapping.createAndLink(valueFreqOutputGrp, exprGroup,
					SequenceGenerator.createDataDomainKeyPort(domainName),
					EXP_DOMAIN_KEY + "_in" + index);
		}

		// Returned so the aggregator can read this expression's single input-output group by
		// suffixed name.
		mapping.addTransformation(exprTx);
		return exprTx;
	}

	/**
	 * Get the single mapplet output transformation and return the list of
	 * output fields.
	 * 
	 * @param mapping
	 *            mapplet mapping
	 * @return list of out fields.
	 */
	private static List<MappletOutputField> getMappletOutputs(Mapping mapping) {
		// Returns the fields of the first MappletOutputTx that has exactly one output interface,
		// passing over any with zero or several. If none qualifies, the empty list leaves the
		// mapplet without output ports, and linking its first output later throws.
		for (AbstractTransformation nextTx : mapping.getTransformations()) {
			if (nextTx instanceof MappletOutputTx) {
				MappletOutputTx outputTx = (MappletOutputTx) nextTx;
				if (outputTx.getOutputInterfaces().size() == 1) {
					return ((MappletOutputInterface) outputTx.getOutputInterfaces().get(0))
							.getOutputFields();
				}
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Get the single mapplet input transformation and return the list of input
	 * fields.
	 * 
	 * @param mapping
	 *            mapplet mapping
	 * @return list of input fields.
	 */
	private static List<MappletInputField> getMappletInputs(Mapping mapping) {
		// Mirrors getMappletOutputs for input transformations. An empty result means the mapplet
		// gets no input ports, and the first-port link in createMappletExpression throws.
		for (AbstractTransformation nextTx : mapping.getTransformations()) {
			if (nextTx instanceof MappletInputTx) {
				MappletInputTx inputTx = (MappletInputTx) nextTx;
				if (inputTx.getInputInterfaces().size() == 1) {
					return ((MappletInputInterface) inputTx.getInputInterfaces().get(0))
							.getInputFields();
				}
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Create pivoter Transformer
	 * 
	 * @param totaldomains
	 *            number of rule expressions
	 * @param aggOutputGroup
	 *            aggregator output group
	 * @return the pivoter transformation
	 */
	private Transformation createPivoter(int totaldomains, GroupImpl aggOutputGroup) {
		// A custom transformation whose module and function properties name the code it runs. This
		// method only lays out its ports and links.
		Transformation pivoterTx = new TransformationImpl(mapping,
				Transformation.Type.eCustomTransformation, "t_DP_PVT");

		pivoterTx.setProperty("MODULE_NAME@@@", "pmdppivoter");
		pivoterTx.setProperty("FUNCTION_NAME@@@", "dppivoter");

		Group pivoteOutGroup = new GroupImpl(Group.GroupType.eOutputGroup,
				"OutputGroup1", pivoterTx);

		Group pivoteInGroup = new GroupImpl(Group.GroupType.eInputGroup,
				"InputGroup1", pivoterTx);

		// The shared columns come in once with the _in1 suffix, while each domain's columns come
		// in under their own index. The names must match the aggregator's ports exactly, so
		// totaldomains has to equal the number of expressions the aggregator iterated.
		mapping.createAndLink(aggOutputGroup, pivoteInGroup,
				"PROFILE_VERSION_KEY_@@@", "PROFILE_VERSION_KEY_@@@_in1");
		mapping.createAndLink(aggOutputGroup, pivoteInGroup,
				"PROFILE_RUN_KEY_@@@", "PROFILE_RUN_KEY_@@@_in1");
		mapping.createAndLink(aggOutputGroup, pivoteInGroup,
				"FUNCTION_KEY_@@@", "FUNCTION_KEY_@@@_in1");

		mapping.createAndLink(aggOutputGroup, pivoteInGroup,
				"TOTAL_ROWS", "TOTAL_ROWS_in1");

		// With totaldomains = 3 this links seven suffixed ports per domain for _in1, _in2 and
		// _in3, plus SOURCE_GROUP_KEY_@@@ per domain for auto tasks.
		for (int index = 1; index <= totaldomains; index++) {

			mapping.createAndLink(aggOutputGroup, pivoteInGroup, DOMAIN_KEY
					+ "_in" + index, DOMAIN_KEY + "_in" + index);
			mapping.createAndLink(aggOutputGroup, pivoteInGroup, DOMAIN_TYPE
					+ "_in" + index, DOMAIN_TYPE + "_in" + index);
			mapping.createAndLink(aggOutputGroup, pivoteInGroup,
					"ROW_IDENTIFIER_@@@_in" + index,
					"ROW_IDENTIFIER_@@@_in" + index);

			mapping.createAndLink(aggOutputGroup, pivoteInGroup,
					"SATISFIED_COUNT_in" + index,
					"SATISFIED_COUNT_in" + index);
			mapping.createAndLink(aggOutputGroup, pivoteInGroup,
					"SATISFIED_COUNT_PERCENT_in" + index,
					"SATISFIED_COUNT_PERCENT_in" + index);

			mapping.createAndLink(aggOutputGroup, pivoteInGroup,
					"NULL_COUNT_in" + index,
					"NULL_COUNT_in" + index);
			mapping.createAndLink(aggOutputGroup, pivoteInGroup,
					"NULL_COUNT_PERCENT_in" + index,
					"NULL_COUNT_PERCENT_in" + index);

			// Present only for auto tasks, matching the aggregator, which links these ports under
			// the same flag.
			if (isAutoTask) {
				mapping.createAndLink(aggOutputGroup, pivoteInGroup,
						"SOURCE_GROUP_KEY_@@@_in" + index,
						"SOURCE_GROUP_KEY_@@@_in" + index);
			}
		}

		// OutputGroup1
		pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup,
				"PROFILE_VERSION_KEY_@@@")
				.setIsInput(false).setIsOutput(true)
				.setType(Platform.integerDT).setPrecision(10).setScale(0)
				.build());
		pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup,
				"PROFILE_RUN_KEY_@@@")
				.setIsInput(false).setIsOutput(true)
				.setType(Platform.integerDT).setPrecision(10).setScale(0)
				.build());
		pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup,
				"FUNCTION_KEY_@@@")
				.setIsInput(false).setIsOutput(true)
				.setType(Platform.integerDT).setPrecision(10).setScale(0)
				.build());

		// The output side has one unsuffixed port per column, and these are the names the filter
		// condition and target builders read.
		pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, DOMAIN_KEY)
				.setIsInput(false).setIsOutput(true)
				.setType(Platform.integerDT).setPrecision(10).setScale(0)
				.build());

		pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup, DOMAIN_TYPE)
				.setIsInput(false).setIsOutput(true).setType(Platform.stringDT)
				.setPrecision(255).setScale(0).build());

		pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup,
				"ROW_IDENTIFIER_@@@").setIsInput(false)
				.setIsOutput(true).setType(Platform.integerDT).setPrecision(10)
				.setScale(0).build());

		pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup,
				"TOTAL_ROWS").setIsInput(false).setIsOutput(true)
				.setType(Platform.integerDT).setPrecision(10).setScale(0)
				.build());

		pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup,
				"SATISFIED_COUNT").setIsInput(false).setIsOutput(
				true).setType(Platform.integerDT).setPrecision(10).setScale(0)
				.build());

		// Percent ports are decimal with precision 5 and scale 2, which leaves room for 100.00.
		pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup,
				"SATISFIED_COUNT_PERCENT").setIsInput(false)
				.setIsOutput(true).setType(Platform.decimalDT).setPrecision(5)
				.setScale(2).build());

		pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup,
				"NULL_COUNT").setIsInput(false).setIsOutput(true)
				.setType(Platform.integerDT).setPrecision(10).setScale(0)
				.build());
		pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup,
				"NULL_COUNT_PERCENT").setIsInput(false)
				.setIsOutput(true).setType(Platform.decimalDT).setPrecision(5)
				.setScale(2).build());

		// The source-group expression links this port from the filter, and it exists there only
		// because it is added here under the same flag.
		if (isAutoTask) {
			pivoteOutGroup.addPort(new PortImpl.Builder(pivoteOutGroup,
					"SOURCE_GROUP_KEY_@@@")
					.setIsInput(false).setIsOutput(true).setType(
							Platform.integerDT).setPrecision(10).setScale(0)
					.build());
		}

		pivoterTx.getPropertyMap().put("PARTITION_POINT_ENABLED@@@", "true");

		mapping.addTransformation(pivoterTx);
		return pivoterTx;
	}

	/**
	 * Create Aggregator transformation
	 * 
	 * @param rules
	 *            rule expression transformations
	 * @param valueFreqOutputGrp
	 *            value freq output group
	 * @return the aggregator transformation
	 */
	private Transformation createAggregateTx(List<Transformation> rules,
			GroupImpl valueFreqOutputGrp) {
		// Groups by the function key and by each domain's rule identifier. The value-frequency
		// port FUNCTION_KEY_SI_@@@ is renamed FUNCTION_KEY_@@@ here, the name the pivoter reads.
		Transformation aggTx = new TransformationImpl(mapping,
				Transformation.Type.eAggregator, "t_DP_AGGREGATE");

		Group aggrGroup = new GroupImpl(Group.GroupType.eInputOutputGroup,
				null, aggTx);

		// The run and version keys pass through without being group-by ports.
		mapping.createAndLink(valueFreqOutputGrp, aggrGroup,
				"PROFILE_RUN_KEY_@@@", "PROFILE_RUN_KEY_@@@");
		mapping.createAndLink(valueFreqOutputGrp, aggrGroup,
				"PROFILE_VERSION_KEY_@@@", "PROFILE_VERSION_KEY_@@@");

		mapping.createAndLink(valueFreqOutputGrp, aggrGroup,
				"FUNCTION_KEY_SI_@@@", "FUNCTION_KEY_@@@")
				.setIsGroupBy(true);
		// VALUE_FREQ_@@@ is the weight in every sum below: a distinct value seen 40 times counts
		// as 40 rows, not 1.
		mapping.createAndLink(valueFreqOutputGrp, aggrGroup,
				"VALUE_FREQ_@@@", "VALUE_FREQ_@@@");

		int index = 1;
		// Iterates in ruleMapplets order, so index matches the suffix each expression was built
		// with.
		for (Transformation exprTx : rules) {

			GroupImpl exprGroup = (GroupImpl) exprTx.getGroups().get(0);

			mapping.createAndLink(exprGroup, aggrGroup, DOMAIN_KEY + "_in"
					+ index, DOMAIN_KEY + "_in" + index);
			mapping.createAndLink(exprGroup, aggrGroup, DOMAIN_TYPE + "_in"
					+ index, DOMAIN_TYPE + "_in" + index);
			mapping.createAndLink(exprGroup, aggrGroup, IS_DOMAIN + "_in"
					+ index, IS_DOMAIN + "_in" + index);

			// The rule identifier is renamed ROW_IDENTIFIER_@@@_in<index> and made a group-by key,
			// because the pivoter reads it under that name.
			mapping.createAndLink(exprGroup, aggrGroup, RULE_IDENTIFIER + "_in"
					+ index,
					"ROW_IDENTIFIER_@@@_in" + index)
					.setIsGroupBy(true);
			// Add aggregated port
			aggrGroup
					.addPort(new PortImpl.Builder(aggrGroup,
							"SATISFIED_COUNT_in" + index)
							.setIsOutput(true).setIsInput(false).setType(
									Platform.integerDT).setPrecision(10)
							.setScale(0).setPortExpression(
									(new StringBuilder())
											.append("IIF(ISNULL( SUM( VALUE_FREQ_@@@, ")
											.append(IS_DOMAIN).append("_in").append(index)
											.append(" = TRUE )), 0,")
											.append("IIF(SUM( VALUE_FREQ_@@@,")
											.append(IS_DOMAIN).append("_in").append(index)
											.append(" = TRUE ) > 0,")
											.append("IIF( ISNULL(SUM( VALUE_FREQ_@@@, ISNULL(")
											.append(IS_DOMAIN).append("_in").append(index)
											.append("))),")
											.append("SUM( VALUE_FREQ_@@@,")
											.append(IS_DOMAIN).append("_in").append(index)
											.append(" = TRUE ),")
											.append("SUM( VALUE_FREQ_@@@,")
											.append(IS_DOMAIN).append("_in").append(index)
											.append(" = TRUE )  ").append("),")
											.append(0).append(")").append(")")
											.toString()).build());

			// SATISFIED_COUNT_in<index>, added just before this port, sums VALUE_FREQ_@@@ over
			// rows whose IS_DOMAIN port is TRUE, and yields 0 when that sum is null or not
			// positive. This percent port applies the same expression times 100, divided by
			// SUM(VALUE_FREQ_@@@). Example: frequencies 5 (TRUE), 3 (FALSE) and 2 (null) give a
			// count of 5, TOTAL_ROWS 10 and a percent of 50.00.
			aggrGroup
					.addPort(new PortImpl.Builder(aggrGroup,
							"SATISFIED_COUNT_PERCENT_in" + index)
							.setIsOutput(true).setIsInput(false)
							.setType(Platform.decimalDT).setPrecision(5)
							.setScale(2)
							.setPortExpression(
									(new StringBuilder())
											.append("(IIF(ISNULL( SUM( VALUE_FREQ_@@@,")
											.append(IS_DOMAIN).append("_in").append(index)
											.append(" = TRUE)), 0,")
											.append("IIF(SUM( VALUE_FREQ_@@@,")
											.append(IS_DOMAIN).append("_in").append(index)
											.append(" = TRUE ) > 0,")
											.append("IIF( ISNULL(SUM( VALUE_FREQ_@@@, ISNULL(")
											.append(IS_DOMAIN).append("_in").append(index)
											.append("))),")
											.append("SUM( VALUE_FREQ_@@@,")
											.append(IS_DOMAIN).append("_in").append(index)
											.append(" = TRUE ),")
											.append("SUM( VALUE_FREQ_@@@,")
											.append(IS_DOMAIN).append("_in").append(index)
											.append(" = TRUE )  ").append("),")
											.append(0).append(")")
											.append(") * 100 )")
											.append("/ (SUM(VALUE_FREQ_@@@))")
											.toString()).build());
			// NULL_COUNT sums the frequency of rows where the rule gave null, again 0 when that
			// sum is null or not positive. In the example above it is 2, with NULL_COUNT_PERCENT
			// 20.00; FALSE rows fall in neither count.
			aggrGroup
					.addPort(new PortImpl.Builder(aggrGroup,
							"NULL_COUNT_in" + index)
							.setIsOutput(true).setIsInput(false).setType(
									Platform.integerDT).setPrecision(10)
							.setScale(0).setPortExpression(
									(new StringBuilder())
											.append("IIF(ISNULL( SUM( VALUE_FREQ_@@@,")
											.append(" ISNULL(").append(
													IS_DOMAIN + "_in").append(
													index).append(") )), 0,")
											.append("IIF(SUM( VALUE_FREQ_@@@, ISNULL(")
											.append(IS_DOMAIN).append("_in")
											.append(index).append(")) > 0,")
											.append("SUM( VALUE_FREQ_@@@, ISNULL(")
											.append(IS_DOMAIN).append("_in")
											.append(index).append(" )),")
											.append(0).append(" ").append(")")
											.append(")").toString()).build());
			aggrGroup
					.addPort(new PortImpl.Builder(aggrGroup,
							"NULL_COUNT_PERCENT_in" + index)
							.setIsOutput(true).setIsInput(false).setType(
									Platform.decimalDT).setPrecision(5)
							.setScale(2)
							.setPortExpression(
									(new StringBuilder())
											.append("(IIF(ISNULL( SUM( VALUE_FREQ_@@@, ISNULL(")
											.append(IS_DOMAIN + "_in")
											.append(index).append(") )), 0,")
											.append("IIF(SUM( VALUE_FREQ_@@@, ISNULL(")
											.append(IS_DOMAIN).append("_in")
											.append(index).append(")) > 0,")
											.append("SUM( VALUE_FREQ_@@@, ISNULL(")
											.append(IS_DOMAIN).append("_in")
											.append(index).append(" )),")
											.append(0).append(" ").append(")")
											.append(") * 100 )")
											.append("/ (SUM(VALUE_FREQ_@@@))")
											.toString()).build());

			// Only for auto tasks: each domain's source-group key passes through for the pivoter.
			if (isAutoTask) {
				mapping.createAndLink(exprGroup, aggrGroup,
						"SOURCE_GROUP_KEY_@@@_in" + index,
						"SOURCE_GROUP_KEY_@@@_in" + index);
			}
			index++;
		}

		// Total rows
		aggrGroup.addPort(new PortImpl.Builder(aggrGroup,
				"TOTAL_ROWS").setIsOutput(true).setIsInput(false)
				.setType(Platform.integerDT).setPrecision(10).setScale(0)
				.setPortExpression("SUM(VALUE_FREQ_@@@)")
				.build());

		aggrGroup.addPort(new PortImpl.Builder(aggrGroup, "ZERO_PORT")
				.setIsOutput(true).setIsInput(false).setType(Platform.integerDT)
				.setPrecision(10).setScale(0).setPortExpression("0").build());

		// TOTAL_ROWS is computed once, after the loop, and shared by all domains; the pivoter
		// links it once as TOTAL_ROWS_in1.
		mapping.addTransformation(aggTx);
		return aggTx;
	}

	/**
	 * Create Filter transformation
	 * 
	 * @param inputGroup
	 *            pivoter output group
	 * @param dataInferece
	 *            true for data inference, false for metadata inference
	 * @return the filter transformation
	 */

	private Transformation createFilter(GroupImpl inputGroup, boolean dataInferece) {
		// Builds a filter whose condition depends on the run mode.
		Transformation filterTx = new TransformationImpl(mapping,
				Transformation.Type.eFilter, "t_DP_FILTER");

		// Filter Ports
		Group filterGroup = new GroupImpl(Group.GroupType.eInputOutputGroup,
				null, filterTx);

		String filterValue = null;

		// Validation keeps every row with TRUE. Data inference needs the truncated minConfidence,
		// and metadata inference needs a full 100 percent. With minConfidence 80, a domain at
		// 79.50 is dropped and one at 80.00 is kept.
		if (isValidation) {
			filterValue = "TRUE";
		} else {
			if (dataInferece) {
				filterValue = "SATISFIED_COUNT_PERCENT"
						+ " >= "
						+ minConfidence;
			} else {
				filterValue = "SATISFIED_COUNT_PERCENT"
						+ " >= 100";
			}
		}

		filterTx.getPropertyMap().put("FILTER_CONDITION@@@",
				filterValue);

		// Links the whole input group at once rather than port by port. Later builders look up
		// pivoter port names such as ROW_IDENTIFIER_@@@ on the filter group, so they depend on
		// this link carrying those names across.
		mapping.link(inputGroup, filterGroup);
		mapping.addTransformation(filterTx);
		return filterTx;
	}

	/**
	 * Create target tables using TargetUtil and create and link input port by
	 * port to the given transform.
	 * 
	 * @param aggTx
	 */
	private void createFuncResSmryTable(Transformation aggTx,
			ConnectInfo tgtConnectInfo) {
		// Takes the mapping from the given transformation's parent rather than from the field. The
		// parameter named aggTx receives the filter in handleFunctions.
		MappingImpl mapping = (MappingImpl) aggTx.getParent();

		// The table definition comes from TargetUtil. Only the four key columns are written, with
		// the '@@@' tails dropped in the column names.
		Table funcResSmry = TargetUtil.getInstance().createFunctionResSmryTarget();

		Transformation targetTx = new TransformationImpl(mapping,
				Transformation.Type.eTargetTransformation,
				"t_DP_IDP_FUNCTION_RES_SMRY");

		Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null,
				targetTx);
		// Every target transformation receives its table and the shared target connection through
		// these two properties.
		targetTx.setProperty("TARGET_TABLE", funcResSmry);
		targetTx.setProperty("TARGET_CONNECT_INFO",
				tgtConnectInfo);

		GroupImpl patternOutputGrp = (GroupImpl) aggTx.getGroups().get(0);

		mapping.createAndLink(patternOutputGrp, targetGroup,
				"PROFILE_VERSION_KEY_@@@",
				"PROFILE_VERSION_KEY");
		mapping.createAndLink(patternOutputGrp, targetGroup,
				"PROFILE_RUN_KEY_@@@",
				"PROFILE_RUN_KEY");
		mapping.createAndLink(patternOutputGrp, targetGroup,
				"FUNCTION_KEY_@@@",
				"FUNCTION_KEY");
		mapping.createAndLink(patternOutputGrp, targetGroup,
				"ROW_IDENTIFIER_@@@",
				"ROW_IDENTIFIER");

		mapping.addTransformation(targetTx);

	}

	private void createSemanticInfResSmryTable(Transformation aggTx,
			ConnectInfo tgtConnectInfo) {
		// Writes the full per-domain result row, reading the transformation's first group the same
		// way createFuncResSmryTable does.
		MappingImpl mapping = (MappingImpl) aggTx.getParent();

		Table domInfResSmry = TargetUtil.getInstance()
				.createSemanticDomInfResSmryTarget();

		Transformation targetTx = new TransformationImpl(mapping,
				Transformation.Type.eTargetTransformation,
				"t_DP_IDP_DOM_INF_RES_SMRY");
		Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null,
				targetTx);

		targetTx.setProperty("TARGET_TABLE", domInfResSmry);
		targetTx.setProperty("TARGET_CONNECT_INFO",
				tgtConnectInfo);

		GroupImpl patternOutputGrp = (GroupImpl) aggTx.getGroups().get(0);

		mapping.createAndLink(patternOutputGrp, targetGroup,
				"PROFILE_VERSION_KEY_@@@",
				"PROFILE_VERSION_KEY");
		mapping.createAndLink(patternOutputGrp, targetGroup,
				"PROFILE_RUN_KEY_@@@",
				"PROFILE_RUN_KEY");
		mapping.createAndLink(patternOutputGrp, targetGroup,
				"FUNCTION_KEY_@@@",
				"FUNCTION_KEY");
		mapping.createAndLink(patternOutputGrp, targetGroup,
				"ROW_IDENTIFIER_@@@",
				"ROW_IDENTIFIER");

		mapping.createAndLink(patternOutputGrp, targetGroup,
				"TOTAL_ROWS", "TOTAL_ROWS");

		// The pivoted DOMAIN_TYPE_@@@ and DOMAIN_KEY_@@@ ports land in columns prefixed
		// DATA_DOMAIN_; the counts and percents keep their names.
		mapping.createAndLink(patternOutputGrp, targetGroup, DOMAIN_TYPE,
				"DATA_DOMAIN_TYPE");
		mapping.createAndLink(patternOutputGrp, targetGroup, DOMAIN_KEY,
				"DATA_DOMAIN_KEY");

		mapping.createAndLink(patternOutputGrp, targetGroup,
				"SATISFIED_COUNT",
				"SATISFIED_COUNT");

		mapping.createAndLink(patternOutputGrp, targetGroup,
				"SATISFIED_COUNT_PERCENT",
				"SATISFIED_COUNT_PERCENT");

		mapping.createAndLink(patternOutputGrp, targetGroup,
				"NULL_COUNT", "NULL_COUNT");
		mapping.createAndLink(patternOutputGrp, targetGroup,
				"NULL_COUNT_PERCENT",
				"NULL_COUNT_PERCENT");

		mapping.addTransformation(targetTx);

	}

	/**
	 * Create Expression Transformation that adds the profile and source
	 * details to the filtered domain rows.
	 * 
	 * @param filterGroup
	 * @return the expression transformation
	 */
	private Transformation createClusterExpression(GroupImpl filterGroup) {

		// Built only for auto tasks. SOURCE_GROUP_KEY_@@@ therefore exists on the filter group,
		// because the pivoter added it under the same flag.
		Transformation exprTx = new TransformationImpl(mapping,
				Transformation.Type.eExpression,
				"t_DP_SOURCE_GROUP_EXPRESSION");

		Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup,
				null, exprTx);

		// The key ports pass straight through to the detail table and the source-group aggregate.
		mapping.createAndLink(filterGroup, exprGroup,
				"PROFILE_VERSION_KEY_@@@",
				"PROFILE_VERSION_KEY_@@@");
		mapping.createAndLink(filterGroup, exprGroup,
				"PROFILE_RUN_KEY_@@@", "PROFILE_RUN_KEY_@@@");
		
		mapping.createAndLink(filterGroup, exprGroup,
				"FUNCTION_KEY_@@@", "FUNCTION_KEY_@@@");
		mapping.createAndLink(filterGroup, exprGroup,
				"ROW_IDENTIFIER_@@@",
				"ROW_IDENTIFIER_@@@");

		mapping.createAndLink(filterGroup, exprGroup,
				"SOURCE_GROUP_KEY_@@@",
				"SOURCE_GROUP_KEY_@@@");

		// Each literal is passed through MappingGenUtil.escapeSingleQuote and wrapped in single
		// quotes to form a string constant in the expression.
		exprGroup.addPort(new PortImpl.Builder(exprGroup, PROFILE_REC_ID)
				.setPortExpression(
						"'" + MappingGenUtil.escapeSingleQuote(this.profileRecordId) + "'").setIsOutput(true)
				.setIsInput(false).setType(Platform.stringDT).setPrecision(255)
				.setScale(0).build());

		// Integer flag written to the detail table: 1 under validation, 0 otherwise.
		exprGroup.addPort(new PortImpl.Builder(exprGroup, "IS_VERIFIED")
				.setPortExpression(isValidation ? "1" : "0").setIsOutput(true)
				.setIsInput(false).setType(Platform.integerDT)
				.setPrecision(10).setScale(0).build());

		// The remaining literals are added only outside validation. The source-group aggregate and
		// summary table link them, and handleFunctions builds those two only in that same case.
		if (false == isValidation) {
			exprGroup.addPort(new PortImpl.Builder(exprGroup, PROFILE_TASKID)
					.setPortExpression(
							"'" + MappingGenUtil.escapeSingleQuote(this.profileTaskId) + "'").setIsOutput(true)
					.setIsInput(false).setType(Platform.stringDT).setPrecision(
							255).setScale(0).build());

			exprGroup
					.addPort(new PortImpl.Builder(exprGroup, PROFILE_REC_NAME)
							.setPortExpression(
									"'" + MappingGenUtil.escapeSingleQuote(this.profileRecordName) + "'")
							.setIsOutput(true).setIsInput(false).setType(
									Platform.stringDT).setPrecision(255)
							.setScale(0).build());

			// Source id, name, type and connection name all come from newInstance arguments and
			// are string ports of precision 255.
			exprGroup.addPort(new PortImpl.Builder(exprGroup, SOURCE_ID)
					.setPortExpression(
							"'" + MappingGenUtil.escapeSingleQuote(this.sourceId) + "'").setIsOutput(true)
					.setIsInput(false).setType(Platform.stringDT).setPrecision(
							255).setScale(0).build());

			exprGroup.addPort(new PortImpl.Builder(exprGroup, SOURCE_NAME)
					.setPortExpression(
							"'" + MappingGenUtil.escapeSingleQuote(this.sourceName) + "'").setIsOutput(true)
					.setIsInput(false).setType(Platform.stringDT).setPrecision(
							255).setScale(0).build());
			
			
			exprGroup.addPort(new PortImpl.Builder(exprGroup, SOURCE_TYPE)
			.setPortExpression(
					"'" + MappingGenUtil.escapeSingleQuote(this.sourceType) + "'").setIsOutput(true)
			.setIsInput(false).setType(Platform.stringDT).setPrecision(
					255).setScale(0).build());
			
			exprGroup.addPort(new PortImpl.Builder(exprGroup, CONNECTION_NAME)
			.setPortExpression(
					"'" + MappingGenUtil.escapeSingleQuote(this.connName) + "'").setIsOutput(true)
			.setIsInput(false).setType(Platform.stringDT).setPrecision(
					255).setScale(0).build());
		}

		mapping.addTransformation(exprTx);
		return exprTx;
	}

	private void createClusterDetailTable(Group inputGroup,
			ConnectInfo tgtConnectInfo) {
		// Written in both validation and normal runs, so it uses only ports that the source-group
		// expression always has.
		Table target5 = TargetUtil.getInstance().createClusterDetailsTable(
				"IDP_SOURCE_GROUP_DETAILS_DD");

		Transformation target5Tx = new TransformationImpl(mapping,
				Transformation.Type.eTargetTransformation,
				"t_IDP_SOURCE_GROUP_DETAILS_DD");
		target5Tx.setProperty("TARGET_TABLE", target5);
		target5Tx.setProperty("TARGET_CONNECT_INFO",
				tgtConnectInfo);

		Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null,
				target5Tx);

		// Column mapping: the '@@@' key ports lose their tails, SOURCE_GROUP_KEY_@@@ goes to
		// SOURCE_GROUP_ID and PROFILE_RECORD_ID goes to PR_ID.
		mapping.createAndLink(inputGroup, targetGroup,
				"PROFILE_VERSION_KEY_@@@",
				"PROFILE_VERSION_KEY");
		mapping.createAndLink(inputGroup, targetGroup,
				"PROFILE_RUN_KEY_@@@",
				"PROFILE_RUN_KEY");
		mapping.createAndLink(inputGroup, targetGroup,
				"FUNCTION_KEY_@@@",
				"FUNCTION_KEY");
		mapping.createAndLink(inputGroup, targetGroup,
				"ROW_IDENTIFIER_@@@",
				"ROW_IDENTIFIER");
		mapping.createAndLink(inputGroup, targetGroup,
				"SOURCE_GROUP_KEY_@@@",
				"SOURCE_GROUP_ID");
		mapping.createAndLink(inputGroup, targetGroup, PROFILE_REC_ID,
				"PR_ID");
		mapping.createAndLink(inputGroup, targetGroup,
				"IS_VERIFIED", "IS_VERIFIED");
		mapping.addTransformation(target5Tx);
	}

	private Transformation createClusterAggregateTx(GroupImpl inputGroup) {
		// Built only outside validation, because it links the profile task, record name and source
		// ports that the expression adds only then.
		Transformation aggTx = new TransformationImpl(mapping,
				Transformation.Type.eAggregator,
				"t_DP_SOURCE_GROUP_AGGREGATE");

		Group aggrGroup = new GroupImpl(Group.GroupType.eInputOutputGroup,
				null, aggTx);

		mapping.createAndLink(inputGroup, aggrGroup,
				"PROFILE_RUN_KEY_@@@", "PROFILE_RUN_KEY_@@@");
		mapping.createAndLink(inputGroup, aggrGroup,
				"PROFILE_VERSION_KEY_@@@",
				"PROFILE_VERSION_KEY_@@@");

		// SOURCE_GROUP_KEY_@@@ is the only group-by port and no aggregate expression is added. The
		// other linked ports pass through, and the profile and source ones are literals that hold
		// the same value on every row.
		mapping.createAndLink(inputGroup, aggrGroup,
				"SOURCE_GROUP_KEY_@@@",
				"SOURCE_GROUP_KEY_@@@")
				.setIsGroupBy(true);

		// Metadata
		mapping
				.createAndLink(inputGroup, aggrGroup, PROFILE_TASKID,
						PROFILE_TASKID);
		mapping.createAndLink(inputGroup, aggrGroup, PROFILE_REC_ID,
				PROFILE_REC_ID);

		mapping.createAndLink(inputGroup, aggrGroup, PROFILE_REC_NAME,
				PROFILE_REC_NAME);

		mapping.createAndLink(inputGroup, aggrGroup, SOURCE_ID, SOURCE_ID);
		mapping.createAndLink(inputGroup, aggrGroup, SOURCE_NAME, SOURCE_NAME);
		mapping.createAndLink(inputGroup, aggrGroup, SOURCE_TYPE, SOURCE_TYPE);
		mapping.createAndLink(inputGroup, aggrGroup, CONNECTION_NAME, CONNECTION_NAME);
		mapping.addTransformation(aggTx);
		return aggTx;
	}

	private void createClusterSummaryTable(Group inputGroup,
			ConnectInfo tgtConnectInfo) {
		// Receives the source-group aggregate's group and writes one column per linked port.
		Table target4 = TargetUtil.getInstance().createClusterSmryTable();
		Transformation target4Tx = new TransformationImpl(mapping,
				Transformation.Type.eTargetTransformation,
				"t_IDP_SOURCE_GROUP_SMRY");
		target4Tx.setProperty("TARGET_TABLE", target4);
		target4Tx.setProperty("TARGET_CONNECT_INFO",
				tgtConnectInfo);

		Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null,
				target4Tx);

		mapping.createAndLink(inputGroup, targetGroup,
				"PROFILE_VERSION_KEY_@@@",
				"PROFILE_VERSION_KEY");
		mapping.createAndLink(inputGroup, targetGroup,
				"PROFILE_RUN_KEY_@@@",
				"PROFILE_RUN_KEY");

		// Column names differ from port names: SOURCE_GROUP_KEY_@@@ goes to SOURCE_GROUP_ID,
		// PROFILE_TASK_ID to PT_ID, PROFILE_RECORD_ID to PR_ID and PROFILE_RECORD_NAME to PR_NAME;
		// the source ports keep their names.
		mapping.createAndLink(inputGroup, targetGroup,
				"SOURCE_GROUP_KEY_@@@",
				"SOURCE_GROUP_ID");
		
		mapping.createAndLink(inputGroup, targetGroup, PROFILE_TASKID,
				"PT_ID");
		mapping.createAndLink(inputGroup, targetGroup, PROFILE_REC_ID, "PR_ID");

		mapping.createAndLink(inputGroup, targetGroup, PROFILE_REC_NAME,
				"PR_NAME");

		mapping.createAndLink(inputGroup, targetGroup, SOURCE_ID, SOURCE_ID);
		mapping.createAndLink(inputGroup, targetGroup, SOURCE_NAME, SOURCE_NAME);
		mapping.createAndLink(inputGroup, targetGroup, SOURCE_TYPE, SOURCE_TYPE);
		mapping.createAndLink(inputGroup, targetGroup, CONNECTION_NAME, CONNECTION_NAME);
		
		mapping.addTransformation(target4Tx);
	}

	/**
	 * Create Aggregator transformation for Hive source.
	 * 
	 * @param rules
	 *            rule expression transformations
	 * @param valueFreqOutputGrp
	 *            value freq output group
	 * @return the aggregator transformation
	 */
	private Transformation createHiveAggregateTx(List<Transformation> rules,
			GroupImpl valueFreqOutputGrp) {
		// Unlike the non-Hive aggregator, the run and version keys are group-by ports too, and the
		// weight port is FREQ rather than VALUE_FREQ_@@@.
		Transformation aggTx = new TransformationImpl(mapping,
				Transformation.Type.eAggregator, "t_DP_AGGREGATE");

		Group aggrGroup = new GroupImpl(Group.GroupType.eInputOutputGroup,
				null, aggTx);

		mapping.createAndLink(valueFreqOutputGrp, aggrGroup,
				"PROFILE_RUN_KEY", "PROFILE_RUN_KEY")
				.setIsGroupBy(true);
		mapping.createAndLink(valueFreqOutputGrp, aggrGroup,
				HivePortConstants.PROFILE_VERSION_KEY,
				HivePortConstants.PROFILE_VERSION_KEY).setIsGroupBy(true);

		// FUNCTION_KEY_SI from the value-frequency group is renamed FUNCTION_KEY, the name the
		// union links into every input group.
		mapping.createAndLink(valueFreqOutputGrp, aggrGroup,
				"FUNCTION_KEY_SI", "FUNCTION_KEY")
				.setIsGroupBy(true);

		
		// FREQ is created here as an input-only integer port and then linked with linkColumn. It
		// feeds the sums but is not an output of the aggregator.
		Port freqPort = aggrGroup.addPort(new PortImpl.Builder(aggrGroup,
				"FREQ").setIsOutput(false).setIsInput(true)
				.setType(Platform.integerDT).setPrecision(10).setScale(0)
				.build());
		mapping.linkColumn(valueFreqOutputGrp.getPort("FREQ"), freqPort);

		int index = 1;
		for (Transformation exprTx : rules) {

			GroupImpl exprGroup = (GroupImpl) exprTx.getGroups().get(0);

			// Each domain's key and type are group-by ports here, whereas the non-Hive aggregator
			// groups by rule identifier and function key only.
			mapping.createAndLink(exprGroup, aggrGroup, "DOMAIN_KEY_in"
					+ index, "DOMAIN_KEY_in" + index).setIsGroupBy(true);

			mapping.createAndLink(exprGroup, aggrGroup, "DOMAIN_TYPE_in"
					+ index, "DOMAIN_TYPE_in" + index).setIsGroupBy(true);

			// The IS_DOMAIN port is handled like FREQ: input-only, integer typed, and linked
			// explicitly from the expression's port.
			Port isDomainPort = aggrGroup.addPort(new PortImpl.Builder(
					aggrGroup, "IS_DOMAIN_in" + index).setIsOutput(false)
					.setIsInput(true).setType(Platform.integerDT).setPrecision(
							10).setScale(0).build());
			
			mapping.linkColumn(exprGroup.getPort("IS_DOMAIN_in" + index), isDomainPort);

			// Renamed ROW_IDENTIFIER_in<index>, the name the union maps onto ROW_IDENTIFIER.
			mapping.createAndLink(exprGroup, aggrGroup,
					"RULE_IDENTIFIER_in" + index,
					"ROW_IDENTIFIER_in" + index)
					.setIsGroupBy(true);
			// Add aggregated port
			aggrGroup
					.addPort(new PortImpl.Builder(aggrGroup,
							"SATISFIED_COUNT_in" + index)
							.setIsOutput(true).setIsInput(false).setType(
									Platform.decimalDT).setPrecision(10)
							.setScale(0).setPortExpression(
									(new StringBuilder())
											.append("IIF(ISNULL( SUM( FREQ, IS_DOMAIN_in")
											.append(index).append(" = TRUE )), 0,")
											.append("IIF(SUM( FREQ,").append("IS_DOMAIN")
											.append("_in").append(index).append(" = TRUE ) > 0,")
											.append("IIF( ISNULL(SUM( FREQ, ISNULL(").append("IS_DOMAIN")
											.append("_in").append(index).append("))),")
											.append("SUM( FREQ,").append("IS_DOMAIN")
											.append("_in").append(index).append(" = TRUE ),")
											.append("SUM( FREQ,").append("IS_DOMAIN")
											.append("_in").append(index).append(" = TRUE )  ")
											.append("),").append(0).append(")").append(")")
											.toString()).build());

			// The counts and percents follow the non-Hive formulas with FREQ as the weight.
			// SATISFIED_COUNT, NULL_COUNT and TOTAL_ROWS are decimal with precision 10 here,
			// matching the union's decimal output ports.
			aggrGroup
					.addPort(new PortImpl.Builder(aggrGroup,
							"SATISFIED_COUNT_PERCENT_in" + index)
							.setIsOutput(true).setIsInput(false)
							.setType(Platform.decimalDT).setPrecision(5)
							.setScale(2)
							.setPortExpression(
									(new StringBuilder())
											.append("(IIF(ISNULL( SUM( FREQ,IS_DOMAIN_in")
											.append(index).append(" = TRUE)), 0,")
											.append("IIF(SUM( FREQ,").append("IS_DOMAIN")
											.append("_in").append(index).append(" = TRUE ) > 0,")
											.append("IIF( ISNULL(SUM( FREQ, ISNULL(").append("IS_DOMAIN")
											.append("_in").append(index).append("))),")
											.append("SUM( FREQ,").append("IS_DOMAIN")
											.append("_in").append(index).append(" = TRUE ),")
											.append("SUM( FREQ,").append("IS_DOMAIN")
											.append("_in").append(index).append(" = TRUE )  ")
											.append("),").append(0).append(")")
											.append(") * 100 )").append(
													"/ (SUM(FREQ))").toString())
									.build());
			aggrGroup
					.addPort(new PortImpl.Builder(aggrGroup,
							"NULL_COUNT_in" + index)
							.setIsOutput(true).setIsInput(false).setType(
									Platform.decimalDT).setPrecision(10)
							.setScale(0).setPortExpression(
									(new StringBuilder())
											.append("IIF(ISNULL( SUM( FREQ, ISNULL(IS_DOMAIN_in")
											.append(index).append(") )), 0,")
											.append("IIF(SUM( FREQ, ISNULL(").append("IS_DOMAIN")
											.append("_in").append(index).append(")) > 0,")
											.append("SUM( FREQ, ISNULL(").append("IS_DOMAIN")
											.append("_in").append(index).append(" )),")
											.append(0).append(" ").append(")")
											.append(")").toString()).build());
			aggrGroup
					.addPort(new PortImpl.Builder(aggrGroup,
							"NULL_COUNT_PERCENT_in" + index)
							.setIsOutput(true).setIsInput(false).setType(
									Platform.decimalDT).setPrecision(5)
							.setScale(2)
							.setPortExpression(
									(new StringBuilder())
											.append("(IIF(ISNULL( SUM( FREQ, ISNULL(IS_DOMAIN_in")
											.append(index).append(") )), 0,")
											.append("IIF(SUM( FREQ, ISNULL(").append("IS_DOMAIN")
											.append("_in").append(index).append(")) > 0,")
											.append("SUM( FREQ, ISNULL(").append("IS_DOMAIN")
											.append("_in").append(index).append(" )),")
											.append(0).append(" ").append(")")
											.append(") * 100 )").append(
													"/ (SUM(FREQ))").toString())
									.build());

			// Keeps the suffix in step with the expression order in the rules list.
			index++;
		}

		// Total rows
		aggrGroup.addPort(new PortImpl.Builder(aggrGroup,
				"TOTAL_ROWS").setIsOutput(true).setIsInput(false)
				.setType(Platform.decimalDT).setPrecision(10).setScale(0)
				.setPortExpression("SUM(FREQ)").build());

		mapping.addTransformation(aggTx);
		return aggTx;
	}

	/**
	 * Create Union Pivoter Transformation for Hive source.
	 * 
	 * @param totaldomains
	 *            total count of data domains.
	 * @return the union transformation
	 */
	private Transformation createUnionPivoter(int totaldomains,
			GroupImpl aggOutputGroup) {
		// Takes the pivoter's place on the Hive path. The output ports are declared first, and
		// each input group then maps one domain's suffixed ports onto those shared names.
		Transformation unionTx = new TransformationImpl(mapping,
				Transformation.Type.eUnionTransformation, "t_DP_UNION");

		unionTx.setProperty("MODULE_NAME@@@", "pmuniontrans");
		unionTx.setProperty("FUNCTION_NAME@@@", "pmunionfunc");

		Group unionOutGroup = new GroupImpl(Group.GroupType.eOutputGroup,
				"Output1", unionTx);

		// These output names are the ones the filter condition and the Hive target builders read.
		unionOutGroup.addPort(new PortImpl.Builder(unionOutGroup,
				HivePortConstants.PROFILE_VERSION_KEY).setIsInput(false)
				.setIsOutput(true).setType(Platform.decimalDT).setPrecision(10)
				.setScale(0).build());

		unionOutGroup.addPort(new PortImpl.Builder(unionOutGroup,
				"PROFILE_RUN_KEY").setIsInput(false).setIsOutput(
				true).setType(Platform.decimalDT).setPrecision(10).setScale(0)
				.build());

		unionOutGroup.addPort(new PortImpl.Builder(unionOutGroup,
				"FUNCTION_KEY").setIsInput(false).setIsOutput(
				true).setType(Platform.decimalDT).setPrecision(10).setScale(0)
				.build());

		unionOutGroup.addPort(new PortImpl.Builder(unionOutGroup,
				"ROW_IDENTIFIER").setIsInput(false).setIsOutput(
				true).setType(Platform.decimalDT).setPrecision(10).setScale(0)
				.build());

		unionOutGroup.addPort(new PortImpl.Builder(unionOutGroup,
				"TOTAL_ROWS").setIsInput(false).setIsOutput(true)
				.setType(Platform.decimalDT).setPrecision(10).setScale(0)
				.build());

		unionOutGroup.addPort(new PortImpl.Builder(unionOutGroup,
				"DOMAIN_TYPE").setIsInput(false).setIsOutput(
				true).setType(Platform.stringDT).setPrecision(255).setScale(0)
				.build());

		unionOutGroup.addPort(new PortImpl.Builder(unionOutGroup,
				"DOMAIN_KEY").setIsInput(false).setIsOutput(
				true).setType(Platform.decimalDT).setPrecision(10).setScale(0)
				.build());

		unionOutGroup.addPort(new PortImpl.Builder(unionOutGroup,
				"SATISFIED_COUNT").setIsInput(false).setIsOutput(
				true).setType(Platform.decimalDT).setPrecision(10).setScale(0)
				.build());

		unionOutGroup.addPort(new PortImpl.Builder(unionOutGroup,
				"SATISFIED_COUNT_PERCENT").setIsInput(false)
				.setIsOutput(true).setType(Platform.decimalDT).setPrecision(5)
				.setScale(2).build());

		unionOutGroup.addPort(new PortImpl.Builder(unionOutGroup,
				"NULL_COUNT").setIsInput(false).setIsOutput(true)
				.setType(Platform.decimalDT).setPrecision(10).setScale(0)
				.build());

		unionOutGroup.addPort(new PortImpl.Builder(unionOutGroup,
				"NULL_COUNT_PERCENT").setIsInput(false)
				.setIsOutput(true).setType(Platform.decimalDT).setPrecision(5)
				.setScale(2).build());

		// totaldomains must equal the number of expressions the aggregator iterated; otherwise the
		// _in<index> lookups run past the ports that exist.
		for (int index = 1; index <= totaldomains; index++) {

			// With two domains, Input1 takes ROW_IDENTIFIER_in1 and Input2 takes
			// ROW_IDENTIFIER_in2, and both arrive as ROW_IDENTIFIER. The run, version, function
			// key and TOTAL_ROWS ports are linked into every input group.
			Group unioninGroup = new GroupImpl(Group.GroupType.eInputGroup,
					"Input" + index, unionTx);

			mapping.createAndLink(aggOutputGroup, unioninGroup,
					HivePortConstants.PROFILE_VERSION_KEY,
					HivePortConstants.PROFILE_VERSION_KEY);
			mapping.createAndLink(aggOutputGroup, unioninGroup,
					"PROFILE_RUN_KEY",
					"PROFILE_RUN_KEY");
			mapping.createAndLink(aggOutputGroup, unioninGroup,
					"FUNCTION_KEY", "FUNCTION_KEY");

			mapping.createAndLink(aggOutputGroup, unioninGroup,
					"ROW_IDENTIFIER_in" + index,
					"ROW_IDENTIFIER");
			mapping.createAndLink(aggOutputGroup, unioninGroup,
					"TOTAL_ROWS", "TOTAL_ROWS");

			mapping.createAndLink(aggOutputGroup, unioninGroup, "DOMAIN_TYPE_in"
					+ index, "DOMAIN_TYPE");
			mapping.createAndLink(aggOutputGroup, unioninGroup, "DOMAIN_KEY_in"
					+ index, "DOMAIN_KEY");

			mapping.createAndLink(aggOutputGroup, unioninGroup,
					"SATISFIED_COUNT_in" + index,
					"SATISFIED_COUNT");
			mapping.createAndLink(aggOutputGroup, unioninGroup,
					"SATISFIED_COUNT_PERCENT_in" + index,
					"SATISFIED_COUNT_PERCENT");
			mapping.createAndLink(aggOutputGroup, unioninGroup,
					"NULL_COUNT_in" + index,
					"NULL_COUNT");
			mapping.createAndLink(aggOutputGroup, unioninGroup,
					"NULL_COUNT_PERCENT_in" + index,
					"NULL_COUNT_PERCENT");
		}

		// Added after all its input groups are linked, like every other builder here.
		mapping.addTransformation(unionTx);
		return unionTx;
	}

	/**
	 * Create target table Data domain function summary table for Hive source.
	 * 
	 * @param aggTx
	 *            previous transformation.
	 */
	private void createHiveFuncResSmryTable(Transformation aggTx,
			ConnectInfo tgtConnectInfo) {
		// Same four key columns as createFuncResSmryTable, read from the unsuffixed names the
		// union produces, with HivePortConstants.PROFILE_VERSION_KEY for the version key.
		MappingImpl mapping = (MappingImpl) aggTx.getParent();

		Table funcResSmry = TargetUtil.getInstance().createFunctionResSmryTarget();

		Transformation targetTx = new TransformationImpl(mapping,
				Transformation.Type.eTargetTransformation,
				"t_DP_IDP_FUNCTION_RES_SMRY");

		Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null,
				targetTx);
		targetTx.setProperty("TARGET_TABLE", funcResSmry);
		targetTx.setProperty("TARGET_CONNECT_INFO",
				tgtConnectInfo);

		GroupImpl patternOutputGrp = (GroupImpl) aggTx.getGroups().get(0);

		mapping.createAndLink(patternOutputGrp, targetGroup,
				HivePortConstants.PROFILE_VERSION_KEY,
				"PROFILE_VERSION_KEY");
		mapping.createAndLink(patternOutputGrp, targetGroup,
				"PROFILE_RUN_KEY",
				"PROFILE_RUN_KEY");
		mapping.createAndLink(patternOutputGrp, targetGroup,
				"FUNCTION_KEY", "FUNCTION_KEY");
		mapping.createAndLink(patternOutputGrp, targetGroup,
				"ROW_IDENTIFIER",
				"ROW_IDENTIFIER");

		mapping.addTransformation(targetTx);
	}

	/**
	 * Create target table for storing semantic data domain membership per
	 * function and source for Hive source.
	 * 
	 * @param aggTx
	 *            previous transformation.
	 */
	private void createHiveSemanticInfResSmryTable(Transformation aggTx,
			ConnectInfo tgtConnectInfo) {
		// Hive counterpart of createSemanticInfResSmryTable. It reads DOMAIN_TYPE and DOMAIN_KEY
		// instead of the '@@@' forms and writes them to the same DATA_DOMAIN_ columns.
		MappingImpl mapping = (MappingImpl) aggTx.getParent();

		Table domInfResSmry = TargetUtil.getInstance()
				.createSemanticDomInfResSmryTarget();

		Transformation targetTx = new TransformationImpl(mapping,
				Transformation.Type.eTargetTransformation,
				"t_DP_IDP_DOM_INF_RES_SMRY");
		Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null,
				targetTx);

		targetTx.setProperty("TARGET_TABLE", domInfResSmry);
		targetTx.setProperty("TARGET_CONNECT_INFO",
				tgtConnectInfo);

		GroupImpl patternOutputGrp = (GroupImpl) aggTx.getGroups().get(0);

		mapping.createAndLink(patternOutputGrp, targetGroup,
				HivePortConstants.PROFILE_VERSION_KEY,
				"PROFILE_VERSION_KEY");
		mapping.createAndLink(patternOutputGrp, targetGroup,
				"PROFILE_RUN_KEY",
				"PROFILE_RUN_KEY");
		mapping.createAndLink(patternOutputGrp, targetGroup,
				"FUNCTION_KEY", "FUNCTION_KEY");
		mapping.createAndLink(patternOutputGrp, targetGroup,
				"ROW_IDENTIFIER",
				"ROW_IDENTIFIER");

		mapping.createAndLink(patternOutputGrp, targetGroup,
				"TOTAL_ROWS", "TOTAL_ROWS");

		// The domain type and key arrive unsuffixed from the union and fill DATA_DOMAIN_TYPE and
		// DATA_DOMAIN_KEY.
		mapping.createAndLink(patternOutputGrp, targetGroup,
				"DOMAIN_TYPE",
				"DATA_DOMAIN_TYPE");
		mapping.createAndLink(patternOutputGrp, targetGroup,
				"DOMAIN_KEY", "DATA_DOMAIN_KEY");

		mapping.createAndLink(patternOutputGrp, targetGroup,
				"SATISFIED_COUNT",
				"SATISFIED_COUNT");

		mapping.createAndLink(patternOutputGrp, targetGroup,
				"SATISFIED_COUNT_PERCENT",
				"SATISFIED_COUNT_PERCENT");

		mapping.createAndLink(patternOutputGrp, targetGroup,
				"NULL_COUNT", "NULL_COUNT");
		mapping.createAndLink(patternOutputGrp, targetGroup,
				"NULL_COUNT_PERCENT",
				"NULL_COUNT_PERCENT");

		mapping.addTransformation(targetTx);
	}
}
