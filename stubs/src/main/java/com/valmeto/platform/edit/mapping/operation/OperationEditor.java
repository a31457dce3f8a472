// Stand-in for the platform's operation editor (the mapping editor the registry hands out): creates the mapping
// in a resource, and its output instance and output fields.
package com.valmeto.platform.edit.mapping.operation;

import com.valmeto.metadata.common.mapping.Instance;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.metadata.common.transformation.TransformationDataInterface;
import com.valmeto.metadata.common.transformation.TransformationOfKind;
import com.valmeto.platform.edit.mapping.MappingEditor;
import com.valmeto.platform.edit.mapping.MappingHandle;
import com.valmeto.platform.edit.mapping.TxInstanceCommand;
import com.valmeto.platform.edit.mapping.TxInstanceHandle;
import com.valmeto.platform.editfw.editdomain.ContextHandle;
import com.valmeto.platform.editfw.editdomain.EditCommand;
import com.valmeto.platform.editfw.editdomain.FailedCommandException;
import com.valmeto.platform.editfw.resource.ResourceHandle;

import java.util.LinkedHashMap;
import java.util.List;

public class OperationEditor extends MappingEditor {

    public EditCommand<MappingHandle> createOperation(ContextHandle context, ResourceHandle resource, String name) {
        MappingHandle handle = new MappingHandle();
        return new EditCommand<MappingHandle>(context, handle) {
            protected void apply() {
                Mapping mapping = new Mapping(name);
                resource.getEntities().add(mapping);
                handle.setEntity(mapping);
            }
        };
    }

    /** queues the output instance, of kind "Output" */
    public TxInstanceHandle addOutputInstance(ContextHandle context, OperationHandle operation) {
        return new TxInstanceCommand(context, operation, new TransformationOfKind("Output", "output")).queue();
    }

    public OutputFieldCommand addOutputField(ContextHandle context, OperationHandle operation, List<String> path) {
        return new OutputFieldCommand(context, operation, String.join(".", path));
    }

    /** adds to the output instance a group of that path, its options kept as a setting under the path */
    public static class OutputFieldCommand extends EditCommand<OperationHandle> {
        private final String path;

        OutputFieldCommand(ContextHandle context, OperationHandle operation, String path) {
            super(context, operation);
            this.path = path;
        }

        public OutputFieldCommand array() {
            getOptions().put("array", true);
            return this;
        }

        protected void apply() throws FailedCommandException {
            for (Instance instance : ((Mapping) getHandle().getEntity()).getInstances()) {
                AbstractTransformation output = instance.getTransformation();
                if ("Output".equals(output.getKind())) {
                    output.getTxInterfaces().add(new TransformationDataInterface(path, true, false));
                    output.getSettings().put(path, new LinkedHashMap<String, Object>(getOptions()));
                    return;
                }
            }
            throw new FailedCommandException("the mapping has no output instance");
        }
    }
}
