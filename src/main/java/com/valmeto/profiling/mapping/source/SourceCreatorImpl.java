/*
 * Builds the source end of a profiling mapping. The createSource overloads gather the output
 * column names they need and decide where the record's enabled source filter goes. A private
 * builder then emits a data-source or mapplet transformation with output ports. The filter lands
 * in the converter's spec builder when virtual columns are present, in the relational read
 * operation as SQL, or in a separate filter transformation. First N sampling then appends a
 * row-number expression and a row-limit filter. The two SQL-override methods instead build a
 * synthetic table and read operation whose ports mirror the query's fields, and every path adds
 * its transformations to the given mapping and returns the last one in the chain.
 */
package com.valmeto.profiling.mapping.source;

import com.valmeto.adapters.sdoadapter.relational.RelationalDSOAdapter;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.datasourceoperation.ReadCapability;
import com.valmeto.metadata.common.datasourceoperation.util.impl.DSOUtilsImpl;
import com.valmeto.metadata.common.dsoconfig.DSORuntimeConfig;
import com.valmeto.metadata.common.sourcespec.SourceSpec;
import com.valmeto.metadata.common.sourcespec.dataobject.CDOSourceSpec;
import com.valmeto.metadata.common.sourcespec.datasourceoperation.DSOSourceSpec;
import com.valmeto.metadata.common.sourcespec.mapplet.MappletSourceSpec;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.directmaps.util.DirectMapUtils;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.profile.FilterCriteria;
import com.valmeto.metadata.profile.FilterMode;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.metadata.relational.datarecord.DatarecordIFactory;
import com.valmeto.metadata.relational.datarecord.RelationalRecord;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.relational.datasourceoperation.DatasourceoperationIFactory;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.metadata.relational.dsoconfig.impl.RelationalDSORuntimeConfigImpl;
import com.valmeto.metadata.relational.sourcespec.TableSourceSpec;
import com.valmeto.metadata.seed.odbc.ODBC;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.metadata.seed.relational.CanonicalRelational;
import com.valmeto.platform.utils.sourcespecconverter.Converter;
import com.valmeto.platform.utils.sourcespecconverter.Converter.ConvertSpecBuilder;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecConverterException;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature.SourceOutputField;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecUtils;
import com.valmeto.platform.utils.sourcespecconverter.impl.SourceSpecUtilsImpl;
import com.valmeto.platform.utils.sourcespecconverterimpl.ConverterImpl;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.VirtualRecordSummary.FieldSummary;
import com.valmeto.profiling.mapping.grouping.AbstractFunctionGroup;
import com.valmeto.profiling.mapping.grouping.ColumnFunctionGroup;
import com.valmeto.profiling.mapping.grouping.DataDomainFunctionGroup;
import com.valmeto.profiling.mapping.grouping.FunctionGroup;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Mapping;
import com.valmeto.profiling.mapping.metadata.Transformation;
import com.valmeto.profiling.mapping.metadata.impl.GroupImpl;
import com.valmeto.profiling.mapping.metadata.impl.PortImpl;
import com.valmeto.profiling.mapping.metadata.impl.TransformationImpl;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;
import com.valmeto.profiling.services.model.persist.result.model.SamplingType;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Package-private implementation of SourceCreator: the public overloads are entry points, and the
 * private builders further down do the construction.
 */
class SourceCreatorImpl implements SourceCreator {

	/**
	 * Shared by every ConverterImpl created here and passed to the dependent-column lookup and
	 * signature extraction in the core builder.
	 */
	private final SourceSpecUtils specUtils;
	
	public SourceCreatorImpl() {
		this.specUtils = new SourceSpecUtilsImpl();
	}

	/**
	 * Profiles every field of the record with no sampling policy, so no First N row limit is ever
	 * added on this path.
	 */
	@Override
	public Transformation createSource(ProfileableRecord profileableRecord,
			Map<ProfileableField, StructuralFeature> fieldToElementMap,
			Mapping mapping,boolean isSrcFilterApplicable) {

		return createSource(profileableRecord, fieldToElementMap, profileableRecord.getProfileableFields(), mapping,isSrcFilterApplicable);
	}
	
	/**
	 * Profiles every field of the record but keeps the sampling policy, so a First N policy can
	 * cap rows after filtering.
	 */
	@Override
	public Transformation createSource(ProfileableRecord profileableRecord,
			Map<ProfileableField, StructuralFeature> fieldMap,
			Mapping mapping, SamplingPolicy samplePolicy, boolean isSrcFilterApplicable) {
		return createSource(profileableRecord, fieldMap, profileableRecord.getProfileableFields(), mapping, samplePolicy,isSrcFilterApplicable);
	}
	
	/**
	 * Passes a null sampling policy; setExtraFilter returns null for it, so the resulting chain
	 * gets no row-limit stage.
	 */
	@Override
	public Transformation createSource(ProfileableRecord profileableRecord,
			Map<ProfileableField, StructuralFeature> fieldToElementMap,
			List<ProfileableField> selectedFields, Mapping mapping,boolean isSrcFilterApplicable) {
		return createSource(profileableRecord, fieldToElementMap, selectedFields, mapping, null,isSrcFilterApplicable);
	}
	
