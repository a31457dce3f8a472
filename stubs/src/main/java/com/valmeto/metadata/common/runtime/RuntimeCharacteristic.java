// Stand-in for the run-time characteristic of a platform mapping: the handler configs of its read, write and generic instances.
package com.valmeto.metadata.common.runtime;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.common.mapping.Characteristic;
import com.valmeto.metadata.common.txhandlerconfig.TxHandlerConfig;

import java.util.ArrayList;
import java.util.List;

public class RuntimeCharacteristic extends Characteristic {
    public static final IClass ICLASS = new IClass(RuntimeCharacteristic::new);

    private final List<TxHandlerConfig> handlers = new ArrayList<TxHandlerConfig>();

    public List<TxHandlerConfig> getHandlers() {
        return handlers;
    }
}
