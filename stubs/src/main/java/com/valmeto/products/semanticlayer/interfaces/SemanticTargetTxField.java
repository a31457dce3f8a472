// Stand-in for the semantic layer's view of a field of a write (target) transformation.
package com.valmeto.products.semanticlayer.interfaces;

public interface SemanticTargetTxField extends SemanticTransformationField {
}
