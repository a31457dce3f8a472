// Stand-in for the semantic layer's relational read: a new platform read of the table, named as given, whose
// columns are of the type system given, configured with the connection given.
package com.valmeto.products.semanticlayer.adapter.relational;

import com.valmeto.adapters.sdoadapter.relational.RelationalDSOAdapter;
import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.typesystem.TypeSystem;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;
import com.valmeto.metadata.relational.datasourceoperation.DatasourceoperationIFactory;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.products.semanticlayer.interfaces.SemanticReadRelationalDataSourceOperation;
import com.valmeto.products.semanticlayer.interfaces.SemanticTable;

import java.util.List;

public class SemanticReadRelationalDataSourceOperationImpl implements SemanticReadRelationalDataSourceOperation {
    private final ReadRelationalDataSourceOperation dso = DatasourceoperationIFactory.I_INSTANCE.createReadRelationalDataSourceOperation();

    public SemanticReadRelationalDataSourceOperationImpl(String name, SemanticTable table, ConnectInfo connectInfo, TypeSystem typeSystem) {
        RelationalDSOAdapter adapter = new RelationalDSOAdapter();
        adapter.createReadRelationalDataSourceOperation(dso, table.getAdaptee(), typeSystem);
        adapter.createRuntimeConfig(connectInfo, dso);
        dso.setName(name);
    }

    public ReadRelationalDataSourceOperation getAdaptee() {
        return dso;
    }

    public List<ComplexType> getOwnedCapabilityTypes() {
        return dso.getOwnedCapabilityTypes();
    }

    public void setSqlQuery(String sqlQuery) {
        dso.setSqlQuery(sqlQuery);
    }
}
