// Stand-in for the platform's expression transformation: fields computed by expressions from its input fields.
package com.valmeto.metadata.common.transformation.expression;

import com.valmeto.metadata.common.transformation.AbstractTransformation;

public class ExpressionTx extends AbstractTransformation {
    public ExpressionTx(String name) {
        super(name);
    }
}
