// Stand-in for the profiling service's common utility: facts about records, data source operations and
// connections, each worked out from its arguments, and recorders of what the run-time is asked to do with
// a platform mapping.
package com.valmeto.profiling.common.util;

import com.valmeto.adapters.sdoadapter.relational.RelationalDSOAdapter;
import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.datasourceoperation.ReadCapability;
import com.valmeto.metadata.common.datasourceoperation.util.impl.DSOUtilsImpl;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.sourcespec.SourceSpec;
import com.valmeto.metadata.common.sourcespec.dataobject.CDOSourceSpec;
import com.valmeto.metadata.common.sourcespec.datasourceoperation.DSOSourceSpec;
import com.valmeto.metadata.common.sourcespec.mapplet.MappletSourceSpec;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.profile.AbstractFunctionDefinition;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.relational.connectinfo.DB2NativeConnectInfo;
import com.valmeto.metadata.relational.connectinfo.OracleNativeConnectInfo;
import com.valmeto.metadata.relational.connectinfo.QuoteCharEnum;
import com.valmeto.metadata.relational.connectinfo.RelationalConnectInfo;
import com.valmeto.metadata.relational.connectinfo.SQLServerNativeConnectInfo;
import com.valmeto.metadata.relational.datasourceoperation.DatasourceoperationIFactory;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.metadata.relational.sourcespec.TableSourceSpec;
import com.valmeto.metadata.seed.odbc.ODBC;

import java.util.List;

public final class ProfileCommonUtility {
    private ProfileCommonUtility() {
    }

    public static void setProcessedColumns(Mapping mapping, int processedColumns) {
        mapping.getProperties().put("processedColumns", processedColumns);
    }

    public static void setDTMTestRows(Mapping mapping, int testRows) {
        mapping.getProperties().put("dtmTestRows", testRows);
    }

    /** only records the request; no licence is granted here */
    public static void enableDQOverrideLicense(Mapping mapping) {
        mapping.getProperties().put("dqOverrideLicenseRequested", true);
    }

    public static void setHiveMapping(Mapping mapping) {
        mapping.getProperties().put("hiveMapping", true);
    }

    public static void enableDTMOptimization(Mapping mapping) {
        mapping.getProperties().put("dtmOptimization", true);
    }

    /** the operation the record is read through: its own, or a read of its table; null for mapplets and data objects */
    public static DataSourceOperation getDSO(ProfileableRecord record) {
        SourceSpec spec = record.getSourceSpec();
        if (spec instanceof DSOSourceSpec) return ((DSOSourceSpec) spec).getSourceDso();
        if (spec instanceof TableSourceSpec) return createDSOForTableSourceSpec((TableSourceSpec) spec);
        return null;
    }

    /** a relational read of the spec's table, configured with the table's connection */
    public static DataSourceOperation createDSOForTableSourceSpec(TableSourceSpec spec) {
        ReadRelationalDataSourceOperation dso = DatasourceoperationIFactory.I_INSTANCE.createReadRelationalDataSourceOperation();
        RelationalDSOAdapter adapter = new RelationalDSOAdapter();
        adapter.createReadRelationalDataSourceOperation(dso, spec.getSourceTable(), ODBC.typesystem);
        adapter.createRuntimeConfig(spec.getSourceTable().getConnectionName(), dso);
        return dso;
    }

    /** the features the spec's source gives */
    public static List<StructuralFeature> getListOfStructuralFeature(SourceSpec spec) {
        if (spec instanceof CDOSourceSpec) {
            return ((CDOSourceSpec) spec).getSourceCdo().getDataObject().getDataObjectType().getFeatures();
        }
        DataSourceOperation dso = spec instanceof TableSourceSpec ? createDSOForTableSourceSpec((TableSourceSpec) spec)
                : ((DSOSourceSpec) spec).getSourceDso();
        return ((ComplexType) dso.getOwnedCapabilityTypes().get(0)).getFeatures();
    }

    /** mapplet and data object sources name their fields by feature name, the others by physical name */
    public static boolean isUseMangledName(SourceSpec spec) {
        return spec instanceof MappletSourceSpec || spec instanceof CDOSourceSpec;
    }

