// Stand-in for the run-time handler config of a read (source) instance.
package com.valmeto.metadata.common.txhandlerconfig.source;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.common.txhandlerconfig.TxHandlerConfig;

public class SourceTxHandlerConfig extends TxHandlerConfig {
    public static final IClass ICLASS = new IClass(SourceTxHandlerConfig::new);
}
