// Stand-in for the semantic layer's view of a field of a read (source) transformation.
package com.valmeto.products.semanticlayer.interfaces;

public interface SemanticSourceTxField extends SemanticTransformationField {
}
