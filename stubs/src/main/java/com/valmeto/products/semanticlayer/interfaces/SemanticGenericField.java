// Stand-in for the semantic layer's view of a field of a generic (custom) transformation.
package com.valmeto.products.semanticlayer.interfaces;

public interface SemanticGenericField extends SemanticTransformationField {
}
