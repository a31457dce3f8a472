// Stand-in for the command that creates a field on a transformation instance, in one of its groups, with the
// precision, scale, expression and other options (group by, sort key, output) its builder was given.
package com.valmeto.platform.edit.mapping;

import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.metadata.common.transformation.TransformationDataInterface;
import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.platform.edit.core.PlatformDataType;
import com.valmeto.platform.edit.transformation.sorter.SortDirection;
import com.valmeto.platform.editfw.editdomain.ContextHandle;
import com.valmeto.platform.editfw.editdomain.EditCommand;
import com.valmeto.platform.editfw.editdomain.FailedCommandException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FieldCommand extends EditCommand<TxInstanceHandle> {
    private final String group;
    private final String name;
    private final PlatformDataType type;
    private final boolean variable;

    public FieldCommand(ContextHandle context, TxInstanceHandle instance, String group, String name, PlatformDataType type, boolean variable) {
        super(context, instance);
        this.group = group;
        this.name = name;
        this.type = type;
        this.variable = variable;
    }

    private FieldCommand option(String option, Object value) {
        getOptions().put(option, value);
        return this;
    }

    public FieldCommand precision(int precision) {
        return option("precision", precision);
    }

    public FieldCommand scale(int scale) {
        return option("scale", scale);
    }

    public FieldCommand expression(String expression) {
        return option("expression", expression);
    }

    public FieldCommand groupBy() {
        return option("groupBy", true);
    }

    public FieldCommand keySortOrder(SortDirection direction) {
        return option("keySortOrder", direction);
    }

    public FieldCommand output(boolean output) {
        return option("output", output);
    }

    /** the groups the field goes into: the one of its group name */
    protected List<TransformationDataInterface> groups(AbstractTransformation tx) throws FailedCommandException {
        TransformationDataInterface dataInterface = tx.getTxInterface(group);
        if (dataInterface == null) {
            throw new FailedCommandException("no group " + group + " in " + tx.getName());
        }
        return Collections.singletonList(dataInterface);
    }

    /** a field with an expression is computed, so it takes no input; a variable neither takes nor gives */
    protected void apply() throws FailedCommandException {
        Map<String, Object> settings = new LinkedHashMap<String, Object>(getOptions());
        Integer precision = (Integer) settings.remove("precision");
        Integer scale = (Integer) settings.remove("scale");
        String expression = (String) settings.remove("expression");
        Boolean output = (Boolean) settings.remove("output");
        for (TransformationDataInterface dataInterface : groups(getHandle().getInstance().getTransformation())) {
            TransformationField field = new TransformationField(name, type == null ? null : type.getDataType(),
                    precision == null ? 0 : precision, scale == null ? 0 : scale,
                    dataInterface.isInput() && expression == null && !variable,
                    output != null ? output : dataInterface.isOutput() && !variable);
            field.setVariable(variable);
            field.setExpression(expression);
            field.getSettings().putAll(settings);
            dataInterface.getTxFields().add(field);
        }
    }
}
