// Stand-in for the run-time engine's filter pushdown optimizer: gives the pushdown of a source instance.
package com.valmeto.platform.ldtm.optimizer.filterpushdown;

import com.valmeto.metadata.common.mapping.Instance;
import com.valmeto.sdk.dtm.OptimizerCtx;
import com.valmeto.sdk.dtm.optimizer.FilterPushdownOptimizable;

public final class FilterPushdown {
    private FilterPushdown() {
    }

    public static FilterPushdownOptimizable getFilterPushdownOptimizable(Instance instance, OptimizerCtx context) {
        return new FilterPushdownOptimizable(instance, context);
    }
}
