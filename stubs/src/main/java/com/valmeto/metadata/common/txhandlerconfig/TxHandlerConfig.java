// Stand-in for the run-time handler config of a transformation instance: the instance it configures.
package com.valmeto.metadata.common.txhandlerconfig;

import com.valmeto.products.semanticlayer.interfaces.SemanticInstance;

public abstract class TxHandlerConfig {
    private SemanticInstance txInstance;

    public SemanticInstance getTxInstance() {
        return txInstance;
    }

    public void setTxInstance(SemanticInstance txInstance) {
        this.txInstance = txInstance;
    }
}
