// Stand-in for the command that configures an instance per partition (its cache directory for a partition).
package com.valmeto.platform.edit.mapping;

import com.valmeto.platform.editfw.editdomain.ContextHandle;

public class DetailedPartitionConfigCommand extends TxInstanceSettingsCommand {
    public DetailedPartitionConfigCommand(ContextHandle context, TxInstanceHandle instance) {
        super(context, instance);
    }

    public DetailedPartitionConfigCommand setCacheDirForPartition(int partition, String cacheDir) {
        getOptions().put("cacheDirForPartition" + partition, cacheDir);
        return this;
    }
}