	/**
	 * Decides where the source filter goes. With a virtual column, the filter goes to the spec
	 * builder: as SQL when the DSO accepts it, otherwise as a condition whose referenced ports are
	 * added to the outputs. Without one, a table spec may carry it as DSO SQL (SQL mode, or a
	 * result from ruleDSOOptimization); otherwise it becomes a filter transformation.
	 * isRuleFilterTx is set only on the virtual path, while applyFiltering runs only without
	 * virtual columns, so at most one First N stage is added.
	 */
	private Transformation createSource(ProfileableRecord profileableRecord,
					Map<ProfileableField, StructuralFeature> fieldToElementMap, List<ProfileableField> selectedFields, Mapping mapping, SamplingPolicy samplePolicy,boolean isSrcFilterApplicable) {

			Converter sourceSpecConverter = new ConverterImpl(specUtils);

			boolean isRuleFilterTx = false;
			
			ConvertSpecBuilder specBuilder = sourceSpecConverter.convertSpec(profileableRecord.getSourceSpec());
			Set<String> selectedOutputFields = new LinkedHashSet<String>();
			boolean isVirualColumnPresent = false;
			
			for(ProfileableField field : selectedFields) {
				if ( field.isVirtual() ) {
					isVirualColumnPresent = true;
				}
				// Every selected field needs an entry in fieldToElementMap or this dereferences
				// null; the LinkedHashSet keeps first-seen order and drops repeated names.
				selectedOutputFields.add(fieldToElementMap.get(field).getName());
			}
			
			FilterCriteria filterCriteria = null;
			
			if ( isSrcFilterApplicable ) {
				// Stays null when source filters are not applicable, which skips every filter
				// branch below.
				filterCriteria = MappingGenUtil.getEnabledSourceFilter( profileableRecord );
			}
			
			
			
			DataSourceOperation dso = ProfileCommonUtility.getDSO( profileableRecord );
			
			if ( isVirualColumnPresent ) {
				// Only an SQL-mode filter is offered to isFilterSqlApplicable; for any other mode
				// null is passed, the check fails, and the condition branch is tried instead.
				if ( filterCriteria != null && isFilterSqlApplicable(dso, (filterCriteria.getFilterMode() == FilterMode.SQL ? filterCriteria.getCondition() : null) ) ){
					specBuilder.filterSql( filterCriteria.getCondition() );
				}else if ( filterCriteria != null && filterCriteria.getCondition() != null && filterCriteria.getCondition().length() > 0 ) {
					// Extract the ports from filter and add it as output ports
					Set<String> diffPorts = MappingGenUtil.addFilterPorts(filterCriteria.getCondition(),selectedOutputFields,profileableRecord);
					// The returned port names join the required outputs so the converted mapplet
					// exposes them; a name that is already selected is ignored by the set.
					selectedOutputFields.addAll(diffPorts);
					// Records that a First N stage must follow the mapplet, because applyFiltering
					// is skipped whenever virtual columns are present.
					isRuleFilterTx = true;
					
					specBuilder.filterCondition( filterCriteria.getCondition() );
					
					
				}
			}
			
			// Empty strings stand for "no filter" here: isFilterSqlApplicable and applyFiltering
			// both treat a zero-length value as absent.
			String filterCondition = "";
			String filterSql = "";
			
			if ( filterCriteria != null && filterCriteria.getCondition() != null && filterCriteria.getCondition().length() > 0 ) {
				// Non-table specs never take DSO SQL on this path, so their filter always becomes
				// a filter-transformation condition.
				if ( isVirualColumnPresent || !(profileableRecord.getSourceSpec() instanceof TableSourceSpec ) ) {
					filterCondition = filterCriteria.getCondition();
				}else {
					if ( isFilterSqlApplicable(dso, (filterCriteria.getFilterMode() == FilterMode.SQL ? filterCriteria.getCondition() : null) ) ) {
						filterSql = filterCriteria.getCondition();
					}else {
						// For a condition that is not usable as DSO SQL, ruleDSOOptimization is
						// asked for a DSO-level form. A null result means there is none: filterSql
						// becomes null and filterCondition takes the raw condition, so
						// applyFiltering creates a filter transformation.
						filterSql = MappingGenUtil.ruleDSOOptimization(dso, filterCriteria.getCondition());
						
						if ( null == filterSql ) {
							filterCondition = filterCriteria.getCondition();
						}
					}
				}
			}
						
			Transformation sourceTx = createSource(profileableRecord, selectedOutputFields, mapping,  fieldToElementMap,  isVirualColumnPresent, specBuilder);
							
			// Runs only when a filter criterion exists; with no criterion, neither a filter nor a
			// First N stage is added on this path.
			if ( filterCriteria != null && !isVirualColumnPresent ) {
				sourceTx = applyFiltering( sourceTx, profileableRecord, filterSql, filterCondition,samplePolicy);
			}
			// setExtraFilter returns null unless the policy is First N; otherwise its row-limit
			// filter becomes the new end of the chain.
			if ( isRuleFilterTx ) {
				Transformation retTx = setExtraFilter(sourceTx, samplePolicy);
				if ( retTx != null ) {
					sourceTx = retTx;
				}
			}
			return sourceTx;
	}

