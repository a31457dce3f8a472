// Stand-in for the handle of an edit context: the commands queued on it and not yet evaluated.
package com.valmeto.platform.editfw.editdomain;

import java.util.ArrayList;
import java.util.List;

public class ContextHandle {
    private final List<EditCommand<?>> queuedCommands = new ArrayList<EditCommand<?>>();

    public List<EditCommand<?>> getQueuedCommands() {
        return queuedCommands;
    }
}
