// Stand-in for the command that links fields of one instance to fields of another, given as "a>x b>y"; when it
// is a create-and-link, it first creates each target field like its source field.
package com.valmeto.platform.edit.mapping;

import com.valmeto.metadata.common.transformation.TransformationDataInterface;
import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.platform.editfw.editdomain.ContextHandle;
import com.valmeto.platform.editfw.editdomain.EditCommand;
import com.valmeto.platform.editfw.editdomain.FailedCommandException;

import java.util.List;

public class LinkCommand extends EditCommand<TxInstanceHandle> {
    private final TxInstanceHandle from;
    private final String links;
    private final boolean create;

    public LinkCommand(ContextHandle context, TxInstanceHandle from, TxInstanceHandle to, String links, boolean create) {
        super(context, to);
        this.from = from;
        this.links = links;
        this.create = create;
    }

    /** the group of the source instance the fields are taken from */
    public LinkCommand outputGroupName(String group) {
        getOptions().put("outputGroupName", group);
        return this;
    }

    /** the group of the target instance the fields are linked into */
    public LinkCommand inputGroupName(String group) {
        getOptions().put("inputGroupName", group);
        return this;
    }

    /** the field path on the target instance under which created fields are placed */
    public LinkCommand inputFieldRoot(List<String> path) {
        getOptions().put("inputFieldRoot", String.join(".", path));
        return this;
    }

    protected void apply() throws FailedCommandException {
        String outputGroup = (String) getOptions().get("outputGroupName");
        String inputGroup = (String) (getOptions().containsKey("inputFieldRoot") ? getOptions().get("inputFieldRoot") : getOptions().get("inputGroupName"));
        for (String pair : links.trim().replaceAll("\\s*>\\s*", ">").split("\\s+")) {
            if (pair.isEmpty()) continue;
            String[] ends = pair.split(">");
            TransformationField fromField = field(from, outputGroup, ends[0], false);
            if (create) {
                group(getHandle(), inputGroup).getTxFields().add(new TransformationField(ends[1], fromField.getType(),
                        fromField.getPrecision(), fromField.getScale(), true, false));
            } else {
                field(getHandle(), inputGroup, ends[1], true);
            }
            from.getMapping().addLink(from.getInstance(), ends[0], getHandle().getInstance(), ends[1]);
        }
    }

    /** the named group, or the first group on the input or output side when none is named */
    private static boolean matches(TransformationDataInterface dataInterface, String group, boolean input) {
        return group != null ? group.equals(dataInterface.getName()) : input ? dataInterface.isInput() : dataInterface.isOutput();
    }

    private static TransformationField field(TxInstanceHandle instance, String group, String name, boolean input) throws FailedCommandException {
        for (TransformationDataInterface dataInterface : instance.getInstance().getTransformation().getTxInterfaces()) {
            if (matches(dataInterface, group, input) && dataInterface.getTxField(name) != null) {
                return dataInterface.getTxField(name);
            }
        }
        throw new FailedCommandException("no field " + name + (group == null ? "" : " in group " + group) + " of " + instance.getInstance().getName());
    }

    private static TransformationDataInterface group(TxInstanceHandle instance, String group) throws FailedCommandException {
        for (TransformationDataInterface dataInterface : instance.getInstance().getTransformation().getTxInterfaces()) {
            if (matches(dataInterface, group, true)) return dataInterface;
        }
        throw new FailedCommandException("no input group " + group + " of " + instance.getInstance().getName());
    }
}
