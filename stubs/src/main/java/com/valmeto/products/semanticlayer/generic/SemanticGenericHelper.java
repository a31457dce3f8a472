// Stand-in for the semantic layer's helper of generic (custom) transformations: makes the run-time handler config
// that runs an instance with a module's function.
package com.valmeto.products.semanticlayer.generic;

import com.valmeto.metadata.common.transformation.LanguageKind;
import com.valmeto.metadata.common.txhandlerconfig.generic.GenericTxHandlerConfig;
import com.valmeto.products.semanticlayer.interfaces.SemanticInstance;

public final class SemanticGenericHelper {
    private SemanticGenericHelper() {
    }

    /** a config of a C transformation; every caller passes null as the last argument, to which the stand-in gives no meaning */
    public static GenericTxHandlerConfig createCTxHandlerConfig(SemanticInstance instance, String moduleName, String functionName,
                                                                Object other) {
        GenericTxHandlerConfig config = (GenericTxHandlerConfig) GenericTxHandlerConfig.ICLASS.create();
        config.setTxInstance(instance);
        config.setModuleName(moduleName);
        config.setFunctionName(functionName);
        config.setLanguage(LanguageKind.c);
        return config;
    }
}