	/**
	 * Same filter logic as the private overload above, but ports come from field summaries by
	 * mangled name and no fieldToElementMap is needed. The sampling policy is always null here, so
	 * neither applyFiltering nor setExtraFilter adds a First N stage.
	 */
	@Override
	public Transformation createSource(
			ProfileableRecord profileableRecord,
			List<FieldSummary> selectedFieldSummaries, 
			Mapping mapping,
			boolean isSrcFilterApplicable) {
		SamplingPolicy samplePolicy = null;
		boolean isRuleFilterTx = false;
		
			Converter sourceSpecConverter = new ConverterImpl(specUtils);
			
			ConvertSpecBuilder specBuilder = sourceSpecConverter.convertSpec(profileableRecord.getSourceSpec());
			Set<String> selectedOutputFields = new LinkedHashSet<String>();
			boolean isVirualColumnPresent = false;
			
			for(FieldSummary field : selectedFieldSummaries) {
				if ( field.isVirtual() ) {
					isVirualColumnPresent = true;
				}
				// Mangled names serve both as the required outputs and, in the core builder, as
				// the port names.
				selectedOutputFields.add(field.getMangledName());
			}
			
			FilterCriteria filterCriteria = null;
			
			if ( isSrcFilterApplicable ) {
				filterCriteria = MappingGenUtil.getEnabledSourceFilter( profileableRecord );
			}
			
			
			DataSourceOperation dso = ProfileCommonUtility.getDSO( profileableRecord );
			
			if ( isVirualColumnPresent ) {
				if ( filterCriteria != null && isFilterSqlApplicable(dso, (filterCriteria.getFilterMode() == FilterMode.SQL ? filterCriteria.getCondition() : null) ) ){
					specBuilder.filterSql( filterCriteria.getCondition() );
				}else if ( filterCriteria != null && filterCriteria.getCondition() != null && filterCriteria.getCondition().length() > 0 ) {
					// Extract the ports from filter and add it as output ports
					Set<String> diffPorts = MappingGenUtil.addFilterPorts(filterCriteria.getCondition(),selectedOutputFields,profileableRecord);
					selectedOutputFields.addAll(diffPorts);
					
					specBuilder.filterCondition( filterCriteria.getCondition() );
					isRuleFilterTx = true;
					
				}
			}
			
			String filterCondition = "";
			String filterSql = "";
			
			if ( filterCriteria != null && filterCriteria.getCondition() != null && filterCriteria.getCondition().length() > 0 ) {
				if ( isVirualColumnPresent || !(profileableRecord.getSourceSpec() instanceof TableSourceSpec ) ) {
					filterCondition = filterCriteria.getCondition();
				}else {
					if ( isFilterSqlApplicable(dso, (filterCriteria.getFilterMode() == FilterMode.SQL ? filterCriteria.getCondition() : null) ) ) {
						filterSql = filterCriteria.getCondition();
					}else {
						filterSql = MappingGenUtil.ruleDSOOptimization(dso, filterCriteria.getCondition() );
						
						if ( null == filterSql ) {
							filterCondition = filterCriteria.getCondition();
						}
					}
				}
			}
			
						
			// Passing null for fieldToElementMap makes the core builder take its port definitions
			// from selectedFieldSummaries.
			Transformation sourceTx = createSource(profileableRecord, selectedOutputFields, mapping,  null,  isVirualColumnPresent, specBuilder, selectedFieldSummaries);
							
			if ( filterCriteria != null && !isVirualColumnPresent ) {
				sourceTx = applyFiltering( sourceTx, profileableRecord, filterSql, filterCondition,samplePolicy);
			}
			if ( isRuleFilterTx ) {
				Transformation retTx = setExtraFilter(sourceTx, samplePolicy);
				if ( retTx != null ) {
					sourceTx = retTx;
				}
			}
			return sourceTx;
		
	}
	
