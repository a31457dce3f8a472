// Stand-in for the semantic layer's view of a data interface of a generic (custom) transformation.
package com.valmeto.products.semanticlayer.interfaces;

import com.valmeto.metadata.common.typesystem.DataType;

public interface SemanticGenericInterface extends SemanticTransformationDataInterface {
    void addField(SemanticGenericField field);

    /** adds a new field and gives it */
    SemanticGenericField addField(String name, DataType type, int precision, int scale, boolean input, boolean output);
}
