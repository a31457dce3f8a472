// Stand-in for the factory of the run-time handler configs of write (target) instances.
package com.valmeto.metadata.common.txhandlerconfig.target;

public class TargetIFactory {
    public static final TargetIFactory I_INSTANCE = new TargetIFactory();

    public TargetTxHandlerConfig createTargetTxHandlerConfig() {
        return new TargetTxHandlerConfig();
    }
}