	/**
	 * Only a ColumnFunctionGroup gets a narrowed source, whose output set is its columns,
	 * dependent columns and filter columns. Any other group falls back to a full-record source
	 * through the four-argument overload. The function group's filter condition is the SQL
	 * candidate, while the record's enabled filter supplies the non-SQL condition.
	 */
	@Override
	public Transformation createSource(FunctionGroup functionGroup, ProfileableRecord profileableRecord, Map<ProfileableField, StructuralFeature> fieldToElementMap, Mapping mapping,boolean useSourceFilters){
		Transformation srcTx = null;
		boolean isRuleFilterTx = false;
		
		if ( functionGroup instanceof ColumnFunctionGroup ) {
			Converter sourceSpecConverter = new ConverterImpl(specUtils);
			
			ConvertSpecBuilder specBuilder = sourceSpecConverter.convertSpec(profileableRecord.getSourceSpec());
			
			Set<String> selectedOutputFields = new LinkedHashSet<String>();
			boolean isVirualColumnPresent = false;
			for(ProfileableField field : ((ColumnFunctionGroup)functionGroup).getColumns()) {
				if ( field.isVirtual() ) {
					isVirualColumnPresent = true;
				}
				// Each column and dependent column must be in fieldToElementMap; names repeated
				// across the three lists collapse to one entry in the set.
				selectedOutputFields.add(fieldToElementMap.get(field).getName());
			}
			for ( ProfileableField field : ((ColumnFunctionGroup)functionGroup).getDependentColumns() ) {
				if ( field.isVirtual() ) {
					isVirualColumnPresent = true;
				}
				selectedOutputFields.add( fieldToElementMap.get(field).getName() );
			}
			for ( String filterColumn : ((ColumnFunctionGroup)functionGroup).getFilterColumns() ) {
				// Filter columns are added by name as given, with no lookup in fieldToElementMap.
				selectedOutputFields.add(filterColumn);
			}
			
			
			DataSourceOperation dso = ProfileCommonUtility.getDSO( profileableRecord );
			
			FilterCriteria enabledFilter = null;
			
			if ( useSourceFilters ) {
				enabledFilter = MappingGenUtil.getEnabledSourceFilter( profileableRecord );
			}
			// Without a DSO, the enabled filter is handed to the spec builder whatever its mode.
			if ( null == dso && null != enabledFilter ) {
				specBuilder.filterCondition(enabledFilter.getCondition());
			}
			
			// Null when there is no enabled filter or when it is in SQL mode, so an SQL-mode
			// record filter is never applied as a condition here.
			String filterCondition = enabledFilter != null && (enabledFilter.getFilterMode() != FilterMode.SQL) ? enabledFilter.getCondition() : null;
			
			if ( isVirualColumnPresent ) {
				// Unlike the other overloads, the SQL tried here is the function group's filter
				// condition, not the record's filter.
				if ( isFilterSqlApplicable(dso, functionGroup.getFilterCondition()) ){
					specBuilder.filterSql( functionGroup.getFilterCondition() );
				}else if ( filterCondition != null  && filterCondition.length() > 0 ) {
					specBuilder.filterCondition(filterCondition);
				}
			}
			
			srcTx = createSource(profileableRecord, selectedOutputFields, mapping,  fieldToElementMap,  isVirualColumnPresent, specBuilder);
			
			if ( !isVirualColumnPresent && !(functionGroup instanceof DataDomainFunctionGroup) ) {
				// sampling and filters are applicable for
				// 1. Regular Column Profiles ( no virtual columns )
				// 2. Non-Datadomain Columns
				srcTx = applySamplingAndFiltering( srcTx , profileableRecord, functionGroup.getProfileTask().getSamplingPolicy(), 
						functionGroup.getFilterCondition(), filterCondition, ((ColumnFunctionGroup)functionGroup).getFilterColumns() );
			}
		}else {
			// Non-column groups profile every field of the record; useSourceFilters still decides
			// whether the record's filter applies.
			srcTx = createSource(profileableRecord, fieldToElementMap, mapping, useSourceFilters);
		}
		
		if ( isRuleFilterTx ) {
			Transformation retTx = setExtraFilter(srcTx, functionGroup.getProfileTask().getSamplingPolicy());
			if ( retTx != null ) {
				srcTx = retTx;
			}
		}
		
		// Flags the owning mapping for CDO sources; this runs after either branch, so it covers
		// both.
		if ( profileableRecord.getSourceSpec() instanceof CDOSourceSpec ) {
			srcTx.getParent().setCDOMapping(true);
		}
		
		return srcTx;
	}
	
	@Override
	public Transformation createSourceWithSqlOverride(FunctionGroup functionGroup, ProfileableRecord profileableRecord, String sqlQuery, List<SQLQueryField> sqlQueryFields, Mapping mapping ) {
		ReadRelationalDataSourceOperation readDSO = (ReadRelationalDataSourceOperation)ProfileCommonUtility.getDSO(profileableRecord);
		ReadCapability inputReadCapability = DSOUtilsImpl.getInstance().getReadSignature(readDSO);
		
		RelationalRecord relRecord = null;
		
		if ( (relRecord = (RelationalRecord)readDSO.getTableDefinitions().get(0)) == null ) {
			relRecord = (RelationalRecord)readDSO.getTableDefinitions().get(0);
		}
		
		Table table = DatarecordIFactory.I_INSTANCE.createTable();
		table.setName( "t_DP_SRC_PDO" );
		table.setPhysicalName( "t_DP_SRC_PDO"  );
		
		table.setConnectionName(relRecord.getConnectionName());
		
		Transformation srcTx = new TransformationImpl(mapping, Transformation.Type.eDataSource, "t_DP_SRC"  );
		Group srcGroup = new GroupImpl(Group.GroupType.eOutputGroup, null,  srcTx);
		for ( SQLQueryField queryField : sqlQueryFields ) {
			srcGroup.addPort( new PortImpl.Builder(srcGroup,queryField.getFieldName()).setIsOutput(true)
					.setType( queryField.getType() )
					.setPrecision( queryField.getPrecision() )
					.setScale( queryField.getScale() ).build());
			
			// Each port also becomes a table column: getODBCType maps its platform type to the
			// closest ODBC type, and precision and scale are copied.
			MappingGenUtil.addColumnToTable(table, queryField.getFieldName(), getODBCType( queryField.getType() ), queryField.getPrecision(), queryField.getScale());
		}
		
		RelationalDSOAdapter dsoAdapter = new RelationalDSOAdapter();
		ReadRelationalDataSourceOperation srcReadRelDso = DatasourceoperationIFactory.I_INSTANCE.createReadRelationalDataSourceOperation();
		
		dsoAdapter.createReadRelationalDataSourceOperation(srcReadRelDso, table, ODBC.typesystem);
		
		ReadCapability newReadCapability = DSOUtilsImpl.getInstance().getReadSignature(srcReadRelDso);
		
		// Copying the input read capability's default config gives the new read operation the same
		// default settings as the profiled source.
		newReadCapability.setDefaultConfig( inputReadCapability.getDefaultConfig() );
		newReadCapability.setDefaultAdapter(CanonicalRelational.relationalReaderDataAdapter);
		
		// Add the SQL override as the property
		srcTx.setProperty("DATA_SOURCE_OPERATION", srcReadRelDso);
		srcTx.setProperty("SQL_OVERRIDE@@@", sqlQuery);
		
		mapping.addTransformation(srcTx);
		
		return srcTx;
	}
	
