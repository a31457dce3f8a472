// Stand-in for a command of the edit framework: keeps the options its builder was given, goes on its context
// when queued, and is applied to the objects its handles stand for when the context is evaluated.
package com.valmeto.platform.editfw.editdomain;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class EditCommand<H> {
    private final ContextHandle context;
    private final H handle;
    private final Map<String, Object> options = new LinkedHashMap<String, Object>();

    protected EditCommand(ContextHandle context, H handle) {
        this.context = context;
        this.handle = handle;
    }

    /** the handle of what the command creates or changes */
    public H getHandle() {
        return handle;
    }

    /** the builder options given so far, by name */
    public Map<String, Object> getOptions() {
        return options;
    }

    /** puts the command on its context, to be applied by the next evaluate, and returns its handle */
    public H queue() {
        context.getQueuedCommands().add(this);
        return handle;
    }

    /** applies the command to the objects its handles stand for */
    protected abstract void apply() throws FailedCommandException;
}
