/*
 * Builds the inputs that drill-down and export generators receive, plus helpers that read a
 * generated Mapping back. customer builds CUSTOMER over a TableSourceSpec, not a relational read,
 * and adds its fields without setting them profileable. cityFilter fills any drill-down filter
 * with a fresh customer record, a function type and one row matching a CITY value. staged adds
 * result keys and an iterative condition to such a filter. warehouse wraps a SQL Server connection
 * in a schema. kinds, tx, fieldNames and link turn a generated mapping into kind lists,
 * transformations, field names and link strings for assertions.
 */
package com.valmeto.profiling.mapping.drilldown;

import com.valmeto.metadata.common.mapping.Instance;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.profile.FilterCriteria;
import com.valmeto.metadata.profile.FunctionType;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.relational.connectinfo.SQLServerNativeConnectInfo;
import com.valmeto.metadata.relational.datarecord.Column;
import com.valmeto.metadata.relational.datarecord.DatarecordIFactory;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.relational.sourcespec.TableSourceSpec;
import com.valmeto.metadata.seed.odbc.ODBC;
import com.valmeto.profiling.services.model.AbstractResultsDrilldownFilter;
import com.valmeto.profiling.services.model.FilterColumnValue;
import com.valmeto.profiling.services.model.FilterRowDetails;
import com.valmeto.profiling.services.model.ProfileResultsIdentifier;
import com.valmeto.profiling.services.model.StagedResultsDrilldownFilter;
import com.valmeto.profiling.services.model.TargetConnectInfo;

import java.util.List;
import java.util.stream.Collectors;

/** The records, filters and connections a profiling service hands to the drill-down and export generators. */
public final class DrilldownFixtures {
    private DrilldownFixtures() {
    }

    public static Column column(String name, DataType type, int precision) {
        // Built through the factory; only name, type and precision are set.
        Column column = DatarecordIFactory.I_INSTANCE.createColumn();
        column.setName(name);
        column.setType(type);
        column.setPrecision(precision);
        return column;
    }

    /** CUSTOMER (ID, NAME, CITY) read through a table source spec, a field per column */
    public static ProfileableRecord customer() {
        Table table = DatarecordIFactory.I_INSTANCE.createTable();
        table.setName("CUSTOMER");
        // Three columns in fixed order, and the record's fields follow that order.
        table.getColumns().addAll(List.of(column("ID", ODBC.integerDT, 10), column("NAME", ODBC.varcharDT, 40),
                column("CITY", ODBC.varcharDT, 30)));
        TableSourceSpec spec = new TableSourceSpec();
        spec.setSourceTable(table);
        ProfileableRecord record = new ProfileableRecord();
        record.setName("CUSTOMER");
        record.setSourceSpec(spec);
        for (Column column : table.getColumns()) {
            record.getProfileableFields().add(new ProfileableField(record, column.getName()));
        }
        return record;
    }

    /** the filter over CUSTOMER for the rows where CITY has the value */
    public static <F extends AbstractResultsDrilldownFilter> F cityFilter(F filter, FunctionType type, String city) {
        // Each call builds a new customer record, so filters never share a record or its
        // drill-down list.
        filter.setProfileableRecord(customer());
        filter.setFunctionType(type);
        FilterRowDetails row = new FilterRowDetails();
        // The row holds one column value, for CITY, set to the given city.
        row.getColValues().add(new FilterColumnValue("CITY", city, false));
        filter.getFilterValue().getFilterRows().add(row);
        return filter;
    }

    /**
     * The keys are given in the order version, run, function.
     */
    public static ProfileResultsIdentifier keys(long version, long run, long function) {
        ProfileResultsIdentifier keys = new ProfileResultsIdentifier();
        keys.setProfileVersionKey(version);
        keys.setProfileRunKey(run);
        keys.setProfileFunctionKey(function);
        return keys;
    }

    /** a staged drill-down into CITY of run 3 of version 12, the record holding the iterative condition */
    public static StagedResultsDrilldownFilter staged(String city, String condition) {
        // Uses distinct value count as the function type, and keys version 12, run 3, function 7.
        StagedResultsDrilldownFilter filter = cityFilter(new StagedResultsDrilldownFilter(), FunctionType.DVC, city);
        filter.setProfileResultsIdentifier(keys(12, 3, 7));
        FilterCriteria criteria = new FilterCriteria();
        criteria.setCondition(condition);
        // The condition goes on the filter's own record; because that record was made fresh by
        // cityFilter, no other filter sees it.
        filter.getProfileableRecord().getDrilldownFilters().add(criteria);
        return filter;
    }

    /** the profiling warehouse on SQL Server, in the schema given */
    public static TargetConnectInfo warehouse(String schema) {
        SQLServerNativeConnectInfo connectInfo = new SQLServerNativeConnectInfo();
        connectInfo.setName("PWH");
        // The schema is the only part the caller chooses; the connection name is always PWH.
        connectInfo.setSchemaName(schema);
        return new TargetConnectInfo(connectInfo);
    }

    public static List<String> kinds(Mapping mapping) {
        return mapping.getTransformations().stream().map(AbstractTransformation::getKind).collect(Collectors.toList());
    }

    /** the transformation of the i-th instance */
    public static AbstractTransformation tx(Mapping mapping, int i) {
        // Goes through the instance list, so i counts instances, which can differ from the
        // position in getTransformations.
        return mapping.getInstances().get(i).getTransformation();
    }

    public static List<String> fieldNames(AbstractTransformation tx) {
        return tx.getAllFields().stream().map(TransformationField::getName).collect(Collectors.toList());
    }

    /** the link from a field of the i-th instance to a field of the j-th, as the mapping lists it */
    public static String link(Mapping mapping, int i, String from, int j, String to) {
        List<Instance> instances = mapping.getInstances();
        // Uses the same "instance.field > instance.field" form as the mapping's links; link(m, 0,
        // "CITY", 1, "CITY") names the CITY link from the first instance to the second.
        return instances.get(i).getName() + "." + from + " > " + instances.get(j).getName() + "." + to;
    }
}
