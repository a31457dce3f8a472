// Stand-in for the command that places a new transformation instance in a mapping, with the settings its
// builder was given (condition, sorted input, join type, scope, implementation, ...).
package com.valmeto.platform.edit.mapping;

import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.platform.edit.mapping.operation.OperationHandle;
import com.valmeto.platform.edit.transformation.ScopeKind;
import com.valmeto.platform.edit.transformation.joiner.JoinType;
import com.valmeto.platform.editfw.editdomain.ContextHandle;
import com.valmeto.platform.editfw.editdomain.FailedCommandException;

public class TxInstanceCommand extends TxInstanceSettingsCommand {
    private final AbstractTransformation transformation;

    public TxInstanceCommand(ContextHandle context, OperationHandle mapping, AbstractTransformation transformation) {
        super(context, new TxInstanceHandle(mapping));
        this.transformation = transformation;
    }

    private TxInstanceCommand option(String name, Object value) {
        getOptions().put(name, value);
        return this;
    }

    public TxInstanceCommand filterCondition(String condition) {
        return option("filterCondition", condition);
    }

    public TxInstanceCommand sorted() {
        return sorted(true);
    }

    public TxInstanceCommand sorted(boolean sorted) {
        return option("sorted", sorted);
    }

    public TxInstanceCommand joinType(JoinType joinType) {
        return option("joinType", joinType);
    }

    public TxInstanceCommand scope(ScopeKind scope) {
        return option("scope", scope);
    }

    public TxInstanceCommand active() {
        return option("active", true);
    }

    /** the module and function that implement the transformation, and where the module is found when given */
    public TxInstanceCommand cImplementation(String module, String function, String location) {
        option("module", module);
        option("function", function);
        return location == null ? this : option("location", location);
    }

    protected void apply() throws FailedCommandException {
        getHandle().setInstance(getHandle().getMapping().addInstance(transformation));
        super.apply();
    }
}
