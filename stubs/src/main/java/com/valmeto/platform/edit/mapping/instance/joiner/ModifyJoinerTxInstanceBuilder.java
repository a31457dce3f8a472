// Stand-in for the builder of a change to a joiner instance: its join conditions, kept in order as the
// "joinConditions" setting.
package com.valmeto.platform.edit.mapping.instance.joiner;

import com.valmeto.platform.edit.mapping.TxInstanceHandle;
import com.valmeto.platform.edit.mapping.TxInstanceSettingsCommand;
import com.valmeto.platform.editfw.editdomain.ContextHandle;

import java.util.ArrayList;
import java.util.List;

public class ModifyJoinerTxInstanceBuilder extends TxInstanceSettingsCommand {
    public ModifyJoinerTxInstanceBuilder(ContextHandle context, TxInstanceHandle instance) {
        super(context, instance);
    }

    /** the condition master field = detail field, at that position */
    @SuppressWarnings("unchecked")
    public ModifyJoinerTxInstanceBuilder addJoinCondition(String masterField, String detailField, int position) {
        ((List<String>) getOptions().computeIfAbsent("joinConditions", key -> new ArrayList<String>()))
                .add(position, masterField + " = " + detailField);
        return this;
    }
}
