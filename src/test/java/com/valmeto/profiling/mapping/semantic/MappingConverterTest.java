/*
 * Builds small input mappings from TransformationImpl, GroupImpl and PortImpl objects and checks
 * what MappingConverter.convert produces from them. The checks cover transformation kinds,
 * interface fields, settings, run-time handler configs, the shared type library and the links.
 * Sources are backed by a relational read over an ODBC table built from the same column list.
 * Downstream groups receive their ports from mapping.link, which copies the upstream ports and
 * links each one. Most assertions compare ordered name lists of input and output, so reordering
 * ports or transformations fails the tests. Several tests pin the exceptions that incomplete input
 * raises during conversion.
 */
package com.valmeto.profiling.mapping.semantic;

import com.valmeto.adapters.sdoadapter.relational.RelationalDSOAdapter;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.mapping.mapplet.MappletInputField;
import com.valmeto.metadata.common.mapping.mapplet.MappletInputInterface;
import com.valmeto.metadata.common.mapping.mapplet.MappletInputTx;
import com.valmeto.metadata.common.mapping.mapplet.MappletOutputField;
import com.valmeto.metadata.common.mapping.mapplet.MappletOutputInterface;
import com.valmeto.metadata.common.mapping.mapplet.MappletOutputTx;
import com.valmeto.metadata.common.mapping.operation.OperationCharacteristic;
import com.valmeto.metadata.common.runtime.RuntimeCharacteristic;
import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.metadata.common.transformation.TransformationDataInterface;
import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.common.transformation.TransformationScope;
import com.valmeto.metadata.common.transformation.joiner.JoinTypeKind;
import com.valmeto.metadata.common.txhandlerconfig.generic.GenericTxHandlerConfig;
import com.valmeto.metadata.common.txhandlerconfig.target.TargetTxHandlerConfig;
import com.valmeto.metadata.common.types.Type;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.common.typesystem.typelibrary.TypeLibrary;
import com.valmeto.metadata.relational.datarecord.Column;
import com.valmeto.metadata.relational.datarecord.DatarecordIFactory;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.relational.datasourceoperation.DatasourceoperationIFactory;
import com.valmeto.metadata.relational.datasourceoperation.LoadTypeEnum;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.metadata.relational.datasourceoperation.WriteRelationalDataSourceOperation;
import com.valmeto.metadata.seed.odbc.ODBC;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Link;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;
import com.valmeto.profiling.mapping.metadata.impl.GroupImpl;
import com.valmeto.profiling.mapping.metadata.impl.MappingImpl;
import com.valmeto.profiling.mapping.metadata.impl.PortImpl;
import com.valmeto.profiling.mapping.metadata.impl.TransformationImpl;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MappingConverterTest {

    /** a port of a source, with the ODBC type of its table column */
    private record Col(String name, DataType type, DataType columnType, int precision) {
    }

    /**
     * Each constant pairs a Platform port type with the ODBC column type of the backing table, and
     * the precision is used for both.
     */
    private static final Col ID = new Col("ID", Platform.integerDT, ODBC.integerDT, 10);
    private static final Col NAME = new Col("NAME", Platform.stringDT, ODBC.varcharDT, 40);
    private static final Col CITY = new Col("CITY", Platform.stringDT, ODBC.varcharDT, 30);

    /**
     * Each Col becomes a column carrying its ODBC type and precision, in argument order.
     */
    private static Table table(String name, Col... cols) {
        Table table = DatarecordIFactory.I_INSTANCE.createTable();
        table.setName(name);
        for (Col col : cols) {
            Column column = DatarecordIFactory.I_INSTANCE.createColumn();
            column.setName(col.name());
            column.setType(col.columnType());
            column.setPrecision(col.precision());
            table.getColumns().add(column);
        }
        return table;
    }

    /** a source over a relational read of a table of those columns; gives its output group */
    private static Group source(MappingImpl mapping, String name, Col... cols) {
        // The output ports are added before the read operation is built. The adapter fills dso
        // from a table named after the source, and the operation is stored under
        // DATA_SOURCE_OPERATION, where sourceAndTargetOperations expects convert to pass the same
        // object through.
        Transformation tx = new TransformationImpl(mapping, Transformation.Type.eDataSource, name);
        Group group = new GroupImpl(Group.GroupType.eOutputGroup, null, tx);
        for (Col col : cols) {
            group.addPort(new PortImpl.Builder(group, col.name()).setIsOutput(true).setType(col.type()).setPrecision(col.precision()).build());
        }
        ReadRelationalDataSourceOperation dso = DatasourceoperationIFactory.I_INSTANCE.createReadRelationalDataSourceOperation();
        new RelationalDSOAdapter().createReadRelationalDataSourceOperation(dso, table(name, cols), ODBC.typesystem);
        tx.setProperty(Transformation.DATA_SOURCE_OPERATION, dso);
        mapping.addTransformation(tx);
        return group;
    }

    /**
     * Registers the transformation before creating its single group. The group starts with no
     * ports, which come later from mapping.link or addPort.
     */
    private static Group group(MappingImpl mapping, Transformation.Type type, String name, Group.GroupType groupType) {
        Transformation tx = new TransformationImpl(mapping, type, name);
        mapping.addTransformation(tx);
        return new GroupImpl(groupType, null, tx);
    }

    /**
     * Every port made here is an output port. The expression may be null for ports that only carry
     * data.
     */
    private static void addPort(Group group, String name, DataType type, int precision, int scale, String expression) {
        group.addPort(new PortImpl.Builder(group, name).setIsOutput(true).setType(type).setPrecision(precision).setScale(scale)
                .setPortExpression(expression).build());
    }

    /** the links of the input mapping, as the platform mapping writes them */
    private static List<String> links(MappingImpl mapping) {
        // Renders each outgoing link as "FROM_TX.FROM_PORT > TO_TX.TO_PORT". The target
        // transformation is reached through port, then group, then transformation, so the list can
        // be compared with the converted mapping's links as plain strings.
        List<String> links = new ArrayList<String>();
        for (Transformation tx : mapping.getAllTransformation()) {
            for (Group group : tx.getGroups()) {
                // Groups without outgoing links are skipped when getOutputLinks returns null.
                if (mapping.getOutputLinks(group) == null) continue;
                for (Link link : mapping.getOutputLinks(group)) {
                    Port to = link.getToCol();
                    links.add(tx.getName() + "." + link.getFromCol().getName() + " > " + to.getParent().getParent().getName() + "." + to.getName());
                }
            }
        }
        return links;
    }

    /**
     * Accepts the mixed lists the tests compare: ports, structural features and transformation
     * fields. Any other item is cast to a metadata Type, so a list of something else would throw
     * ClassCastException.
     */
    private static List<String> names(List<?> items) {
        List<String> names = new ArrayList<String>();
        for (Object item : items) {
            if (item instanceof Port) names.add(((Port) item).getName());
            else if (item instanceof StructuralFeature) names.add(((StructuralFeature) item).getName());
            else if (item instanceof TransformationField) names.add(((TransformationField) item).getName());
            else names.add(((Type) item).getName());
        }
        return names;
    }

    private static AbstractTransformation tx(Mapping mapping, String name) {
        return mapping.getInstance(name).getTransformation();
    }

    private static List<String> kinds(Mapping mapping) {
        List<String> kinds = new ArrayList<String>();
        for (AbstractTransformation tx : mapping.getTransformations()) kinds.add(tx.getName() + ":" + tx.getKind());
        return kinds;
    }

    /**
     * The tests expect the run-time characteristic first in the list. Target and generic handler
     * configs are read from index 1 of its handlers.
     */
    private static RuntimeCharacteristic runtime(Mapping mapping) {
        return (RuntimeCharacteristic) mapping.getCharacteristics().get(0);
    }

    /** the features of the structured type of the transformation's only field */
    private static List<StructuralFeature> features(Mapping mapping, String txName) {
        // Sources and outputs are expected to convert to one field whose type is a ComplexType,
        // whose features mirror the ports.
        return ((ComplexType) tx(mapping, txName).getAllFields().get(0).getType()).getFeatures();
    }

    @Test
    void customerMappingConverts() {
        // The third argument reappears as the processedColumns property, and with these arguments
        // no hiveMapping key is expected.
        MappingImpl mapping = new MappingImpl("m_CUSTOMER", false, 3);
        Group src = source(mapping, "CUSTOMER", ID, NAME, CITY);
        Group exp = group(mapping, Transformation.Type.eExpression, "EXP", Group.GroupType.eInputOutputGroup);
        // Linking copies ID, NAME and CITY into EXP before NAME_LEN is added, so EXP ends up with
        // four ports in that order.
        mapping.link(src, exp);
        addPort(exp, "NAME_LEN", Platform.integerDT, 10, 0, "LENGTH(NAME)");
        Group out = group(mapping, Transformation.Type.eOutputTransformation, "OUT", Group.GroupType.eInputGroup);
        mapping.link(exp, out);

        Mapping converted = MappingConverter.convert(mapping);

        assertEquals("m_CUSTOMER", converted.getName());
        // Kinds are listed in the order the transformations were added, each with its converted
        // kind name.
        assertEquals(List.of("CUSTOMER:Source", "EXP:ExpressionTx", "OUT:Output"), kinds(converted));
        assertEquals(names(src.getAllPorts()), names(features(converted, "CUSTOMER")));
        // EXP converts to a single interface whose fields mirror its ports in order, including
        // type, precision, direction and expression.
        assertEquals(names(exp.getAllPorts()), names(tx(converted, "EXP").getTxInterfaces().get(0).getTxFields()));
        for (Port port : exp.getAllPorts()) {
            TransformationField field = tx(converted, "EXP").getTxInterfaces().get(0).getTxField(port.getName());
            assertEquals(List.of(port.getDatatype(), port.getPrecision(), port.isInput(), port.isOutput()),
                    List.of(field.getType(), field.getPrecision(), field.isInput(), field.isOutput()));
            assertEquals(port.getPortExpression(), field.getExpression());
        }
        // the output's one field nests a subtype with a feature per port
        StructuralFeature nested = features(converted, "OUT").get(0);
        assertEquals(names(out.getAllPorts()), names(((ComplexType) nested.getType()).getFeatures()));
        assertEquals(links(mapping), converted.getLinks());
        // Three links run from CUSTOMER into EXP, and four from EXP into OUT (the three copied
        // ports plus NAME_LEN), giving 7.
        assertEquals(7, converted.getLinks().size());
        assertEquals(3, converted.getProperties().get("processedColumns"));
        assertFalse(converted.getProperties().containsKey("hiveMapping"));
    }

    @Test
    void aggregatorAndJoinerConvert() {
        MappingImpl mapping = new MappingImpl("m_ORDERS");
        Group orders = source(mapping, "ORDERS", new Col("CUST_ID", Platform.integerDT, ODBC.integerDT, 10),
                new Col("AMOUNT", Platform.decimalDT, ODBC.decimalDT, 12));
        Group agg = group(mapping, Transformation.Type.eAggregator, "AGG", Group.GroupType.eInputOutputGroup);
        mapping.link(orders, agg);
        // Index 0 is CUST_ID, the first port copied from ORDERS, so the aggregate groups by
        // customer. The converted field marks this only by having a groupBy settings key.
        agg.getAllPorts().get(0).setIsGroupBy(true);
        addPort(agg, "TOTAL", Platform.decimalDT, 12, 2, "SUM(AMOUNT)");
        Group customers = source(mapping, "CUSTOMER", ID, NAME);
        Transformation joiner = new TransformationImpl(mapping, Transformation.Type.eJoiner, "JNR");
        // The group names master and detail reappear as the converted interfaces Master and
        // Detail, and the unnamed output group as Output.
        Group master = new GroupImpl(Group.GroupType.eInputOutputGroup, "master", joiner);
        Group detail = new GroupImpl(Group.GroupType.eInputOutputGroup, "detail", joiner);
        Group joined = new GroupImpl(Group.GroupType.eOutputGroup, null, joiner);
        mapping.addTransformation(joiner);
        mapping.link(agg, master);
        mapping.link(customers, detail);
        // Each side's ports are flagged as master or not and duplicated into the joined group, so
        // it holds CUST_ID, AMOUNT, TOTAL, ID and NAME.
        for (Group side : List.of(master, detail)) {
            for (Port port : side.getAllPorts()) {
                port.setIsMaster(side == master);
                addPort(joined, port.getName(), port.getDatatype(), port.getPrecision(), port.getScale(), null);
            }
        }
        // The two lists are paired by position into the join condition, giving CUST_ID=ID here.
        joiner.setProperty("LEFT_JOINS", List.of("CUST_ID"));
        joiner.setProperty("RIGHT_JOINS", List.of("ID"));
        mapping.link(joined, group(mapping, Transformation.Type.eOutputTransformation, "OUT", Group.GroupType.eInputGroup));

        Mapping converted = MappingConverter.convert(mapping);

        assertEquals(List.of("ORDERS:Source", "AGG:Aggregator", "CUSTOMER:Source", "JNR:Joiner", "OUT:Output"), kinds(converted));
        AbstractTransformation aggTx = tx(converted, "AGG");
        // The aggregator gets a cacheDir setting the input never sets.
        assertEquals("$PMCacheDir", aggTx.getSettings().get("cacheDir"));
        for (Port port : agg.getAllPorts()) {
            TransformationField field = aggTx.getTxInterfaces().get(0).getTxField(port.getName());
            assertEquals(List.of(port.getDatatype(), port.getPrecision(), port.getScale(), port.isGroupBy()),
                    List.of(field.getType(), field.getPrecision(), field.getScale(), field.getSettings().containsKey("groupBy")));
            assertEquals(port.getPortExpression(), field.getExpression());
        }
        AbstractTransformation jnr = tx(converted, "JNR");
        assertEquals("CUST_ID=ID", jnr.getSettings().get("joinCondition"));
        // None of the join type, scope or sorted flags checked here is set on the input, so they
        // are values the converter supplies itself.
        assertEquals(JoinTypeKind.fullOuterJoin, jnr.getSettings().get("joinType"));
        assertEquals(TransformationScope.allInput, jnr.getSettings().get("scope"));
        assertEquals(List.of(true, true), List.of(jnr.getSettings().get("masterDataSorted"), jnr.getSettings().get("detailDataSorted")));
        assertEquals(names(joined.getAllPorts()), names(jnr.getTxInterface("Output").getTxFields()));
        assertEquals(names(detail.getAllPorts()), names(jnr.getTxInterface("Detail").getTxFields()));
        assertEquals(names(master.getAllPorts()), names(jnr.getTxInterface("Master").getTxFields()));
        assertEquals(links(mapping), converted.getLinks());
    }

    @Test
    void sourceAndTargetOperations() {
        MappingImpl mapping = new MappingImpl("m_COPY");
        Group src = source(mapping, "CUSTOMER", ID, NAME);
        Transformation srcTx = src.getParent();
        // convert is expected to write the SQL override into the source's existing read operation
        // as its query, rather than make a new operation.
        srcTx.setProperty(Transformation.SQL_OVERRIDE, "SELECT ID, NAME FROM CUSTOMER");
        Group tgt = group(mapping, Transformation.Type.eTargetTransformation, "T_CUST", Group.GroupType.eInputGroup);
        Table table = table("CUSTOMER_COPY", ID, NAME);
        ConnectInfo connectInfo = new ConnectInfo();
        connectInfo.setName("warehouse");
        tgt.getParent().setProperty(Transformation.TARGET_TABLE, table);
        tgt.getParent().setProperty(Transformation.TARGET_CONNECT_INFO, connectInfo);
        mapping.link(src, tgt);

        Mapping converted = MappingConverter.convert(mapping);

        ReadRelationalDataSourceOperation read = (ReadRelationalDataSourceOperation) srcTx.getPropertyMap().get(Transformation.DATA_SOURCE_OPERATION);
        assertSame(read, tx(converted, "CUSTOMER").getSettings().get("dataSourceOperation"));
        assertEquals(srcTx.getPropertyMap().get(Transformation.SQL_OVERRIDE), read.getSqlQuery());
        // a target table gives a new normal-load write of that table over the target connection
        WriteRelationalDataSourceOperation write = (WriteRelationalDataSourceOperation) tx(converted, "T_CUST").getSettings().get("dataSourceOperation");
        assertEquals(List.of("CUSTOMER_COPY", LoadTypeEnum.Normal), List.of(write.getName(), write.getLoadType()));
        assertSame(table, write.getTableDefinitions().get(0));
        // Handler 1 is the target config. Its reject file is the target transformation name plus
        // ".bad", so T_CUST gives T_CUST.bad.
        TargetTxHandlerConfig config = (TargetTxHandlerConfig) runtime(converted).getHandlers().get(1);
        assertSame(connectInfo, config.getDsoRuntimeConfig().getConnectInfo());
        assertEquals("T_CUST.bad", config.getRejectFile());
        assertSame(tx(converted, "T_CUST"), config.getTxInstance().getTransformation());
        assertEquals(links(mapping), converted.getLinks());

        // without a target table the given operation is written, with its write capability's connection
        WriteRelationalDataSourceOperation given = DatasourceoperationIFactory.I_INSTANCE.createWriteRelationalDataSourceOperation();
        RelationalDSOAdapter adapter = new RelationalDSOAdapter();
        adapter.createWriteRelationalDataSourceOperation(given, table, ODBC.typesystem);
        // createRuntimeConfig gives the operation a default config. With no target table, the
        // handler uses that first default config instead of a connect info.
        adapter.createRuntimeConfig("staging", given);
        // Removing TARGET_TABLE is what switches convert from building a new write operation to
        // using the given one.
        tgt.getParent().getPropertyMap().remove(Transformation.TARGET_TABLE);
        tgt.getParent().setProperty(Transformation.DATA_SOURCE_OPERATION, given);
        converted = MappingConverter.convert(mapping);
        assertSame(given, tx(converted, "T_CUST").getSettings().get("dataSourceOperation"));
        assertSame(given.getDefaultConfigs().get(0), ((TargetTxHandlerConfig) runtime(converted).getHandlers().get(1)).getDsoRuntimeConfig());
    }

    @Test
    void filterConditionAndGenericProperties() {
        MappingImpl mapping = new MappingImpl("m_UNPIVOT");
        Group src = source(mapping, "CUSTOMER", ID, NAME);
        Group filter = group(mapping, Transformation.Type.eFilter, "FIL", Group.GroupType.eInputOutputGroup);
        // The condition text is copied unchanged into the filterCondition setting.
        filter.getParent().setProperty(Transformation.FILTER_CONDITION, "ID > 100");
        mapping.link(src, filter);
        // A custom transformation with two named groups. Its ports come from addPort on the output
        // side and from the link from FIL on the input side.
        Transformation generic = new TransformationImpl(mapping, Transformation.Type.eCustomTransformation, "UNPIVOT");
        Group in = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup", generic);
        Group outGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup", generic);
        addPort(outGroup, "FIELD_VALUE_out1", Platform.stringDT, 255, 0, null);
        // These four properties are split by the converter: some move to the handler config, one
        // is dropped and one is copied.
        generic.setProperty(Transformation.MODULE_NAME, "pmdpunpivoter");
        generic.setProperty(Transformation.FUNCTION_NAME, "dpunpivoter");
        generic.setProperty(Transformation.PARTITION_POINT_ENABLED, "true");
        generic.setProperty(Transformation.SORTED_INPUT, "false");
        mapping.addTransformation(generic);
        mapping.link(filter, in);

        Mapping converted = MappingConverter.convert(mapping);

        assertEquals("ID > 100", tx(converted, "FIL").getSettings().get("filterCondition"));
        AbstractTransformation genericTx = tx(converted, "UNPIVOT");
        // the module and function go to the handler config and leave the properties; the partition point is not copied
        assertEquals("false", genericTx.getSettings().get(Transformation.SORTED_INPUT));
        // The property is removed from the input transformation itself, so convert changes its
        // argument and a second call would see it gone.
        assertFalse(generic.getPropertyMap().containsKey(Transformation.MODULE_NAME));
        assertFalse(genericTx.getSettings().containsKey(Transformation.PARTITION_POINT_ENABLED));
        assertFalse(genericTx.getSettings().containsKey(Transformation.FUNCTION_NAME));
        GenericTxHandlerConfig config = (GenericTxHandlerConfig) runtime(converted).getHandlers().get(1);
        assertEquals(List.of("pmdpunpivoter", "dpunpivoter"), List.of(config.getModuleName(), config.getFunctionName()));
        // each field takes its direction from its group
        TransformationDataInterface input = genericTx.getTxInterface("InputGroup");
        TransformationDataInterface output = genericTx.getTxInterface("OutputGroup");
        // The interfaces take their direction from the group types: the input group is input-only
        // and the output group output-only.
        assertEquals(List.of(true, false, false, true), List.of(input.isInput(), input.isOutput(), output.isInput(), output.isOutput()));
        // NAME arrived in InputGroup through the link from FIL.
        assertEquals(List.of(true, false), List.of(input.getTxField("NAME").isInput(), input.getTxField("NAME").isOutput()));
        assertEquals(links(mapping), converted.getLinks());

        // Adding a property whose value is not a String makes the next convert throw
        // ClassCastException.
        generic.setProperty("MAX_ROWS", 10);
        assertThrows(ClassCastException.class, () -> MappingConverter.convert(mapping));
    }

    @Test
    void joinConditionPairsLeftWithRight() {
        // A joiner with no groups or ports is enough to test how the join condition is built.
        MappingImpl mapping = new MappingImpl("m_JOIN");
        Transformation joiner = new TransformationImpl(mapping, Transformation.Type.eJoiner, "JNR");
        mapping.addTransformation(joiner);
        joiner.setProperty("LEFT_JOINS", List.of("A", "B"));
        joiner.setProperty("RIGHT_JOINS", List.of("X", "Y", "Z"));
        // Pairs are taken over the left list: A=X and B=Y, joined by AND, while the extra right
        // name Z is ignored.
        assertEquals("A=X AND B=Y", tx(MappingConverter.convert(mapping), "JNR").getSettings().get("joinCondition"));
        joiner.setProperty("RIGHT_JOINS", List.of("X"));
        // With one right name for two left names, pairing B finds no partner and
        // IndexOutOfBoundsException is expected.
        assertThrows(IndexOutOfBoundsException.class, () -> MappingConverter.convert(mapping));
        joiner.getPropertyMap().remove("LEFT_JOINS");
        // With no LEFT_JOINS property at all, conversion throws NullPointerException.
        assertThrows(NullPointerException.class, () -> MappingConverter.convert(mapping));
    }

    /** a rule mapplet taking IN_NAME and giving OUT_NAME */
    private static Mapping mapplet(MappletInputTx inTx) {
        // The caller passes the input transformation so the test can inspect it after conversion.
        // Inside, IN_NAME is the only input field and OUT_NAME the only output field.
        Mapping mapplet = new Mapping("mplt_rule");
        MappletInputInterface inInterface = new MappletInputInterface("Input");
        inInterface.getTxFields().add(new MappletInputField("IN_NAME", Platform.stringDT, 40, 0));
        inTx.getTxInterfaces().add(inInterface);
        mapplet.addInstance(inTx);
        MappletOutputTx outTx = new MappletOutputTx("Output");
        MappletOutputInterface outInterface = new MappletOutputInterface("Output");
        outInterface.getTxFields().add(new MappletOutputField("OUT_NAME", Platform.stringDT, 40, 0));
        outTx.getTxInterfaces().add(outInterface);
        mapplet.addInstance(outTx);
        return mapplet;
    }

    @Test
    void mappletFieldsFollowTheInnerMapplet() {
        MappingImpl mapping = new MappingImpl("m_RULE");
        Group src = source(mapping, "CUSTOMER", ID, NAME);
        Group mplt = group(mapping, Transformation.Type.eMapplet, "MPLT", Group.GroupType.eInputOutputGroup);
        MappletInputTx inTx = new MappletInputTx("Input");
        Mapping mapplet = mapplet(inTx);
        mplt.getParent().setProperty(Transformation.MAPPLET, mapplet);
        // Creates IN_NAME on the mapplet group, linked from the source's NAME. Clearing its output
        // flag makes it input-only, like the inner input field.
        mapping.createAndLink(src, mplt, "NAME", "IN_NAME").setIsOutput(false);
        addPort(mplt, "OUT_NAME", Platform.stringDT, 40, 0, null);
        mapping.link(mplt, group(mapping, Transformation.Type.eOutputTransformation, "OUT", Group.GroupType.eInputGroup));

        Mapping converted = MappingConverter.convert(mapping);

        AbstractTransformation mpltTx = tx(converted, "MPLT");
        // The mapplet setting holds the inner mapping's name, not the mapping object.
        assertEquals("mplt_rule", mpltTx.getSettings().get("mapplet"));
        TransformationDataInterface fields = mpltTx.getTxInterfaces().get(0);
        assertEquals(List.of("IN_NAME", "OUT_NAME"), names(fields.getTxFields()));
        assertEquals(List.of(true, false, false, true), List.of(fields.getTxField("IN_NAME").isInput(),
                fields.getTxField("IN_NAME").isOutput(), fields.getTxField("OUT_NAME").isInput(), fields.getTxField("OUT_NAME").isOutput()));
        // once the mapplet gives something out, its interface no longer counts as input
        assertFalse(fields.isInput());
        // Conversion fills the inner input transformation's first interface cardinality with its
        // own input interface.
        assertEquals(List.of(inTx.getInputInterfaces().get(0)), inTx.getInterfaceCardinalities().get(0).getDataInterfaces());
        assertEquals(links(mapping), converted.getLinks());

        // IN_ID has no matching field in the inner mapplet's input interface, so conversion throws
        // NullPointerException.
        mapping.createAndLink(src, mplt, "ID", "IN_ID");
        assertThrows(NullPointerException.class, () -> MappingConverter.convert(mapping));
    }

    @Test
    void outputsShareOneTypeLibrary() {
        MappingImpl mapping = new MappingImpl("m_TWO_OUTPUTS");
        Group src = source(mapping, "CUSTOMER", ID, NAME, CITY);
        mapping.link(src, group(mapping, Transformation.Type.eOutputTransformation, "OUT1", Group.GroupType.eInputGroup));
        mapping.link(src, group(mapping, Transformation.Type.eOutputTransformation, "OUT2", Group.GroupType.eInputGroup));
        // Unlike customerMappingConverts, this flag is expected to appear as a true hiveMapping
        // property.
        mapping.setHiveMapping(true);

        Mapping converted = MappingConverter.convert(mapping);

        TypeLibrary library = converted.getDefinedLibraries();
        assertEquals("m_TWO_OUTPUTS", library.getName());
        // Each output adds a type named after itself, followed by its Subtype, in output order, to
        // one library named after the mapping.
        assertEquals(List.of("OUT1", "OUT1Subtype", "OUT2", "OUT2Subtype"), names(library.getTypes()));
        // one operation characteristic after the run-time one, holding the last output's type
        assertEquals(2, converted.getCharacteristics().size());
        OperationCharacteristic operation = (OperationCharacteristic) converted.getCharacteristics().get(1);
        // Index 2 is OUT2, the last output's type, which the single operation characteristic is
        // expected to hold.
        assertSame(library.getTypes().get(2), operation.getOutputType());
        // The nested field of an output is expected to carry an upper bound of 1000000.
        assertEquals(1000000, features(converted, "OUT2").get(0).getUpper());
        assertEquals(links(mapping), converted.getLinks());
        assertEquals(true, converted.getProperties().get("hiveMapping"));
    }

    @Test
    void linkToATransformationOutsideTheMappingFails() {
        MappingImpl mapping = new MappingImpl("m_CUSTOMER");
        Group src = source(mapping, "CUSTOMER", ID);
        // stray is linked but never passed to addTransformation, so conversion throws
        // NullPointerException when it meets the link.
        Transformation stray = new TransformationImpl(mapping, Transformation.Type.eExpression, "EXP");
        mapping.link(src, new GroupImpl(Group.GroupType.eInputOutputGroup, null, stray));
        assertThrows(NullPointerException.class, () -> MappingConverter.convert(mapping));
    }
}
