// Stand-in for the run-time handler config of a transformation instance: the instance it configures and the
// adapter selected for it.
package com.valmeto.metadata.common.txhandlerconfig;

import com.valmeto.metadata.common.datasourceoperation.DataAdapter;
import com.valmeto.products.semanticlayer.interfaces.SemanticInstance;

public abstract class TxHandlerConfig {
    private SemanticInstance txInstance;
    private DataAdapter selectedAdapter;

    public SemanticInstance getTxInstance() {
        return txInstance;
    }

    public void setTxInstance(SemanticInstance txInstance) {
        this.txInstance = txInstance;
    }

    /** the adapter the run-time reads or writes the instance's data with */
    public DataAdapter getSelectedAdapter() {
        return selectedAdapter;
    }

    public void setSelectedAdapter(DataAdapter selectedAdapter) {
        this.selectedAdapter = selectedAdapter;
    }
}