	@Override
	public Transformation createSourceWithSqlOverride(AbstractFunctionGroup functionGroup, String sqlQuery, List<SQLQueryField> sqlQueryFields, ConnectInfo connectInfo, Mapping mapping ) {
		
		Table table = DatarecordIFactory.I_INSTANCE.createTable();
		table.setName( "t_DP_SRC_PDO" );
		table.setPhysicalName( "t_DP_SRC_PDO"  );
		
		Transformation srcTx = new TransformationImpl(mapping, Transformation.Type.eDataSource, "t_DP_SRC"  );
		Group srcGroup = new GroupImpl(Group.GroupType.eOutputGroup, null,  srcTx);
		for ( SQLQueryField queryField : sqlQueryFields ) {
			srcGroup.addPort( new PortImpl.Builder(srcGroup,queryField.getFieldName()).setIsOutput(true)
					.setType( queryField.getType() )
					.setPrecision( queryField.getPrecision() )
					.setScale( queryField.getScale() ).build());
			
			MappingGenUtil.addColumnToTable(table, queryField.getFieldName(), getODBCType( queryField.getType() ), queryField.getPrecision(), queryField.getScale());
		}
		
		RelationalDSOAdapter dsoAdapter = new RelationalDSOAdapter();
		ReadRelationalDataSourceOperation srcReadRelDso = DatasourceoperationIFactory.I_INSTANCE.createReadRelationalDataSourceOperation();
		
		dsoAdapter.createReadRelationalDataSourceOperation(srcReadRelDso, table, ODBC.typesystem);
		
		ReadCapability newReadCapability = DSOUtilsImpl.getInstance().getReadSignature(srcReadRelDso);
		
		newReadCapability.setDefaultAdapter(CanonicalRelational.relationalReaderDataAdapter);
		
		// A non-empty connection name selects the name-based runtime config; a null or empty name
		// falls back to the full ConnectInfo object.
		if ( connectInfo.getName() != null && connectInfo.getName().length() != 0 ) {
			dsoAdapter.createRuntimeConfig(connectInfo.getName(), srcReadRelDso);
		}else {
			dsoAdapter.createRuntimeConfig(connectInfo, srcReadRelDso);
		}

		// Relational runtime configs that still lack connect info after createRuntimeConfig are
		// given connectInfo; configs of other types are left untouched.
		for(DSORuntimeConfig config:srcReadRelDso.getDefaultConfigs()){
			if(config instanceof RelationalDSORuntimeConfigImpl){
				RelationalDSORuntimeConfigImpl c = (RelationalDSORuntimeConfigImpl)config;
				if ( c.getConnectInfo() == null ) {
                    c.setConnectInfo( connectInfo );
				}
			}
		}
		// Add the SQL override as the property
		srcTx.setProperty("DATA_SOURCE_OPERATION", srcReadRelDso);
		srcTx.setProperty("SQL_OVERRIDE@@@", sqlQuery);
		
		mapping.addTransformation(srcTx);
		
		return srcTx;
	}
	
	
	/**
	 * Overload for callers that hold a fieldToElementMap; passing null summaries makes the core
	 * builder use the map for port definitions.
	 */
	private Transformation createSource(ProfileableRecord profileableRecord, Set<String> selectedFields, 
			Mapping mapping, Map<ProfileableField, StructuralFeature> fieldToElementMap, boolean isVirualColumnPresent, ConvertSpecBuilder specBuilder) {
		return createSource(profileableRecord, selectedFields, mapping, fieldToElementMap, isVirualColumnPresent, specBuilder, null);
	}
	
