// Stand-in for the semantic layer's utilities: builds the features of structured types.
package com.valmeto.products.semanticlayer.utils;

import com.valmeto.metadata.common.types.Type;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;

public final class SemanticUtils {
    private SemanticUtils() {
    }

    public static StructuralFeature createStructuralFeature(String name, Type type, long precision, int scale) {
        return new StructuralFeature(name, type, precision, scale);
    }
}
