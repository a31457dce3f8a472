// Stand-in for the builder of a change to a field of an aggregator instance, found by name: its expression
// (a computed field takes no input) and whether it is grouped by.
package com.valmeto.platform.edit.mapping.instance.aggregator;

import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.platform.edit.mapping.TxInstanceHandle;
import com.valmeto.platform.editfw.editdomain.ContextHandle;
import com.valmeto.platform.editfw.editdomain.EditCommand;
import com.valmeto.platform.editfw.editdomain.FailedCommandException;

public class ModifyAggregatorTxInstanceFieldBuilder extends EditCommand<TxInstanceHandle> {
    private final String fieldName;

    public ModifyAggregatorTxInstanceFieldBuilder(ContextHandle context, TxInstanceHandle instance, String fieldName) {
        super(context, instance);
        this.fieldName = fieldName;
    }

    public ModifyAggregatorTxInstanceFieldBuilder expression(String expression) {
        getOptions().put("expression", expression);
        return this;
    }

    public ModifyAggregatorTxInstanceFieldBuilder groupBy(boolean groupBy) {
        getOptions().put("groupBy", groupBy);
        return this;
    }

    protected void apply() throws FailedCommandException {
        for (TransformationField field : getHandle().getInstance().getTransformation().getAllFields()) {
            if (field.getName().equals(fieldName)) {
                if (getOptions().containsKey("expression")) {
                    field.setExpression((String) getOptions().get("expression"));
                    field.setInput(false);
                }
                if (getOptions().containsKey("groupBy")) {
                    field.getSettings().put("groupBy", getOptions().get("groupBy"));
                }
                return;
            }
        }
        throw new FailedCommandException("no field " + fieldName + " in " + getHandle().getInstance().getName());
    }
}
