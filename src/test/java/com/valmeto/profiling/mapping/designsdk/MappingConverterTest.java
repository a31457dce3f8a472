/*
 * Tests MappingConverter.convert, which turns a metadata MappingImpl of TransformationImpl,
 * GroupImpl and PortImpl objects into a platform Mapping. Each test wires a small flow, from
 * sources through expression, filter, sorter, aggregator, joiner or custom steps to an output or a
 * target. It then checks the kind of each converted transformation, their fields and settings, and
 * the mapping properties. It also checks that the converted links equal the ones expectedLinks
 * derives from the metadata. Transformations are added in flow order, because the assertions and
 * expectedLinks find converted transformations and instances by that index. The last test expects
 * a FailedCommandException raised during conversion to come back as the cause of a
 * RuntimeException.
 */
package com.valmeto.profiling.mapping.designsdk;

import com.valmeto.adapters.sdoadapter.relational.RelationalDSOAdapter;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.metadata.common.transformation.TransformationDataInterface;
import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.relational.datarecord.Column;
import com.valmeto.metadata.relational.datarecord.DatarecordIFactory;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.relational.datasourceoperation.DatasourceoperationIFactory;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.metadata.relational.datasourceoperation.WriteRelationalDataSourceOperation;
import com.valmeto.metadata.seed.odbc.ODBC;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.platform.edit.transformation.joiner.JoinType;
import com.valmeto.platform.edit.transformation.sorter.SortDirection;
import com.valmeto.platform.editfw.editdomain.FailedCommandException;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Link;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;
import com.valmeto.profiling.mapping.metadata.impl.GroupImpl;
import com.valmeto.profiling.mapping.metadata.impl.MappingImpl;
import com.valmeto.profiling.mapping.metadata.impl.PortImpl;
import com.valmeto.profiling.mapping.metadata.impl.TransformationImpl;
import com.valmeto.profiling.mapping.utils.PropertiesReader;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MappingConverterTest {

    /** a table whose columns are given as "NAME integer|string PRECISION", with their ODBC types */
    private static Table table(String name, String... columns) {
        // Each column string is split on single spaces into name, type word and precision. Any
        // type word other than "integer" becomes varchar, so "NAME string 40" gives NAME,
        // varcharDT, 40.
        Table table = DatarecordIFactory.I_INSTANCE.createTable();
        table.setName(name);
        for (String column : columns) {
            String[] parts = column.split(" ");
            Column col = DatarecordIFactory.I_INSTANCE.createColumn();
            col.setName(parts[0]);
            col.setType(parts[1].equals("integer") ? ODBC.integerDT : ODBC.varcharDT);
            col.setPrecision(Integer.parseInt(parts[2]));
            table.getColumns().add(col);
        }
        return table;
    }

    /**
     * Every port made here is an output port; the expression may be null, and the port that
     * addPort returns is handed back.
     */
    private static Port port(Group group, String name, DataType type, int precision, String expression) {
        return group.addPort(new PortImpl.Builder(group, name).setIsOutput(true).setType(type).setPrecision(precision)
                .setPortExpression(expression).build());
    }

    /** a relational read of the table, as SourceCreatorImpl builds one: platform-typed ports over ODBC-typed columns */
    private static Transformation source(MappingImpl mapping, String tableName, String... columns) {
        // Ports get Platform types while the read's columns get ODBC types. The same column
        // strings feed both, so the names and precisions line up one for one.
        Transformation src = new TransformationImpl(mapping, Transformation.Type.eDataSource, "t_DP_SRC_" + tableName);
        // A single unnamed output group, reached later as getGroups().get(0).
        Group group = new GroupImpl(Group.GroupType.eOutputGroup, null, src);
        for (String column : columns) {
            String[] parts = column.split(" ");
            port(group, parts[0], parts[1].equals("integer") ? Platform.integerDT : Platform.stringDT, Integer.parseInt(parts[2]), null);
        }
        ReadRelationalDataSourceOperation dso = DatasourceoperationIFactory.I_INSTANCE.createReadRelationalDataSourceOperation();
        new RelationalDSOAdapter().createReadRelationalDataSourceOperation(dso, table(tableName, columns), ODBC.typesystem);
        // The read is stored as a property, and the customer test checks that the converted Source
        // holds this very object.
        src.setProperty(Transformation.DATA_SOURCE_OPERATION, dso);
        mapping.addTransformation(src);
        return src;
    }

    /** a transformation with one input-output group fed by every output port of from */
    private static Transformation next(MappingImpl mapping, Transformation.Type type, String name, Group from) {
        // The new group is built with tx as its parent and not kept; callers reach it through
        // tx.getGroups().get(0).
        Transformation tx = new TransformationImpl(mapping, type, name);
        mapping.link(from, new GroupImpl(Group.GroupType.eInputOutputGroup, null, tx));
        mapping.addTransformation(tx);
        return tx;
    }

    private static void output(MappingImpl mapping) {
        // An output transformation with no groups or ports; the customer test expects its
        // converted resultSet interface to carry the port names of the expression before it.
        mapping.addTransformation(new TransformationImpl(mapping, Transformation.Type.eOutputTransformation, "t_DP_OUT"));
    }

    private static List<String> kinds(Mapping converted) {
        return converted.getTransformations().stream().map(AbstractTransformation::getKind).collect(Collectors.toList());
    }

    private static List<String> fieldNames(List<TransformationField> fields) {
        return fields.stream().map(TransformationField::getName).collect(Collectors.toList());
    }

    private static List<String> portNames(Group group) {
        return group.getAllPorts().stream().map(Port::getName).collect(Collectors.toList());
    }

    /**
     * The links of the metadata mapping between the instances made of their transformations (instances come in the
     * order of the transformations), then the output links from every output port of the transformation before it.
     */
    private static List<String> expectedLinks(MappingImpl mapping, Mapping converted) {
        // A transformation's position in this list is also the position of its converted instance,
        // which is how the link ends are named.
        List<Transformation> txs = mapping.getAllTransformation();
        List<String> links = new ArrayList<String>();
        for (Transformation tx : txs) {
            for (Group group : tx.getGroups()) {
                // getOutputLinks can return null for a group that feeds nothing, which counts as
                // no links.
                for (Link link : mapping.getOutputLinks(group) == null ? new ArrayList<Link>() : mapping.getOutputLinks(group)) {
                    // Each link is written as "instance.field > instance.field". The target
                    // instance is found from the link's target port, through its group and then
                    // the group's transformation.
                    links.add(converted.getInstances().get(txs.indexOf(tx)).getName() + "." + link.getFromCol().getName() + " > "
                            + converted.getInstances().get(txs.indexOf(link.getToCol().getParent().getParent())).getName() + "." + link.getToCol().getName());
                }
            }
        }
        // Only a mapping that ends in an output transformation gets these extra links. They come
        // from every output port of the first group of the transformation before it, with the same
        // port name on both ends. For example, NAME_LEN gives "<expression instance>.NAME_LEN >
        // <output instance>.NAME_LEN".
        int last = txs.size() - 1;
        if (txs.get(last).isType(Transformation.Type.eOutputTransformation)) {
            for (Port port : txs.get(last - 1).getGroups().get(0).getAllPorts()) {
                if (port.isOutput()) {
                    links.add(converted.getInstances().get(last - 1).getName() + "." + port.getName() + " > "
                            + converted.getInstances().get(last).getName() + "." + port.getName());
                }
            }
        }
        return links;
    }

    @Test
    void convertsTheCustomerMapping() {
        MappingImpl mapping = new MappingImpl("m_CUSTOMER");
        Transformation src = source(mapping, "CUSTOMER", "ID integer 10", "NAME string 40", "CITY string 30");
        // Expected to reach the converted read as its SQL query.
        src.setProperty(Transformation.SQL_OVERRIDE, "SELECT ID, NAME, CITY FROM CUSTOMER");
        Transformation expr = next(mapping, Transformation.Type.eExpression, "t_DP_EXPRESSION", src.getGroups().get(0));
        port(expr.getGroups().get(0), "NAME_LEN", Platform.integerDT, 10, "LENGTH(NAME)");
        output(mapping);
        // Expected back as the processedColumns property, so 3 in, 3 out.
        mapping.setWeight(3);

        Mapping converted = MappingConverter.convert(mapping);

        assertEquals(Arrays.asList("Source", "ExpressionTx", "Output"), kinds(converted));
        AbstractTransformation read = converted.getTransformations().get(0);
        assertEquals(portNames(src.getGroups().get(0)), fieldNames(read.getAllFields()));
        ReadRelationalDataSourceOperation dso = (ReadRelationalDataSourceOperation) read.getSettings().get("dataSourceOperation");
        // Same object, not a copy: the converted Source keeps the read stored on the metadata
        // source.
        assertSame(src.getPropertyMap().get(Transformation.DATA_SOURCE_OPERATION), dso);
        assertEquals(src.getPropertyMap().get(Transformation.SQL_OVERRIDE), dso.getSqlQuery());
        TransformationField nameLen = converted.getTransformations().get(1).getTxInterfaces().get(0).getTxField("NAME_LEN");
        assertEquals("LENGTH(NAME)", nameLen.getExpression());
        assertEquals(Platform.integerDT, nameLen.getType());
        // NAME_LEN was added as an output port only, so its converted field must not be an input.
        assertFalse(nameLen.isInput());
        assertEquals(portNames(expr.getGroups().get(0)), fieldNames(converted.getTransformations().get(2).getTxInterface("resultSet").getTxFields()));
        assertEquals(expectedLinks(mapping, converted), converted.getLinks());
        assertEquals(mapping.getWeight(), converted.getProperties().get("processedColumns"));
    }

    @Test
    void convertsFilterSorterAndAggregatorIntoATarget() {
        MappingImpl mapping = new MappingImpl("m_CITY_COUNTS");
        Transformation src = source(mapping, "CUSTOMER", "ID integer 10", "CITY string 30");
        Transformation filter = next(mapping, Transformation.Type.eFilter, "t_DP_FILTER", src.getGroups().get(0));
        filter.setProperty(Transformation.FILTER_CONDITION, "NOT ISNULL(CITY)");
        Transformation sorter = next(mapping, Transformation.Type.eSorter, "t_DP_SORTER", filter.getGroups().get(0));
        GroupImpl sorted = (GroupImpl) sorter.getGroups().get(0);
        // Only CITY is flagged sorted, so only CITY should get a keySortOrder and ID should get
        // none.
        sorted.getPort("CITY").setIsSorted(true);
        Transformation agg = new TransformationImpl(mapping, Transformation.Type.eAggregator, "t_DP_AGG");
        Group aggGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, agg);
        // createAndLink returns the new port on the aggregator side, which is then flagged as
        // group-by.
        mapping.createAndLink(sorted, aggGroup, "CITY", "CITY").setIsGroupBy(true);
        port(aggGroup, "CUSTOMERS", Platform.integerDT, 10, "count(*)");
        // Both flags are set as the string "true"; the converted aggregator is expected to hold
        // the boolean true.
        agg.setProperty(Transformation.SORTED_INPUT, "true");
        // Expected to yield a partitionPoints entry of the aggregator instance's name mapped to 1,
        // and a cacheDirForPartition1 of $PMCacheDir.
        agg.setProperty(Transformation.PARTITION_POINT_ENABLED, "true");
        mapping.addTransformation(agg);
        Transformation tgt = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation, "t_DP_TGT");
        Group tgtGroup = new GroupImpl(Group.GroupType.eInputGroup, null, tgt);
        Table results = table("CITY_COUNTS", "CITY string 30", "CUSTOMERS integer 10");
        ConnectInfo warehouse = new ConnectInfo();
        warehouse.setName("PROFILE_WH");
        // The write is expected to be named after this table and to carry the warehouse connection
        // as its first default config.
        tgt.setProperty(Transformation.TARGET_TABLE, results);
        tgt.setProperty(Transformation.TARGET_CONNECT_INFO, warehouse);
        mapping.createAndLink(aggGroup, tgtGroup, "CITY", "CITY");
        mapping.createAndLink(aggGroup, tgtGroup, "CUSTOMERS", "CUSTOMERS");
        mapping.addTransformation(tgt);

        Mapping converted = MappingConverter.convert(mapping);

        assertEquals(Arrays.asList("Source", "Filter", "Sorter", "Aggregator", "Target"), kinds(converted));
        List<AbstractTransformation> txs = converted.getTransformations();
        assertEquals(filter.getPropertyMap().get(Transformation.FILTER_CONDITION), txs.get(1).getSettings().get("filterCondition"));
        TransformationDataInterface sorterFields = txs.get(2).getTxInterfaces().get(0);
        assertEquals(SortDirection.ascending, sorterFields.getTxField("CITY").getSettings().get("keySortOrder"));
        assertFalse(sorterFields.getTxField("ID").getSettings().containsKey("keySortOrder"));
        // The cache size is the SorterCacheSize property parsed as an int, or 64000000 when the
        // property is absent.
        assertEquals(Integer.parseInt(PropertiesReader.getInstance().getProperty("SorterCacheSize", "64000000")), txs.get(2).getSettings().get("cacheSize"));
        AbstractTransformation aggregator = txs.get(3);
        assertEquals(true, aggregator.getSettings().get("sorted"));
        assertEquals("$PMCacheDir", aggregator.getSettings().get("cacheDirForPartition1"));
        assertEquals(true, aggregator.getTxInterfaces().get(0).getTxField("CITY").getSettings().get("groupBy"));
        TransformationField customers = aggregator.getTxInterfaces().get(0).getTxField("CUSTOMERS");
        assertEquals("count(*)", customers.getExpression());
        // A port not flagged as group-by is still expected to carry groupBy, set to false.
        assertEquals(false, customers.getSettings().get("groupBy"));
        assertEquals(Map.of(converted.getInstances().get(3).getName(), 1), converted.getProperties().get("partitionPoints"));
        WriteRelationalDataSourceOperation write = (WriteRelationalDataSourceOperation) txs.get(4).getSettings().get("dataSourceOperation");
        assertEquals(results.getName(), write.getName());
        assertSame(warehouse, write.getDefaultConfigs().get(0).getConnectInfo());
        assertEquals(portNames(tgtGroup), fieldNames(txs.get(4).getAllFields()));
        assertEquals(expectedLinks(mapping, converted), converted.getLinks());
    }

    @Test
    void convertsAJoinerOfTwoSources() {
        MappingImpl mapping = new MappingImpl("m_CUSTOMER_ORDERS");
        Transformation customers = source(mapping, "CUSTOMER", "ID integer 10", "NAME string 40");
        Transformation orders = source(mapping, "ORDERS", "ORDER_ID integer 10", "CUST_ID integer 10");
        Transformation joiner = new TransformationImpl(mapping, Transformation.Type.eJoiner, "t_DP_Joiner");
        Group master = new GroupImpl(Group.GroupType.eInputOutputGroup, "master", joiner);
        Group detail = new GroupImpl(Group.GroupType.eInputOutputGroup, "detail", joiner);
        // Built only for its side effect of attaching a third, output group to the joiner.
        new GroupImpl(Group.GroupType.eOutputGroup, null, joiner);
        mapping.link(customers.getGroups().get(0), master);
        // Runs after the link, because the link is what creates the master ports.
        master.getAllPorts().forEach(port -> port.setIsMaster(true));
        mapping.link(orders.getGroups().get(0), detail);
        // The join type and key lists go in as raw strings and lists. The converter is expected to
        // turn them into JoinType.inner and the condition "ID = CUST_ID", pairing left and right
        // keys by position.
        joiner.getPropertyMap().put("JOIN_TYPE", "INNER");
        joiner.getPropertyMap().put("LEFT_JOINS", Arrays.asList("ID"));
        joiner.getPropertyMap().put("RIGHT_JOINS", Arrays.asList("CUST_ID"));
        mapping.addTransformation(joiner);
        output(mapping);

        Mapping converted = MappingConverter.convert(mapping);

        assertEquals(Arrays.asList("Source", "Source", "Joiner", "Output"), kinds(converted));
        AbstractTransformation join = converted.getTransformations().get(2);
        assertEquals(JoinType.inner, join.getSettings().get("joinType"));
        // Sorted is expected to be true although the test never sets it on the joiner.
        assertEquals(true, join.getSettings().get("sorted"));
        assertEquals(Arrays.asList("ID = CUST_ID"), join.getSettings().get("joinConditions"));
        assertEquals(portNames(master), fieldNames(join.getTxInterface("master").getTxFields()));
        assertEquals(portNames(detail), fieldNames(join.getTxInterface("detail").getTxFields()));
        assertEquals(expectedLinks(mapping, converted), converted.getLinks());
    }

    /** a custom transformation with a named input group fed by from and a named output group with one port */
    private static Transformation custom(MappingImpl mapping, String name, Group from) {
        Transformation tx = new TransformationImpl(mapping, Transformation.Type.eCustomTransformation, name);
        // With name "UNPIVOT", module and function become "pmdpUNPIVOT" and "dpUNPIVOT".
        tx.setProperty(Transformation.MODULE_NAME, "pmdp" + name);
        tx.setProperty(Transformation.FUNCTION_NAME, "dp" + name);
        // The memory size is expected to pass through under the same key as the string "32".
        tx.setProperty(Transformation.NSORT_MEM_SIZE, "32");
        // The input group is built first and the output group second, so they are groups 0 and 1;
        // the next custom step and the expression are fed from group 1.
        mapping.link(from, new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", tx));
        // One string output port of precision 255 named after the transformation, such as
        // TRIM_OUT.
        port(new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", tx), name + "_OUT", Platform.stringDT, 255, null);
        mapping.addTransformation(tx);
        return tx;
    }

    @Test
    void linksThroughNamedGroups() {
        MappingImpl mapping = new MappingImpl("m_UNPIVOT");
        Transformation src = source(mapping, "CUSTOMER", "ID integer 10", "NAME string 40");
        Transformation first = custom(mapping, "UNPIVOT", src.getGroups().get(0));
        Transformation second = custom(mapping, "TRIM", first.getGroups().get(1));
        next(mapping, Transformation.Type.eExpression, "t_DP_EXPRESSION", second.getGroups().get(1));
        output(mapping);

        Mapping converted = MappingConverter.convert(mapping);

        // Both custom transformations are expected to convert to the Generic kind.
        assertEquals(Arrays.asList("Source", "Generic", "Generic", "ExpressionTx", "Output"), kinds(converted));
        AbstractTransformation generic = converted.getTransformations().get(1);
        assertEquals("pmdpUNPIVOT", generic.getSettings().get("module"));
        assertEquals("32", generic.getSettings().get(Transformation.NSORT_MEM_SIZE));
        assertEquals(portNames(first.getGroups().get(0)), fieldNames(generic.getTxInterface("InputGroup1").getTxFields()));
        assertEquals(portNames(first.getGroups().get(1)), fieldNames(generic.getTxInterface("OutputGroup1").getTxFields()));
        assertEquals(expectedLinks(mapping, converted), converted.getLinks());
    }

    @Test
    void batchesLinksPerTargetAndFlushesOnARepeatedPort() {
        MappingImpl mapping = new MappingImpl("m_BATCHES");
        GroupImpl src = (GroupImpl) source(mapping, "CUSTOMER", "ID integer 10", "NAME string 40", "CITY string 30").getGroups().get(0);
        Transformation first = new TransformationImpl(mapping, Transformation.Type.eExpression, "t_DP_EXP1");
        Group firstGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, first);
        Transformation second = new TransformationImpl(mapping, Transformation.Type.eExpression, "t_DP_EXP2");
        Group secondGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, second);
        // The source feeds first, first again from the same port ID as ID_COPY, then second, then
        // first again. Per its name, the test targets batching of links per target, flushed when a
        // source port repeats. It only asserts that the converted links come out with the same
        // ends and order that expectedLinks reads from the metadata.
        mapping.createAndLink(src, firstGroup, "ID", "ID");
        mapping.createAndLink(src, firstGroup, "ID", "ID_COPY");
        mapping.createAndLink(src, secondGroup, "NAME", "NAME");
        mapping.createAndLink(src, firstGroup, "CITY", "CITY");
        mapping.addTransformation(first);
        mapping.addTransformation(second);
        output(mapping);

        Mapping converted = MappingConverter.convert(mapping);

        assertEquals(expectedLinks(mapping, converted), converted.getLinks());
    }

    @Test
    void recordsRunTimeRequestsOnlyWhenAsked() {
        // The counts 5 and -1 are paired with true and the counts 0 and -2 with false; the boolean
        // drives both the license and the Hive flags.
        Map<Integer, Boolean> passedOn = Map.of(5, true, -1, true, 0, false, -2, false);
        for (Map.Entry<Integer, Boolean> rows : passedOn.entrySet()) {
            // A fresh mapping for each entry, so the unspecified iteration order of Map.of does
            // not matter.
            MappingImpl mapping = new MappingImpl("m_ROWS");
            source(mapping, "CUSTOMER", "ID integer 10");
            output(mapping);
            mapping.setDtmTestRows(rows.getKey());
            mapping.setDQOverrideLicense(rows.getValue());
            mapping.setHiveMapping(rows.getValue());

            Map<String, Object> properties = MappingConverter.convert(mapping).getProperties();

            // The row count is expected only when the flags are true; 5 is expected as 5, while 0
            // paired with false is expected to be absent.
            assertEquals(rows.getValue() ? rows.getKey() : null, properties.get("dtmTestRows"), "test rows " + rows.getKey());
            assertEquals(rows.getValue(), properties.containsKey("dqOverrideLicenseRequested"));
            assertEquals(rows.getValue(), properties.containsKey("hiveMapping"));
        }
    }

    @Test
    void wrapsAFailedCommand() {
        MappingImpl mapping = new MappingImpl("m_MISSING_COLUMN");
        Group src = source(mapping, "CUSTOMER", "ID integer 10", "NAME string 40").getGroups().get(0);
        Transformation tgt = new TransformationImpl(mapping, Transformation.Type.eTargetTransformation, "t_DP_TGT");
        // The target table has only ID, but the link below feeds every source port, including
        // NAME, into the target group.
        Group tgtGroup = new GroupImpl(Group.GroupType.eInputGroup, null, tgt);
        tgt.setProperty(Transformation.TARGET_TABLE, table("IDS", "ID integer 10"));
        tgt.setProperty(Transformation.TARGET_CONNECT_INFO, new ConnectInfo());
        mapping.link(src, tgtGroup);
        mapping.addTransformation(tgt);

        // Conversion is expected to throw a RuntimeException whose cause is the
        // FailedCommandException.
        RuntimeException failure = assertThrows(RuntimeException.class, () -> MappingConverter.convert(mapping));
        assertInstanceOf(FailedCommandException.class, failure.getCause());
    }
}
