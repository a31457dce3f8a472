// Stand-in for the semantic layer's view of a platform mapping.
package com.valmeto.products.semanticlayer.interfaces;

import java.util.List;

public interface SemanticMapping {
    String getName();

    /** the platform mapping this view stands for */
    Object getAdaptee();

    List<SemanticInstance> getAllSemanticInstances();

    /** places the transformation in the mapping and gives its instance */
    SemanticInstance addTransformation(SemanticTransformation transformation);
}
