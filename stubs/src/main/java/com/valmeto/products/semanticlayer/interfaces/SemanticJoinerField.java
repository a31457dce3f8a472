// Stand-in for the semantic layer's view of a field of a joiner transformation.
package com.valmeto.products.semanticlayer.interfaces;

public interface SemanticJoinerField extends SemanticTransformationField {
}
