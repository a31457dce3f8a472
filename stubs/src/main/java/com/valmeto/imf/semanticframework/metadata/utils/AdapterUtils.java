// Stand-in for the platform's adapter lookup: gives the view of the given kind over a platform object, and the
// platform object under a view.
package com.valmeto.imf.semanticframework.metadata.utils;

import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.products.semanticlayer.impl.SemanticMappingImpl;
import com.valmeto.products.semanticlayer.interfaces.SemanticDataSourceOperation;
import com.valmeto.products.semanticlayer.interfaces.SemanticMapping;

public final class AdapterUtils {
    private AdapterUtils() {
    }

    /** the semantic mapping over a platform mapping; other pairs have no adapter here */
    public static Object getAdapter(Object adaptee, Class<?> adapterType) {
        if (adapterType == SemanticMapping.class && adaptee instanceof Mapping) {
            return new SemanticMappingImpl((Mapping) adaptee);
        }
        throw new IllegalArgumentException("No " + adapterType.getSimpleName() + " adapter for " + adaptee);
    }

    /** the platform object a semantic view of a data source operation stands for */
    public static Object getAdaptee(Object adapter) {
        if (adapter instanceof SemanticDataSourceOperation) {
            return ((SemanticDataSourceOperation) adapter).getAdaptee();
        }
        throw new IllegalArgumentException("No adaptee known for " + adapter);
    }
}
