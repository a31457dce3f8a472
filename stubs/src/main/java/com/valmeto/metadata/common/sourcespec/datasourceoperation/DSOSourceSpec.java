// Stand-in for a source spec that reads through a data source operation.
package com.valmeto.metadata.common.sourcespec.datasourceoperation;

import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.sourcespec.SourceSpec;

public class DSOSourceSpec extends SourceSpec {
    private DataSourceOperation sourceDso;

    public DataSourceOperation getSourceDso() {
        return sourceDso;
    }

    public void setSourceDso(DataSourceOperation sourceDso) {
        this.sourceDso = sourceDso;
    }
}
