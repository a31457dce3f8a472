// Stand-in for the builder of a change to a sorter instance: its cache size, kept as a setting.
package com.valmeto.platform.edit.mapping.instance.sorter;

import com.valmeto.platform.edit.mapping.TxInstanceHandle;
import com.valmeto.platform.edit.mapping.TxInstanceSettingsCommand;
import com.valmeto.platform.editfw.editdomain.ContextHandle;

public class ModifySorterTxInstanceBuilder extends TxInstanceSettingsCommand {
    public ModifySorterTxInstanceBuilder(ContextHandle context, TxInstanceHandle instance) {
        super(context, instance);
    }

    public ModifySorterTxInstanceBuilder cacheSize(int cacheSize) {
        getOptions().put("cacheSize", cacheSize);
        return this;
    }
}
