// Stand-in for the semantic layer's view of a mapplet instance's transformation.
package com.valmeto.products.semanticlayer.interfaces;

public interface SemanticMappletTx extends SemanticTransformation {
}
