// Stand-in for the builder of a change to a generic instance: output order, scope and properties, kept as settings.
package com.valmeto.platform.edit.mapping.instance.generic;

import com.valmeto.platform.edit.mapping.TxInstanceHandle;
import com.valmeto.platform.edit.mapping.TxInstanceSettingsCommand;
import com.valmeto.platform.edit.transformation.ScopeKind;
import com.valmeto.platform.editfw.editdomain.ContextHandle;

public class ModifyGenericTxInstanceBuilder extends TxInstanceSettingsCommand {
    public ModifyGenericTxInstanceBuilder(ContextHandle context, TxInstanceHandle instance) {
        super(context, instance);
    }

    /** outputs come in the order of the inputs */
    public ModifyGenericTxInstanceBuilder inputBasedOutputOrder() {
        getOptions().put("inputBasedOutputOrder", true);
        return this;
    }

    public ModifyGenericTxInstanceBuilder scope(ScopeKind scope) {
        getOptions().put("scope", scope);
        return this;
    }

    public ModifyGenericTxInstanceBuilder setProperty(String name, String value) {
        getOptions().put(name, value);
        return this;
    }
}
