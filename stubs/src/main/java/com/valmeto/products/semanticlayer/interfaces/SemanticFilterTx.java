// Stand-in for the semantic layer's view of a filter transformation.
package com.valmeto.products.semanticlayer.interfaces;

public interface SemanticFilterTx extends SemanticTransformation {
    void setFilterCondition(String condition);

    void addField(SemanticFilterField field);
}