    /** the name of what the record reads: its table, operation, mapplet or data object */
    public static String getSourceName(ProfileableRecord record) {
        SourceSpec spec = record.getSourceSpec();
        if (spec instanceof TableSourceSpec) return ((TableSourceSpec) spec).getSourceTable().getName();
        if (spec instanceof DSOSourceSpec) return ((DSOSourceSpec) spec).getSourceDso().getName();
        if (spec instanceof MappletSourceSpec) return ((MappletSourceSpec) spec).getSourceMapplet().getName();
        return ((CDOSourceSpec) spec).getSourceCdo().getName();
    }

    /** the identity of what the record reads */
    public static String getDatasourceIdentity(ProfileableRecord record) {
        SourceSpec spec = record.getSourceSpec();
        Object source = spec instanceof TableSourceSpec ? ((TableSourceSpec) spec).getSourceTable()
                : spec instanceof DSOSourceSpec ? ((DSOSourceSpec) spec).getSourceDso()
                : spec instanceof MappletSourceSpec ? ((MappletSourceSpec) spec).getSourceMapplet()
                : ((CDOSourceSpec) spec).getSourceCdo();
        IMFRuntime runtime = IMFRuntime.getInstance();
        return runtime.identityToString(runtime.getIObjectInfo(source).getIdentity());
    }

    public static boolean isRelationalConnection(ProfileableRecord record) {
        return record.getSourceSpec() instanceof TableSourceSpec || isRelationalDSO(getDSO(record));
    }

    public static boolean isRelationalDSO(DataSourceOperation dso) {
        return dso instanceof ReadRelationalDataSourceOperation;
    }

    /** a relational read of a query rather than of tables */
    public static boolean isRelationalQueryTable(DataSourceOperation dso) {
        return dso instanceof ReadRelationalDataSourceOperation && ((ReadRelationalDataSourceOperation) dso).getQueryRecord() != null;
    }

    /** a relational read that joins more than one table */
    public static boolean isMultiInstanceDSO(DataSourceOperation dso) {
        return dso instanceof ReadRelationalDataSourceOperation && ((ReadRelationalDataSourceOperation) dso).getTableDefinitions().size() > 1;
    }

    public static boolean isODBCConnection(DataSourceOperation dso) {
        ConnectInfo connectInfo = getConnectInfo(dso);
        return connectInfo != null && "ODBC".equalsIgnoreCase(connectInfo.getConnectionType());
    }

    /** the database type of the connection the operation reads through */
    public static String getSourceDBType(DataSourceOperation dso) {
        return getDbType(getConnectInfo(dso));
    }

    /** Oracle, DB2 or MSSqlServer for their native connections, else null */
    public static String getDbType(ConnectInfo connectInfo) {
        if (connectInfo instanceof OracleNativeConnectInfo) return "Oracle";
        if (connectInfo instanceof DB2NativeConnectInfo) return "DB2";
        if (connectInfo instanceof SQLServerNativeConnectInfo) return "MSSqlServer";
        return null;
    }

    public static QuoteCharEnum getQuoteCharEnum(ConnectInfo connectInfo) {
        return connectInfo instanceof RelationalConnectInfo ? ((RelationalConnectInfo) connectInfo).getQuoteChar() : QuoteCharEnum.QUOTE_EMPTY;
    }

    public static boolean isMixedCaseEnabled(ConnectInfo connectInfo) {
        return connectInfo instanceof RelationalConnectInfo && ((RelationalConnectInfo) connectInfo).isMixedCaseEnabled();
    }

    public static String getOriginatingFunctionName(FunctionDefinition function) {
        return function instanceof AbstractFunctionDefinition ? ((AbstractFunctionDefinition) function).getOriginatingFunctionName() : null;
    }

    public static boolean isAutoProfileTask(ProfileTask task) {
        return task.isAutoProfile();
    }

    /** whether a record of the task is read through a Hive connection */
    public static boolean isHiveProfileTask(ProfileTask task) {
        for (ProfileableRecord record : task.getProfileableRecords()) {
            ConnectInfo connectInfo = getConnectInfo(getDSO(record));
            if (connectInfo != null && "Hive".equalsIgnoreCase(connectInfo.getConnectionType())) return true;
        }
        return false;
    }

    private static ConnectInfo getConnectInfo(DataSourceOperation dso) {
        ReadCapability read = dso == null ? null : DSOUtilsImpl.getInstance().getReadSignature(dso);
        return read == null || read.getDefaultConfig() == null ? null : read.getDefaultConfig().getConnectInfo();
    }
}
