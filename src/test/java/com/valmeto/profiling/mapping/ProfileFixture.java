/*
 * Builds profile inputs for tests. table turns flat name, type and precision triples into a Table
 * on connection "ora". record builds a relational read of that table with a runtime config for an
 * Oracle connection of the same name, then adds one profileable field per column in column order.
 * customer and orders are two fixed records built this way. named sets a definition's name, type
 * and enabled flag, fieldFunction also binds a field, and task gathers records under one sampling
 * type with a save time fixed at the epoch.
 */
package com.valmeto.profiling.mapping;

import com.valmeto.adapters.sdoadapter.relational.RelationalDSOAdapter;
import com.valmeto.metadata.common.sourcespec.datasourceoperation.DSOSourceSpec;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.profile.AbstractFunctionDefinition;
import com.valmeto.metadata.profile.FieldFunction;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.metadata.relational.connectinfo.OracleNativeConnectInfo;
import com.valmeto.metadata.relational.datarecord.Column;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.metadata.seed.odbc.ODBC;

import java.util.Date;

/**
 * Builds profile tasks the way the profiling service hands them in: records read through a relational
 * read of an ODBC table on an Oracle connection, one profileable field per column.
 */
public final class ProfileFixture {

	private ProfileFixture() {
	}

	/** a table whose columns are given as name, ODBC type and precision */
	public static Table table(String name, Object... columns) {
		// columns must come in whole triples: a length that isn't a multiple of three throws
		// ArrayIndexOutOfBoundsException, and a value of the wrong class in a position throws
		// ClassCastException.
		Table table = new Table();
		table.setName(name);
		table.setPhysicalName(name);
		table.setConnectionName("ora");
		table.setOwnerName("SALES");
		// Steps three at a time: for "ID", integerDT, 10, "NAME", varcharDT, 40, i takes 0 and
		// then 3.
		for (int i = 0; i < columns.length; i += 3) {
			Column column = new Column();
			column.setName((String) columns[i]);
			column.setType((DataType) columns[i + 1]);
			// The precision arrives as a boxed Integer and is unboxed here, so a null in that
			// position throws NullPointerException.
			column.setPrecision((Integer) columns[i + 2]);
			table.getColumns().add(column);
		}
		return table;
	}

	public static ProfileableRecord record(Table table) {
		ReadRelationalDataSourceOperation dso = new ReadRelationalDataSourceOperation();
		RelationalDSOAdapter adapter = new RelationalDSOAdapter();
		// The columns are already on the table when the read is built from it.
		adapter.createReadRelationalDataSourceOperation(dso, table, ODBC.typesystem);
		OracleNativeConnectInfo connection = new OracleNativeConnectInfo();
		// Matches the connection name that table puts on every table.
		connection.setName("ora");
		adapter.createRuntimeConfig(connection, dso);
		DSOSourceSpec spec = new DSOSourceSpec();
		spec.setSourceDso(dso);
		ProfileableRecord record = new ProfileableRecord();
		record.setName(table.getName());
		record.setSourceSpec(spec);
		// Every column, not a subset, becomes a field marked profileable.
		for (Column column : table.getColumns()) {
			ProfileableField field = new ProfileableField(record, column.getName());
			field.setProfileable(true);
			record.getProfileableFields().add(field);
		}
		return record;
	}

	/** CUSTOMER (ID integer, NAME string 40, CITY string 30) */
	public static ProfileableRecord customer() {
		return record(table("CUSTOMER", "ID", ODBC.integerDT, 10, "NAME", ODBC.varcharDT, 40, "CITY", ODBC.varcharDT, 30));
	}

	/** ORDERS (ORDER_ID, CUST_ID, AMOUNT) */
	public static ProfileableRecord orders() {
		return record(table("ORDERS", "ORDER_ID", ODBC.integerDT, 10, "CUST_ID", ODBC.integerDT, 10, "AMOUNT", ODBC.decimalDT, 12));
	}

	/**
	 * Finds the field by exact, case-sensitive name and returns the first match. A name with no
	 * field throws IllegalArgumentException carrying that name.
	 */
	public static ProfileableField field(ProfileableRecord record, String name) {
		for (ProfileableField field : record.getProfileableFields()) {
			if (field.getName().equals(name)) return field;
		}
		throw new IllegalArgumentException(name);
	}

	/** an enabled function of that type over the field */
	public static <F extends FieldFunction> F fieldFunction(F function, String type, ProfileableField field) {
		// The name is type, underscore, field name; for example "CFN_DISTINCT" over CITY gives
		// "CFN_DISTINCT_CITY".
		named(function, type + "_" + field.getName(), type);
		function.setProfileField(field);
		return function;
	}

	/**
	 * Works on any function definition, so functions not bound to a single field get their name,
	 * type and enabled flag the same way.
	 */
	public static <F extends AbstractFunctionDefinition> F named(F function, String name, String type) {
		function.setName(name);
		function.setFunctionType(type);
		function.setEnabled(true);
		return function;
	}

	public static ProfileTask task(String samplingType, ProfileableRecord... records) {
		ProfileTask task = new ProfileTask();
		task.setName("profile");
		// Uses the epoch instead of the current time, so the task carries the same save time on
		// every run.
		task.setTimeLastSaved(new Date(0));
		SamplingPolicy sampling = new SamplingPolicy();
		sampling.setSamplingType(samplingType);
		task.setSamplingPolicy(sampling);
		// Records keep the order of the arguments; with none, the task has no records.
		for (ProfileableRecord record : records) task.getProfileableRecords().add(record);
		return task;
	}
}