	/**
	 * Builds the source transformation according to the kind of source spec and adds ports for the
	 * selected fields. Virtual columns or a CDO spec produce a mapplet converted from the spec; a
	 * mapplet spec reuses its own mapplet. Table and DSO specs produce a data-source
	 * transformation whose DSO is narrowed to the selected fields. A relational query-table DSO
	 * instead gets every signature field as a port, and the builder returns a linked expression
	 * that carries the DSO.
	 */
	private Transformation createSource(ProfileableRecord profileableRecord, Set<String> selectedFields, 
			Mapping mapping, Map<ProfileableField, StructuralFeature> fieldToElementMap, boolean isVirualColumnPresent,
			ConvertSpecBuilder specBuilder,List<FieldSummary> selectedFieldSummaries) {
		
		assert( null != fieldToElementMap || null != selectedFieldSummaries);
		// Every supported spec branch below replaces srcTx and srcGroup, and an unsupported spec
		// throws, so these initial objects are never returned.
		Transformation srcTx = new TransformationImpl(mapping, Transformation.Type.eDataSource, "t_DP_SRC"  );
		boolean isRelationalQueryTable = false;
		Group srcGroup = new GroupImpl(Group.GroupType.eOutputGroup, null,  srcTx);
		SourceSpec srcSpec = profileableRecord.getSourceSpec();
		
		if ( isVirualColumnPresent || srcSpec instanceof CDOSourceSpec ) {
			// create mapplet
			srcTx = new TransformationImpl(mapping, Transformation.Type.eMapplet, "t_DP_MAPPLET_SRC_"  );
			
			MappingGenUtil.addDependentColumns(specUtils,profileableRecord.getSourceSpec(),selectedFields);
			
			com.valmeto.metadata.common.mapping.Mapping sourceMapplet = null;
			try {
				// Checked conversion failures are rethrown unchecked, so a spec that cannot be
				// converted aborts mapping generation.
				sourceMapplet = specBuilder.mappletName("Mapplet").requiredOutputs( selectedFields).convert();
			} catch (com.valmeto.core.exception.IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (SourceSpecConverterException e) {
				throw new RuntimeException(e);
			}			
			srcTx.setProperty("MAPPLET", sourceMapplet);
			
			srcGroup = new GroupImpl(Group.GroupType.eOutputGroup,
					MappingGenUtil.getMappletOutTxGroupName(sourceMapplet), srcTx);
		}else if ( srcSpec instanceof MappletSourceSpec ) {
			srcTx = new TransformationImpl(mapping, Transformation.Type.eMapplet, "t_DP_MAPPLET_SRC_" + ((MappletSourceSpec)(srcSpec)).getSourceMapplet().getName()  );
			com.valmeto.metadata.common.mapping.Mapping sourceMapplet = ((MappletSourceSpec)(srcSpec)).getSourceMapplet();
			srcTx.setProperty("MAPPLET", sourceMapplet);
			
			List<String> inputGroupNames = MappingGenUtil.getMappletOutTxGroups(sourceMapplet);
			
			// Creates one output group per mapplet output group; srcGroup ends as the last one,
			// and ports are routed to their groups later through portMap.
			for ( String grpName : inputGroupNames ) {
				srcGroup = new GroupImpl(Group.GroupType.eOutputGroup, grpName, srcTx);
			}
			
		}else if ( srcSpec instanceof TableSourceSpec ) {
			// create Source Tx
			srcTx = new TransformationImpl(mapping, Transformation.Type.eDataSource, "t_DP_SRC_" + ((TableSourceSpec)(srcSpec)).getSourceTable().getName()  );
						
			// Enhance default DSO with the selected columns and set it as property on TX
			DataSourceOperation dso = MappingGenUtil.createDSO(
					ProfileCommonUtility.createDSOForTableSourceSpec((TableSourceSpec)srcSpec),selectedFields);
			
			srcTx.setProperty("DATA_SOURCE_OPERATION", dso);
			
			srcGroup = new GroupImpl(Group.GroupType.eOutputGroup, null,  srcTx);
		}else if ( srcSpec instanceof DSOSourceSpec ){
			srcTx = new TransformationImpl(mapping, Transformation.Type.eDataSource, "t_DP_SRC_" + ((DSOSourceSpec)(srcSpec)).getSourceDso().getName()  );
			
			// Enhance default DSO with the selected columns and set it as property on TX
			DataSourceOperation dso = MappingGenUtil.createDSO(
					ProfileCommonUtility.getDSO(profileableRecord),selectedFields);
			
			srcTx.setProperty("DATA_SOURCE_OPERATION", dso );
			
			srcGroup = new GroupImpl(Group.GroupType.eOutputGroup, null,  srcTx);
			
			// Only this branch can set isRelationalQueryTable, which switches port creation to the
			// expression path below.
			isRelationalQueryTable = ProfileCommonUtility.isRelationalQueryTable(dso);
		}else {
			throw new AssertionError("Source spec not supported");
		} 
		// Ports go to the transformation's first group unless a mapplet port map sends a field
		// elsewhere.
		Group requiredSrcGroup = srcTx.getGroups().get(0);
		
		Map<String,Integer> portMap = null;
		if ( srcSpec instanceof MappletSourceSpec ) {
			com.valmeto.metadata.common.mapping.Mapping sourceMapplet = ((MappletSourceSpec)(srcSpec)).getSourceMapplet();
			// Maps each mapplet output port name to the index of its group within srcTx's groups.
			portMap = MappingGenUtil.getMappletOutTxPortMap(sourceMapplet);
		}
		
		if ( !isRelationalQueryTable ) {
			if( null != fieldToElementMap ) {
				// Iterates the record's fields, not selectedFields, so ports follow record order,
				// and names in selectedFields that match no record field get no port.
				for(ProfileableField field : profileableRecord.getProfileableFields()) {
					StructuralFeature element = fieldToElementMap.get(field);
					if ( selectedFields.contains(element.getName()) ) {
						if ( srcSpec instanceof MappletSourceSpec && portMap != null && portMap.get(element.getName()) != null ) {
							// requiredSrcGroup is not reset per field, so a field without a
							// portMap entry stays in the group chosen for the previous field.
							requiredSrcGroup = srcTx.getGroups().get( portMap.get(element.getName()) );
						}
						requiredSrcGroup.addPort( new PortImpl.Builder(requiredSrcGroup,element.getName()).setIsInput(false).setIsOutput(true)
								.setType( (DataType) element.getType() )
								.setPrecision(element.getPrecision())
								.setScale(element.getScale()).build());
					}
				}
			}else {
				// Summary path: one port per summary in list order, with type, precision and scale
				// taken from the summary itself.
				for ( FieldSummary field : selectedFieldSummaries ) {
					if ( srcSpec instanceof MappletSourceSpec && portMap != null && portMap.get(field.getMangledName()) != null  ) {
						requiredSrcGroup = srcTx.getGroups().get( portMap.get(field.getMangledName()) );
					}
					requiredSrcGroup.addPort(new PortImpl.Builder(requiredSrcGroup,field.getMangledName()).setIsInput(false).setIsOutput(true)
							.setType(field.getType()).setPrecision(field.getPrecision()).setScale(field.getScale()).build());
				}
			}
		}else {
			// Every signature field becomes a port, not just the selected ones; the selection is
			// applied only to the DSO attached to the expression.
			Set<SourceOutputField> fields = specUtils.extractSignature( profileableRecord.getSourceSpec() ).getSourceOutputFields();
			for(SourceOutputField field : fields) {
				srcGroup.addPort( new PortImpl.Builder(srcGroup,field.getName()).setIsInput(false).setIsOutput(true)
						.setType(field.getType()).setPrecision((int)field.getPrecision()).setScale(field.getScale()).build());
			}
			
			Transformation exprTx = new TransformationImpl(mapping, Transformation.Type.eExpression, "t_DP_EXPRESSION"  );
			Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup,  null, exprTx);
			
			mapping.link(srcGroup, exprGroup);
			
			// The data-source transformation is added here because the common add at the end
			// registers the expression that replaces srcTx.
			mapping.addTransformation(srcTx);
			
			DataSourceOperation dso = MappingGenUtil.createDSO(
					ProfileCommonUtility.getDSO(profileableRecord),selectedFields);
			exprTx.setProperty("DATA_SOURCE_OPERATION", dso );
			
			srcTx = exprTx;
		}
		
		mapping.addTransformation(srcTx);
		return srcTx;
	}

