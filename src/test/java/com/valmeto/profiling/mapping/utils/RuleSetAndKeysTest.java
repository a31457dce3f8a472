/*
 * Tests of ProfileDOMRuleSetBuilder and SequenceGenerator. The first test builds a task over
 * customer and orders with column, source and inter-source functions, plus one disabled function.
 * It has the builder create the rule set, parses the XML string from getMetedataExtension, and
 * checks the root attributes, the builder's record, column and function indices, and the element
 * each function becomes. The second test produces every kind of SequenceGenerator name for twelve
 * indices and checks three things: names never collide, equal arguments give equal names, and
 * function keys share a common prefix.
 */
package com.valmeto.profiling.mapping.utils;

import com.valmeto.metadata.profile.AggregateFunction;
import com.valmeto.metadata.profile.Condition;
import com.valmeto.metadata.profile.DistinctValueCountFunction;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.RowCountFunction;
import com.valmeto.metadata.profile.VerbosePolicy;
import com.valmeto.metadata.profile.impl.ReferentialIntegrityFunctionImpl;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.valmeto.profiling.mapping.ProfileFixture.customer;
import static com.valmeto.profiling.mapping.ProfileFixture.field;
import static com.valmeto.profiling.mapping.ProfileFixture.fieldFunction;
import static com.valmeto.profiling.mapping.ProfileFixture.named;
import static com.valmeto.profiling.mapping.ProfileFixture.orders;
import static com.valmeto.profiling.mapping.ProfileFixture.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class RuleSetAndKeysTest {

	/**
	 * getElementsByTagName searches every descendant, not just direct children. So this demands
	 * exactly one matching element anywhere below the parent, and fails with the tag as the
	 * message.
	 */
	private static Element only(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		assertEquals(1, nodes.getLength(), tag);
		return (Element) nodes.item(0);
	}

	@Test
	void domRuleSetHoldsTheTaskFunctionsAndFields() throws Exception {
		ProfileableRecord customer = customer();
		ProfileableRecord orders = orders();
		ProfileTask task = task("No Sampling", customer, orders);
		task.setTimeLastSaved(new Date(0));
		AggregateFunction aggregate = fieldFunction(new AggregateFunction(), "CFN_AGGREGATE", field(customer, "ID"));
		DistinctValueCountFunction distinct = fieldFunction(new DistinctValueCountFunction(), "CFN_DISTINCT", field(customer, "NAME"));
		distinct.setVerbosePolicy(VerbosePolicy.ALL_ROWS);
		RowCountFunction rowCount = named(new RowCountFunction(), "rows", "SFN_ROWCOUNT");
		rowCount.setProfileRecord(orders);
		ReferentialIntegrityFunctionImpl join = named(new ReferentialIntegrityFunctionImpl(), "join", "IFN_OUTERJOIN");
		join.setVerbosePolicy(VerbosePolicy.NO_ROW);
		// The join lists orders before customer, yet it is indexed with customer's functions
		// below.
		join.getProfileRecords().addAll(Arrays.asList(orders, customer));
		Condition condition = new Condition();
		condition.getConditionFields().addAll(Arrays.asList(field(orders, "CUST_ID"), field(customer, "ID")));
		join.getConditions().add(condition);
		// Disabled functions get no element: only(root, "CFN_AGGREGATE") below finds exactly one,
		// the enabled aggregate on ID.
		AggregateFunction disabled = fieldFunction(new AggregateFunction(), "CFN_AGGREGATE", field(customer, "CITY"));
		disabled.setEnabled(false);
		task.getFunctionDefinitions().addAll(Arrays.asList(aggregate, distinct, rowCount, join, disabled));

		ProfileDOMRuleSetBuilder builder = new ProfileDOMRuleSetBuilder("repo", "app");
		builder.createRuleSet(task);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// This parser feature stops the parser from loading an external DTD named in a doctype, so
		// parsing needs nothing outside the string.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document ruleSet = factory.newDocumentBuilder().parse(new ByteArrayInputStream(builder.getMetedataExtension().getBytes(StandardCharsets.UTF_8)));

		Element root = ruleSet.getDocumentElement();
		assertEquals("profile", root.getAttribute("NAME"));
		assertEquals("repo", root.getAttribute("REPO_NAME"));
		assertEquals("app", root.getAttribute("PARENT_ID"));
		// records in the order their functions come, each with its columns
		NodeList sources = ruleSet.getElementsByTagName("DP_SOURCE");
		// Customer comes first, because the task lists it first.
		Element customerSource = (Element) sources.item(0);
		assertEquals("CUSTOMER", customerSource.getAttribute("NAME"));
		assertEquals(3, customerSource.getElementsByTagName("DP_COL").getLength());
		// The key joins the read's connection name, "ora", and the record name with a dot.
		assertEquals("ora.CUSTOMER", customerSource.getAttribute("STAT_KEY"));
		// functions indexed in record order, the join under the first record it touches
		assertEquals(0, builder.getFunctionIndex(aggregate));
		// Worked order: customer's aggregate is 0 and its distinct is 1. The join is 2 although it
		// was added after rowCount. Orders' rowCount is 3. The disabled aggregate gets no index
		// among these.
		assertEquals(1, builder.getFunctionIndex(distinct));
		assertEquals(2, builder.getFunctionIndex(join));
		assertEquals(3, builder.getFunctionIndex(rowCount));
		assertEquals(1, builder.getRecordIndex(orders));
		// Column indices restart for each record: AMOUNT is 2 within orders, while CUSTOMER.ID is
		// 0 within customer.
		assertEquals(2, builder.getColumnIndex(field(orders, "AMOUNT")));
		// The element's INDEX attribute matches getFunctionIndex for the same function.
		assertEquals("3", only(only(root, "DP_SFUNCTION"), "SFN_ROWCOUNT").getAttribute("INDEX"));
		// VerbosePolicy.ALL_ROWS is written as MODE VERBOSE, and NO_ROW on the join as MODE
		// NORMAL.
		assertEquals("VERBOSE", only(root, "CFN_DISTINCT").getAttribute("MODE"));
		assertEquals("0", only(root, "CFN_AGGREGATE").getAttribute("INDEX"));
		Element outerJoin = only(only(root, "DP_INTERSOURCE_FUNCTION"), "IFN_OUTERJOIN");
		assertEquals("NORMAL", outerJoin.getAttribute("MODE"));
		NodeList pair = only(outerJoin, "DP_COLUMN_PAIR").getElementsByTagName("DP_COL");
		assertEquals(2, pair.getLength());
		// each column of the pair by its own column index: ORDERS.CUST_ID is 1, CUSTOMER.ID is 0
		assertEquals(List.of("1", "0"), List.of(((Element) pair.item(0)).getAttribute("INDEX"), ((Element) pair.item(1)).getAttribute("INDEX")));
		// The sampling type given to the task is written unchanged.
		assertEquals("No Sampling", only(root, "DP_SAMPLING_TYPE").getAttribute("SAMPLING_TYPE"));
	}

	@Test
	void sequenceNamesAreDistinctAndStable() {
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < 12; i++) {
			// Ten one-argument kinds are generated for each of twelve indices, and the two domain
			// kinds take the string "D" plus the index.
			names.add(SequenceGenerator.createSourceIndex(i));
			names.add(SequenceGenerator.createSourceIdPort(i));
			names.add(SequenceGenerator.createSigKeyPort(i));
			names.add(SequenceGenerator.createColumnFunctionKey(i));
			names.add(SequenceGenerator.createSurceFunctionKey(i));
			names.add(SequenceGenerator.createJoinFunctionKey(i));
			names.add(SequenceGenerator.createPKFKFunctionKey(i));
			names.add(SequenceGenerator.createOverlapFunctionKey(i));
			names.add(SequenceGenerator.createDataDomainKeyPort("D" + i));
			names.add(SequenceGenerator.createClusterDomainPort("D" + i));
			for (int j = 0; j < 12; j++) names.add(SequenceGenerator.createColKeyPort(i, j));
		}
		// 12 times 10 one-argument names plus 12 times 12 column ports makes 264. Any collision,
		// across kinds or indices, shrinks the set below that.
		assertEquals(12 * 10 + 144, names.size());
		// record 1 column 11 and record 11 column 1 are different ports
		assertNotEquals(SequenceGenerator.createColKeyPort(1, 11), SequenceGenerator.createColKeyPort(11, 1));
		// Repeated calls with the same arguments give the same name, so a name depends only on its
		// arguments.
		assertEquals(SequenceGenerator.createColKeyPort(3, 4), SequenceGenerator.createColKeyPort(3, 4));
		// every function key starts with the common prefix
		for (String key : Arrays.asList(SequenceGenerator.createColumnFunctionKey(1), SequenceGenerator.createJoinFunctionKey(1),
				SequenceGenerator.createPKFKFunctionKey(1), SequenceGenerator.createOverlapFunctionKey(1))) {
			// "FUNCTION_KEY_" is 13 characters, hence substring(0, 13).
			assertEquals("FUNCTION_KEY_", key.substring(0, 13));
		}
	}
}
