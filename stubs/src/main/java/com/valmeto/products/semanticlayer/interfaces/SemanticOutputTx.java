// Stand-in for the semantic layer's view of an output transformation: what the mapping gives back to its caller.
package com.valmeto.products.semanticlayer.interfaces;

public interface SemanticOutputTx extends SemanticTransformation {
    void addField(SemanticOutputField field);
}
