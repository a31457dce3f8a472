// Stand-in for the semantic layer's view of an aggregator transformation.
package com.valmeto.products.semanticlayer.interfaces;

public interface SemanticAggregatorTx extends SemanticTransformation {
    void setCacheDir(String cacheDir);

    void addField(SemanticAggregatorField field);
}
