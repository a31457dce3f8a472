package com.valmeto.profiling.mapping.source;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.profiling.mapping.VirtualRecordSummary;
import com.valmeto.profiling.mapping.grouping.AbstractFunctionGroup;
import com.valmeto.profiling.mapping.grouping.FunctionGroup;
import com.valmeto.profiling.mapping.metadata.Mapping;
import com.valmeto.profiling.mapping.metadata.Transformation;

/**
 * Every overload receives the Mapping being built and returns the source Transformation created
 * for it.
 */
public interface SourceCreator {
	/**
	 * Fields are resolved through fieldMap, which pairs each profiled field with its structural
	 * feature.
	 */
	public Transformation createSource(ProfileableRecord profileableRecord,
			java.util.Map<ProfileableField, StructuralFeature> fieldMap,
			Mapping mapping, boolean isSrcFilterApplicable);

	/**
	 * Overload that takes an explicit list of fields.
	 * 
	 * @param profileableRecord
	 * @param fieldMap
	 * @param selectedFields
	 * @param mapping
	 * @param isSrcFilterApplicable
	 */
	public Transformation createSource(ProfileableRecord profileableRecord,
			java.util.Map<ProfileableField, StructuralFeature> fieldMap,
			java.util.List<ProfileableField> selectedFields, Mapping mapping,
			boolean isSrcFilterApplicable);

	/**
	 * Overload for a function group.
	 * 
	 * @param function
	 * @param profileableRecord
	 * @param fieldMap
	 * @param mapping
	 * @param isSrcFilterApplicable
	 */
	public Transformation createSource(FunctionGroup function,
			ProfileableRecord profileableRecord,
			java.util.Map<ProfileableField, StructuralFeature> fieldMap,
			Mapping mapping, boolean isSrcFilterApplicable);

	/**
	 * 
	 * Creates a source table with a sql query override.
	 * 
	 * @param function
	 * @param profileableRecord
	 * @param sqlQuery
	 * @param sqlFieldList
	 * @param mapping
	 */

	public Transformation createSourceWithSqlOverride(
			FunctionGroup function, ProfileableRecord profileableRecord,
			String sqlQuery, java.util.List<SQLQueryField> sqlFieldList, Mapping mapping);

	/**
	 * Unlike the other SQL override, this one takes no ProfileableRecord; the connection comes in
	 * as connectInfo instead.
	 */
	public Transformation createSourceWithSqlOverride(
			AbstractFunctionGroup function, String sqlQuery,
			java.util.List<SQLQueryField> sqlFieldList, ConnectInfo connectInfo, Mapping mapping);

	/**
	 * Same inputs as the first overload plus a SamplingPolicy; the boolean stays last, as in every
	 * overload that takes one.
	 */
	public Transformation createSource(ProfileableRecord profileableRecord,
			java.util.Map<ProfileableField, StructuralFeature> fieldMap,
			Mapping mapping, SamplingPolicy policy, boolean isSrcFilterApplicable);

	/**
	 * Create source overloaded for Virtual Field support
	 * 
	 * @param profileableRecord
	 * @param selectedFieldSummaries
	 * @param mapping
	 * @param isSrcFilterApplicable
	 */
	public Transformation createSource(ProfileableRecord profileableRecord,
			java.util.List<VirtualRecordSummary.FieldSummary> selectedFieldSummaries, Mapping mapping,
			boolean isSrcFilterApplicable);
}
