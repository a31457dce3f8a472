// Stand-in for a command that changes a transformation instance: the options its builder was given become
// settings of the instance's transformation.
package com.valmeto.platform.edit.mapping;

import com.valmeto.platform.editfw.editdomain.ContextHandle;
import com.valmeto.platform.editfw.editdomain.EditCommand;
import com.valmeto.platform.editfw.editdomain.FailedCommandException;

public class TxInstanceSettingsCommand extends EditCommand<TxInstanceHandle> {
    public TxInstanceSettingsCommand(ContextHandle context, TxInstanceHandle instance) {
        super(context, instance);
    }

    protected void apply() throws FailedCommandException {
        getHandle().getInstance().getTransformation().getSettings().putAll(getOptions());
    }
}
