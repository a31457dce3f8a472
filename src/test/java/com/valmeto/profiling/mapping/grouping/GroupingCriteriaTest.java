/*
 * Checks the grouping criteria that split a profile task's function definitions into FunctionGroup
 * objects. Each test builds a task with the ProfileFixture helpers and starts from one of two
 * groups: a root group holding every function, or a column group with one aggregate per field. It
 * passes a resizable list of groups to a criterion's grouping method with the task's sampling
 * policy and no table hints. SourceAndFunctionCriteria splits by function kind, BatchingCriteria
 * by column count and verbose flag, and SQLOffloadCriteria separates virtual from physical fields.
 * FilterProcessCriteria sets a group's filter condition from the record's source filter. Results
 * are read from the returned list or, for the filter criterion, from the group passed in.
 */
package com.valmeto.profiling.mapping.grouping;

import com.valmeto.metadata.profile.AggregateFunction;
import com.valmeto.metadata.profile.DataDomain;
import com.valmeto.metadata.profile.FieldFunction;
import com.valmeto.metadata.profile.FilterCriteria;
import com.valmeto.metadata.profile.FilterMode;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableDataDomain;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.RowCountFunction;
import com.valmeto.metadata.profile.impl.ReferentialIntegrityFunctionImpl;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.seed.odbc.ODBC;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.utils.ProfileDOMRuleSetBuilder;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.valmeto.profiling.mapping.ProfileFixture.customer;
import static com.valmeto.profiling.mapping.ProfileFixture.field;
import static com.valmeto.profiling.mapping.ProfileFixture.fieldFunction;
import static com.valmeto.profiling.mapping.ProfileFixture.named;
import static com.valmeto.profiling.mapping.ProfileFixture.orders;
import static com.valmeto.profiling.mapping.ProfileFixture.record;
import static com.valmeto.profiling.mapping.ProfileFixture.table;
import static com.valmeto.profiling.mapping.ProfileFixture.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GroupingCriteriaTest {
	private static final List<MappingTableHint> NO_HINTS = Collections.emptyList();

	/** the single ungrouped group the generator starts from */
	private static FunctionGroup root(ProfileTask task) {
		// The root group has type eNone and holds every task function. The rule set builder
		// arguments are passed as they stand.
		FunctionGroup fg = new FunctionGroup();
		fg.setType(FunctionGroup.FunctionGroupType.eNone);
		fg.setProfileTask(task);
		fg.setRuleSetBuilder(new ProfileDOMRuleSetBuilder("repo", "parent"));
		fg.getFunctions().addAll(task.getFunctionDefinitions());
		return fg;
	}

	/** a column group over the record's fields with an aggregate function on each */
	private static ColumnFunctionGroup columnGroup(ProfileTask task, ProfileableRecord record) {
		// Each field is added as a column and as the field of its own CFN_AGGREGATE function, so
		// columns and functions pair one to one. The batching test counts on that.
		ColumnFunctionGroup fg = new ColumnFunctionGroup();
		fg.setType(FunctionGroup.FunctionGroupType.eColumnFunction);
		fg.setProfileTask(task);
		fg.setRuleSetBuilder(new ProfileDOMRuleSetBuilder("repo", "parent"));
		for (ProfileableField field : record.getProfileableFields()) {
			fg.getColumns().add(field);
			fg.getFunctions().add(fieldFunction(new AggregateFunction(), "CFN_AGGREGATE", field));
		}
		return fg;
	}

	private static List<FunctionGroup> groups(FunctionGroup... groups) {
		// The list is copied into an ArrayList so a criterion can resize it, which a list from
		// Arrays.asList alone does not allow.
		return new ArrayList<FunctionGroup>(Arrays.asList(groups));
	}

	private static FunctionGroup ofType(List<FunctionGroup> groups, FunctionGroup.FunctionGroupType type) {
		// Returns the one group of the given type and fails the test if a second one appears;
		// returns null when there is none.
		FunctionGroup found = null;
		for (FunctionGroup fg : groups) {
			if (fg.getType() == type) {
				assertNull(found, "one group of type " + type);
				found = fg;
			}
		}
		return found;
	}

	@Test
	void sourceAndFunctionCriteriaSplitsFunctionsBySourceAndKind() {
		ProfileableRecord customer = customer();
		ProfileableRecord orders = orders();
		ProfileTask task = task("No Sampling", customer, orders);
		ProfileableDataDomain domain = new ProfileableDataDomain();
		domain.setDataDomain(new DataDomain());
		// The task has one selected domain, which the semantic group maps under key 1.
		task.getSelectedDomains().add(domain);
		FunctionDefinition onId = fieldFunction(new AggregateFunction(), "CFN_AGGREGATE", field(customer, "ID"));
		FieldFunction disabled = fieldFunction(new AggregateFunction(), "CFN_AGGREGATE", field(customer, "NAME"));
		// A disabled function on NAME, which must not reach any group.
		disabled.setEnabled(false);
		FunctionDefinition domainOnCity = fieldFunction(new FieldFunction(), "CFN_DATA_DOMAIN_INFERENCE", field(customer, "CITY"));
		RowCountFunction rowCount = named(new RowCountFunction(), "rows", "SFN_ROWCOUNT");
		// The row count is on orders, while the join spans both records.
		rowCount.setProfileRecord(orders);
		ReferentialIntegrityFunctionImpl join = named(new ReferentialIntegrityFunctionImpl(), "join", "IFN_OUTERJOIN");
		join.getProfileRecords().addAll(Arrays.asList(orders, customer));
		task.getFunctionDefinitions().addAll(Arrays.asList(onId, disabled, domainOnCity, rowCount, join));

		List<FunctionGroup> result = new SourceAndFunctionCriteria().grouping(groups(root(task)), task.getSamplingPolicy(), NO_HINTS);

		// Four groups come out, one per kind: column, semantic, table and inter-source.
		assertEquals(4, result.size());
		ColumnFunctionGroup columns = (ColumnFunctionGroup) ofType(result, FunctionGroup.FunctionGroupType.eColumnFunction);
		assertEquals(Collections.singletonList(onId), columns.getFunctions());
		// The column group still lists every customer field, although only ID has an enabled
		// aggregate.
		assertEquals(customer.getProfileableFields(), columns.getColumns());
		DataDomainFunctionGroup domains = (DataDomainFunctionGroup) ofType(result, FunctionGroup.FunctionGroupType.eSemanticFunction);
		assertSame(field(customer, "CITY"), domains.getColumns().get(0));
		assertSame(domain, domains.getDataDomainMap().get(1));
		assertEquals(Collections.singletonList(rowCount), ofType(result, FunctionGroup.FunctionGroupType.eTableFunction).getFunctions());
		assertEquals(Collections.singletonList(join), ofType(result, FunctionGroup.FunctionGroupType.eInterSourceFunction).getFunctions());
		// Every group keeps the root's task.
		for (FunctionGroup fg : result) assertSame(task, fg.getProfileTask());
	}

	@Test
	void batchingCriteriaSplitsAWideRecordByColumnsPerMapping() {
		// Each column takes three slots, name, type and 20, which gives twelve varchar columns C0
		// to C11.
		Object[] columns = new Object[36];
		for (int i = 0; i < 12; i++) {
			columns[3 * i] = "C" + i;
			columns[3 * i + 1] = ODBC.varcharDT;
			columns[3 * i + 2] = 20;
		}
		Table wide = table("WIDE", columns);
		ProfileableRecord record = record(wide);
		// C3 is the only verbose field.
		field(record, "C3").setVerbose(true);
		ProfileTask task = task("No Sampling", record);
		ColumnFunctionGroup fg = columnGroup(task, record);

		List<FunctionGroup> result = new BatchingCriteria().grouping(groups(fg), task.getSamplingPolicy(), NO_HINTS);

		// ColumnsPerMapping defaults to 5: batches of 5, 5 and 2, then the verbose field on its own
		assertEquals(4, result.size());
		// The sizes add up to all 12 columns, so C3 sits in a batch and again in the verbose
		// group.
		int[] sizes = {5, 5, 2};
		for (int i = 0; i < 3; i++) {
			ColumnFunctionGroup batch = (ColumnFunctionGroup) result.get(i);
			assertEquals(sizes[i], batch.getColumns().size());
			// Each batch keeps one function per column, as columnGroup built them.
			assertEquals(batch.getColumns().size(), batch.getFunctions().size());
			assertTrue(batch.isBatched());
			assertEquals(5, batch.getNumSessions());
		}
		ColumnFunctionGroup verbose = (ColumnFunctionGroup) result.get(3);
		assertEquals(FunctionGroup.FunctionGroupType.eVerbose, verbose.getType());
		assertEquals(Collections.singletonList(field(record, "C3")), verbose.getColumns());

		// a small group, or a sampling type other than first-N or none, stays whole
		ColumnFunctionGroup small = columnGroup(task, customer());
		// The customer record has three fields, under the batch size, so the result is a
		// single-element list equal to the input.
		assertEquals(Collections.singletonList(small), new BatchingCriteria().grouping(groups(small), task.getSamplingPolicy(), NO_HINTS));
		ColumnFunctionGroup sampled = columnGroup(task, record);
		// The wide record under Random Sampling also comes back as one group.
		assertEquals(Collections.singletonList(sampled),
				new BatchingCriteria().grouping(groups(sampled), task("Random Sampling").getSamplingPolicy(), NO_HINTS));
	}

	@Test
	void sqlOffloadCriteriaMovesPhysicalFieldsToAnSqlGroup() {
		ProfileableRecord record = customer();
		// CITY is made virtual, which leaves ID and NAME physical.
		field(record, "CITY").setVirtual(true);
		ProfileTask task = task("No Sampling", record);
		ColumnFunctionGroup fg = columnGroup(task, record);

		List<FunctionGroup> result = new SQLOffloadCriteria().grouping(groups(fg), task.getSamplingPolicy(), NO_HINTS);

		// The SQL group of physical fields comes first, and the virtual field follows in an
		// eColumnFunction group.
		assertEquals(2, result.size());
		ColumnFunctionGroup sql = (ColumnFunctionGroup) result.get(0);
		assertEquals(FunctionGroup.FunctionGroupType.eColumnFunctionSQL, sql.getType());
		assertEquals(Arrays.asList(field(record, "ID"), field(record, "NAME")), sql.getColumns());
		ColumnFunctionGroup virtual = (ColumnFunctionGroup) result.get(1);
		assertEquals(FunctionGroup.FunctionGroupType.eColumnFunction, virtual.getType());
		assertEquals(Collections.singletonList(field(record, "CITY")), virtual.getColumns());

		// sampled profiles are not offloaded
		ColumnFunctionGroup sampled = columnGroup(task, customer());
		// A First N sampling policy leaves the group whole.
		assertEquals(Collections.singletonList(sampled),
				new SQLOffloadCriteria().grouping(groups(sampled), task("First N Sampling").getSamplingPolicy(), NO_HINTS));
	}

	@Test
	void filterProcessCriteriaTakesTheSourceFilter() {
		ProfileableRecord record = customer();
		FilterCriteria filter = new FilterCriteria();
		filter.setEnabled(true);
		// In SQL mode the condition reaches the group word for word.
		filter.setFilterMode(FilterMode.SQL);
		filter.setCondition("CITY IN ('Paris', 'Oslo')");
		record.getSourceFilters().add(filter);
		ProfileTask task = task("No Sampling", record);
		ColumnFunctionGroup sqlFiltered = columnGroup(task, record);
		// The returned list is ignored; the criterion writes the condition onto the group passed
		// in.
		new FilterProcessCriteria().grouping(groups(sqlFiltered), task.getSamplingPolicy(), NO_HINTS);
		assertEquals("CITY IN ('Paris', 'Oslo')", sqlFiltered.getFilterCondition());

		// an expression is pushed into the read as SQL, and the field it names outside the group is added
		filter.setFilterMode(FilterMode.EXPRESSION);
		filter.setCondition("CITY != 'Paris' AND NOT ISNULL(NAME)");
		ColumnFunctionGroup expression = columnGroup(task, record);
		// Index 2 is CITY, so the condition names a field outside the group.
		expression.getColumns().remove(2);
		new FilterProcessCriteria().grouping(groups(expression), task.getSamplingPolicy(), NO_HINTS);
		// The expression is rewritten as SQL: != becomes <>, and ISNULL(NAME) becomes NAME IS
		// NULL.
		assertEquals("CITY <> 'Paris' AND NOT NAME IS NULL", expression.getFilterCondition());
		assertTrue(expression.getFilterColumns().contains("CITY"));

		// an expression with no SQL form is not pushed, and a disabled filter is none
		filter.setCondition("UPPER(CITY) = 'PARIS'");
		ColumnFunctionGroup unpushable = columnGroup(task, record);
		new FilterProcessCriteria().grouping(groups(unpushable), task.getSamplingPolicy(), NO_HINTS);
		assertNull(unpushable.getFilterCondition());
		filter.setEnabled(false);
		ColumnFunctionGroup unfiltered = columnGroup(task, record);
		// A condition set beforehand is cleared, not kept, once the filter is disabled.
		unfiltered.setFilterCondition("stale");
		new FilterProcessCriteria().grouping(groups(unfiltered), task.getSamplingPolicy(), NO_HINTS);
		assertNull(unfiltered.getFilterCondition());
	}
}
