// Stand-in for the platform's relational adapter: fills a read or write operation from a table, and gives
// it the run-time configuration of a connection.
package com.valmeto.adapters.sdoadapter.relational;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.datasourceoperation.Capability;
import com.valmeto.metadata.common.datasourceoperation.ReadCapability;
import com.valmeto.metadata.common.datasourceoperation.WriteCapability;
import com.valmeto.metadata.common.dsoconfig.DSORuntimeConfig;
import com.valmeto.metadata.common.types.Type;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.TypeSystem;
import com.valmeto.metadata.common.typesystem.directmaps.util.DirectMapUtils;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.relational.datarecord.Column;
import com.valmeto.metadata.relational.datarecord.RelationalRecord;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.metadata.relational.datasourceoperation.RelationalField;
import com.valmeto.metadata.relational.datasourceoperation.RelationalDataSourceOperation;
import com.valmeto.metadata.relational.datasourceoperation.WriteRelationalDataSourceOperation;
import com.valmeto.metadata.relational.dsoconfig.impl.RelationalDSORuntimeConfigImpl;
import com.valmeto.metadata.seed.platform.Platform;

public class RelationalDSOAdapter {

    public void createReadRelationalDataSourceOperation(ReadRelationalDataSourceOperation dso, RelationalRecord table, TypeSystem typeSystem) {
        fill(dso, table, typeSystem, new ReadCapability());
    }

    public void createWriteRelationalDataSourceOperation(WriteRelationalDataSourceOperation dso, Table table, TypeSystem typeSystem) {
        fill(dso, table, typeSystem, new WriteCapability());
    }

    /**
     * The operation is named after the table and carries a record type with a feature per column, typed in
     * the platform's type system; each column becomes a field of the operation. The columns keep their types,
     * of the type system given.
     */
    private static void fill(RelationalDataSourceOperation dso, RelationalRecord table, TypeSystem typeSystem, Capability capability) {
        dso.setName(table.getName());
        dso.setTypeSystem(typeSystem);
        dso.getTableDefinitions().add(table);
        ComplexType recordType = (ComplexType) ComplexType.ICLASS.create();
        recordType.setName(table.getName());
        for (Column column : table.getColumns()) {
            StructuralFeature feature = new StructuralFeature(column.getName(), platformType(typeSystem, column.getType()),
                    column.getPrecision(), column.getScale());
            recordType.getFeatures().add(feature);
            dso.getRelationalFields().add(new RelationalField(column, feature));
        }
        dso.getOwnedCapabilityTypes().add(recordType);
        dso.getOperations().add(capability);
    }

    private static Type platformType(TypeSystem typeSystem, Type type) {
        return DirectMapUtils.INSTANCE.findBestDataType(typeSystem, (DataType) type, Platform.typesystem);
    }

    public void createRuntimeConfig(ConnectInfo connectInfo, RelationalDataSourceOperation dso) {
        addConfig(dso, new RelationalDSORuntimeConfigImpl(connectInfo, null));
    }

    public void createRuntimeConfig(String connectionName, RelationalDataSourceOperation dso) {
        addConfig(dso, new RelationalDSORuntimeConfigImpl(null, connectionName));
    }

    /** the configuration becomes the operation's and the default of each of its capabilities */
    private static void addConfig(RelationalDataSourceOperation dso, DSORuntimeConfig config) {
        dso.getDefaultConfigs().add(config);
        for (Capability capability : dso.getOperations()) {
            capability.setDefaultConfig(config);
        }
    }
}