	private boolean isFilterSqlApplicable(DataSourceOperation dso,	String filterSql) {
		// True only for a non-empty SQL string on a relational read DSO that is neither a
		// relational query table nor a multi-instance DSO. A null DSO fails the instanceof test;
		// for example, an empty string on a plain relational read DSO gives false.
		return ( filterSql != null && filterSql.length() > 0 && ( dso instanceof ReadRelationalDataSourceOperation ) &&
						!( ProfileCommonUtility.isRelationalQueryTable( dso )|| ProfileCommonUtility.isMultiInstanceDSO( dso )) );
	}
	
	/**
	 * Called only for column function groups without virtual columns, and samplingPolicy must be
	 * non-null once a DSO is found. Random Sampling, and Manual Sampling when the record has no
	 * enabled source filter, first build a sampling SQL override on the DSO; every case then goes
	 * through applyFiltering. Without a DSO property, as with a mapplet source, the transformation
	 * is returned unchanged and no filtering is applied either.
	 */
	private Transformation applySamplingAndFiltering( Transformation srcTx, ProfileableRecord profileableRecord, 
			SamplingPolicy samplingPolicy, String filterSql, String filterCondition, Set<String> filterColumns  ) {
		DataSourceOperation dso = (DataSourceOperation) srcTx.getPropertyMap().get( "DATA_SOURCE_OPERATION" );
		if ( dso != null ) {
			// Build the SQL override for random sampling and unfiltered manual sampling
			if( samplingPolicy.getSamplingType().equals( "Random Sampling" ) || 
					( samplingPolicy.getSamplingType().equals( "Manual Sampling" ) && null == MappingGenUtil.getEnabledSourceFilter(profileableRecord)) )  { 
				MappingGenUtil.buildSqlOverrideForSampling( profileableRecord, samplingPolicy, dso, filterSql, filterColumns );
				return applyFiltering(srcTx, profileableRecord, filterSql, filterCondition,samplingPolicy);
			}else {
				return applyFiltering(srcTx, profileableRecord, filterSql, filterCondition,samplingPolicy);
			}
		}else {
			return srcTx;
		}
	}
	
	/**
	 * Appends an expression that numbers rows: the variable port adds one to itself on each row,
	 * and the output port RowNumber@@@ exposes that count for createRowFilter.
	 */
	private Transformation createRowSeqExp(Transformation inpTx) {
		
		Mapping mapping = inpTx.getParent();
		GroupImpl inputGroup = (GroupImpl) inpTx.getGroups().get( 0 );
		
		Transformation exprTx = new TransformationImpl(mapping, Transformation.Type.eExpression, "t_DP_ROWSEQ_EXPRESSION"  );
		Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup,  null, exprTx);
		
