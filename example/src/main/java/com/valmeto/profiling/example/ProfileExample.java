/*
 * Builds a three-column CUSTOMER table and a relational read of it on an Oracle connection, then
 * wraps that read in a profileable record. It then assembles a profile task with first-N sampling,
 * a pattern limit of 10, and three enabled column functions for each field. The task goes to
 * MappingGeneratorImpl.generateMapping, and each key of the returned map is printed as a header
 * line followed by the text its generateMapping call returns. The table gets its columns before
 * the adapter builds the read from it.
 */
package com.valmeto.profiling.example;

import com.valmeto.adapters.sdoadapter.relational.RelationalDSOAdapter;
import com.valmeto.metadata.common.sourcespec.datasourceoperation.DSOSourceSpec;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.profile.AggregateFunction;
import com.valmeto.metadata.profile.DistinctValueCountFunction;
import com.valmeto.metadata.profile.DomainInferenceTuning;
import com.valmeto.metadata.profile.FieldFunction;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.metadata.profile.VerbosePolicy;
import com.valmeto.metadata.relational.connectinfo.OracleNativeConnectInfo;
import com.valmeto.metadata.relational.datarecord.Column;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.metadata.seed.odbc.ODBC;
import com.valmeto.profiling.mapping.LightWeightMapping;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.impl.MappingGeneratorImpl;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the profiling service's part: builds a column profile of CUSTOMER (ID, NAME, CITY) on the
 * platform stand-ins, asks the library for its mappings and prints each one.
 */
public final class ProfileExample {

	/**
	 * Ignores its arguments and reads no input; standard output gets a header line and a mapping
	 * text for each generated mapping.
	 */
	public static void main(String[] args) {
		Table table = new Table();
		table.setName("CUSTOMER");
		table.setPhysicalName("CUSTOMER");
		table.setOwnerName("SALES");
		// Same name as the one given to the Oracle connection info below.
		table.setConnectionName("sales_db");
		table.getColumns().add(column("ID", ODBC.integerDT, 10));
		table.getColumns().add(column("NAME", ODBC.varcharDT, 40));
		table.getColumns().add(column("CITY", ODBC.varcharDT, 30));
		ReadRelationalDataSourceOperation read = new ReadRelationalDataSourceOperation();
		RelationalDSOAdapter adapter = new RelationalDSOAdapter();
		// Fills read from the table and its columns in the ODBC type system.
		adapter.createReadRelationalDataSourceOperation(read, table, ODBC.typesystem);
		OracleNativeConnectInfo connection = new OracleNativeConnectInfo();
		connection.setName("sales_db");
		// Attaches a runtime config carrying the connection to the read that the record's source
		// spec points at.
		adapter.createRuntimeConfig(connection, read);
		DSOSourceSpec spec = new DSOSourceSpec();
		spec.setSourceDso(read);
		ProfileableRecord customer = new ProfileableRecord();
		customer.setName("CUSTOMER");
		customer.setSourceSpec(spec);

		ProfileTask task = new ProfileTask();
		task.setName("customer_profile");
		task.setTimeLastSaved(new Date());
		SamplingPolicy sampling = new SamplingPolicy();
		sampling.setSamplingType("First N Sampling");
		task.setSamplingPolicy(sampling);
		task.getProfileableRecords().add(customer);
		DomainInferenceTuning patterns = new DomainInferenceTuning();
		// Caps the number of patterns at 10 for the domain inference functions added in the loop.
		patterns.setMaximumPatterns(10);
		task.getProfileTunings().add(patterns);
		// Each column gives one profileable field and three function definitions, so the three
		// columns give 3 fields and 9 functions, such as CFN_DISTINCT_ID, CFN_AGGREGATE_ID and
		// CFN_DOMAIN_INFERENCE_ID.
		for (Column column : table.getColumns()) {
			ProfileableField field = new ProfileableField(customer, column.getName());
			field.setProfileable(true);
			customer.getProfileableFields().add(field);
			DistinctValueCountFunction distinct = function(new DistinctValueCountFunction(), "CFN_DISTINCT", field);
			// Only the distinct value count gets a verbose policy; the other two keep whatever
			// their constructors set.
			distinct.setVerbosePolicy(VerbosePolicy.NO_ROW);
			task.getFunctionDefinitions().add(distinct);
			task.getFunctionDefinitions().add(function(new AggregateFunction(), "CFN_AGGREGATE", field));
			task.getFunctionDefinitions().add(function(new FieldFunction(), "CFN_DOMAIN_INFERENCE", field));
		}

		// Passes an empty record map, no table hints and null as the last argument; the mapping
		// name matches the task name.
		Map<LightWeightMapping, List<LightWeightMapping>> graph = new MappingGeneratorImpl().generateMapping(task,
				new HashMap<ProfileableRecord, String>(), "customer_profile", "exports", Collections.<MappingTableHint>emptyList(), null);
		// Only the keys are used; the lists they map to are not printed, and the order is whatever
		// the returned map's key set gives.
		for (LightWeightMapping mapping : graph.keySet()) {
			System.out.println("== " + mapping.getName());
			System.out.println(mapping.generateMapping());
		}
	}

	/**
	 * Returns a new column carrying the name, type and precision given and nothing else.
	 */
	private static Column column(String name, DataType type, int precision) {
		Column column = new Column();
		column.setName(name);
		column.setType(type);
		column.setPrecision(precision);
		return column;
	}

	/**
	 * Names the function by type and field, so "CFN_AGGREGATE" over NAME becomes
	 * "CFN_AGGREGATE_NAME". It returns the same object under its own type, which lets the caller
	 * set the verbose policy on a DistinctValueCountFunction afterwards.
	 */
	private static <F extends FieldFunction> F function(F function, String type, ProfileableField field) {
		function.setName(type + "_" + field.getName());
		function.setFunctionType(type);
		function.setEnabled(true);
		function.setProfileField(field);
		return function;
	}
}
