// Stand-in for the semantic layer's view of a data interface of a generic (custom) transformation.
package com.valmeto.products.semanticlayer.interfaces;

public interface SemanticGenericInterface extends SemanticTransformationDataInterface {
    void addField(SemanticGenericField field);
}
