// Stand-in for the semantic layer's view of a data interface (group) of a platform transformation.
package com.valmeto.products.semanticlayer.interfaces;

import java.util.List;

public interface SemanticTransformationDataInterface {
    /** the live list of field views; a view added here brings its platform field into the interface */
    List<SemanticTransformationField> getAllSemanticFields();

    /** the field view of that name, or null */
    SemanticTransformationField getSemanticField(String name);
}
