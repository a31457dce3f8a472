// Stand-in for a derived field set made of expressions over the source fields.
package com.valmeto.metadata.common.sourcespec;

import java.util.ArrayList;
import java.util.List;

public class ExpressionSet extends DerivedFieldSet {
    private final List<BoundExpression> expressions = new ArrayList<BoundExpression>();

    public List<BoundExpression> getExpressions() {
        return expressions;
    }
}