		// Links only the input transformation's first group into the expression.
		mapping.link(inputGroup, exprGroup);
		
		exprGroup.addPort( new PortImpl.Builder( exprGroup, "RowNumber@@@_Var").setIsInput(false).setIsVariable(true).setIsOutput(false)
				.setType( Platform.integerDT ).setPrecision(10).setScale(0).setPortExpression("RowNumber@@@_Var + 1").build() );
		
		exprGroup.addPort( new PortImpl.Builder( exprGroup, "RowNumber@@@" ).setIsInput(false).setIsOutput(true)
				.setType( Platform.integerDT ).setPrecision(10).setScale(0).setPortExpression("RowNumber@@@_Var").build() );
		
		mapping.addTransformation(exprTx);
				
		return exprTx;
	}
	
	/**
	 * Keeps rows whose RowNumber@@@ is at most maxRows; with maxRows 1000 the condition string
	 * becomes "RowNumber@@@ <= 1000".
	 */
	private Transformation createRowFilter(Transformation inpTx, long maxRows) {
		Mapping mapping = inpTx.getParent();
		GroupImpl inputGroup = (GroupImpl) inpTx.getGroups().get( 0 );
		
		Transformation filterTx =new TransformationImpl(mapping, Transformation.Type.eFilter, "t_DP_FILTER"  );
		Group filterGroup = new GroupImpl(Group.GroupType.eInputOutputGroup,  null, filterTx);
		filterTx.setProperty("FILTER_CONDITION@@@", "RowNumber@@@ <= " +  maxRows );
		
		mapping.link(inputGroup, filterGroup);
		
		mapping.addTransformation(filterTx);
		
		return filterTx;
	}
	/**
	 * Pushes filterSql into the relational read DSO when isFilterSqlApplicable accepts it.
	 * Otherwise a non-empty filterCondition becomes a filter transformation, followed by any First
	 * N stage for non-CDO specs. When the DSO takes the SQL, filterCondition is ignored and this
	 * method adds no First N stage. If neither value applies, srcTx is returned as it is.
	 */
	private Transformation applyFiltering( Transformation srcTx, ProfileableRecord profileableRecord, String filterSql, String filterCondition,SamplingPolicy samplingPolicy) {
		
		DataSourceOperation dso = (DataSourceOperation) srcTx.getPropertyMap().get( "DATA_SOURCE_OPERATION" );
		
		boolean addFilter = true;
		
		if ( dso != null &&  isFilterSqlApplicable(dso,filterSql)  ) {
			((ReadRelationalDataSourceOperation)dso).setFilterCondition(filterSql);
			addFilter = false;
		}
		
		if ( addFilter && ( filterCondition != null && filterCondition.length() > 0 ) ) {
			// The filter is linked to the source's first group only.
			Transformation filterTx = createSourceFilter(srcTx.getGroups().get( 0 ),filterCondition,srcTx.getParent());
			srcTx = filterTx;
			if ( !(profileableRecord.getSourceSpec() instanceof CDOSourceSpec) ) {
				// Numbering sits after the filter, so First N with a sampling value of 100 keeps
				// the first 100 rows that pass the condition.
				Transformation retTx = setExtraFilter(srcTx, samplingPolicy);
				if ( retTx != null )
					srcTx = retTx;
			}
		}
		
		return srcTx;
		}
	
	private Transformation createSourceFilter( Group srcOutputGroup, String filterCondition, Mapping mapping ) {
		Transformation filterTx =new TransformationImpl(mapping, Transformation.Type.eFilter, "t_DP_SRC_FILTER_1"  );
		Group filterGroup = new GroupImpl(Group.GroupType.eInputOutputGroup,  null, filterTx);
		
		mapping.link(srcOutputGroup, filterGroup);
		
		filterTx.setProperty("FILTER_CONDITION@@@", filterCondition );
		
		mapping.addTransformation(filterTx);
		
		return filterTx;
		
	}
	
	/**
	 * Returns null unless the policy is First N, matched either by the literal "First N Sampling"
	 * or by SamplingType.FIRST_N's string; callers keep their current chain end on null. For First
	 * N, it appends row numbering and a row-limit filter using the sampling value, and sets the
	 * mapping's DTM test rows to -1.
	 */
	private Transformation setExtraFilter(Transformation srcTx,SamplingPolicy samplePolicy ){
		Transformation retTx = null;
		if ( samplePolicy != null && (samplePolicy.getSamplingType().equals( "First N Sampling" ) || 
				samplePolicy.getSamplingType().equals( SamplingType.FIRST_N.toString() )) ) {
			Transformation rowseqTx = createRowSeqExp(srcTx );
			retTx =createRowFilter(rowseqTx, samplePolicy.getSamplingValue());
			
			retTx.getParent().setDtmTestRows(-1);
		}
		return retTx;
	}
	
	/**
	 * Maps a platform data type to the closest ODBC type through DirectMapUtils; used for the
	 * synthetic override table's columns.
	 */
	private static DataType getODBCType( DataType platformType) {
		return DirectMapUtils.INSTANCE.findBestDataType(Platform.typesystem, platformType, ODBC.typesystem);
	}
	
}
