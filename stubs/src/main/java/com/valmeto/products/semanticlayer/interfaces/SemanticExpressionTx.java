// Stand-in for the semantic layer's view of an expression transformation.
package com.valmeto.products.semanticlayer.interfaces;

public interface SemanticExpressionTx extends SemanticTransformation {
    void addField(SemanticExpressionField field);

    /** adds the field as an output field or not */
    void addField(SemanticExpressionField field, boolean output);
}
