// Stand-in for the run-time engine's optimizer context: the execution context and session an optimizer works in.
package com.valmeto.sdk.dtm;

import com.valmeto.metadata.common.session.Session;

public class OptimizerCtx {
    private ExecutionContext executionContext;
    private Session session;

    public void absorbExecutionContext(ExecutionContext executionContext) {
        this.executionContext = executionContext;
    }

    public void absorbSessionConfiguration(Session session) {
        this.session = session;
    }

    public ExecutionContext getExecutionContext() {
        return executionContext;
    }

    public Session getSession() {
        return session;
    }
}
