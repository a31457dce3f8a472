// Stand-in for the factory of the run-time handler configs of read (source) instances.
package com.valmeto.metadata.common.txhandlerconfig.source;

public class SourceIFactory {
    public static final SourceIFactory I_INSTANCE = new SourceIFactory();

    public SourceTxHandlerConfig createSourceTxHandlerConfig() {
        return new SourceTxHandlerConfig();
    }
}
