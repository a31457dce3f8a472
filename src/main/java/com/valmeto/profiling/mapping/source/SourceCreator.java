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
	public Transformation createSource(ProfileableRecord data,
			java.util.Map<ProfileableField, StructuralFeature> fieldMap,
			Mapping conversion, boolean regular);

	/**
	 * Overload that takes an explicit list of fields.
	 * 
	 * @param data
	 * @param fieldMap
	 * @param pruneFields
	 * @param conversion
	 * @param regular
	 */
	public Transformation createSource(ProfileableRecord data,
			java.util.Map<ProfileableField, StructuralFeature> fieldMap,
			java.util.List<ProfileableField> pruneFields, Mapping conversion,
			boolean regular);

	/**
	 * Overload for a function group.
	 * 
	 * @param function
	 * @param data
	 * @param fieldMap
	 * @param conversion
	 * @param regular
	 */
	public Transformation createSource(FunctionGroup function,
			ProfileableRecord data,
			java.util.Map<ProfileableField, StructuralFeature> fieldMap,
			Mapping conversion, boolean regular);

	/**
	 * 
	 * Creates a source table with a sql query override.
	 * 
	 * @param function
	 * @param data
	 * @param sqlQuery
	 * @param sqlFieldList
	 * @param conversion
	 */

	public Transformation createSourceWithSqlOverride(
			FunctionGroup function, ProfileableRecord data,
			String sqlQuery, java.util.List<SQLQueryField> sqlFieldList, Mapping conversion);

	/**
	 * Unlike the other SQL override, this one takes no ProfileableRecord; the connection comes in
	 * as keyInfo instead.
	 */
	public Transformation createSourceWithSqlOverride(
			AbstractFunctionGroup function, String sqlQuery,
			java.util.List<SQLQueryField> sqlFieldList, ConnectInfo keyInfo, Mapping aConversion);

	/**
	 * Same inputs as the first overload plus a SamplingPolicy; the boolean stays last, as in every
	 * overload that takes one.
	 */
	public Transformation createSource(ProfileableRecord data,
			java.util.Map<ProfileableField, StructuralFeature> fieldMap,
			Mapping conversion, SamplingPolicy policy, boolean regular);

	/**
	 * Create source overloaded for Virtual Field support
	 * 
	 * @param data
	 * @param entry
	 * @param conversion
	 * @param regular
	 */
	public Transformation createSource(ProfileableRecord data,
			java.util.List<VirtualRecordSummary.FieldSummary> entry, Mapping conversion,
			boolean regular);
}
