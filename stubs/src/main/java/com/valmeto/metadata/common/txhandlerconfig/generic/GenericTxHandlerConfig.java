// Stand-in for the run-time handler config of a generic (custom) instance: the module and function that run it.
package com.valmeto.metadata.common.txhandlerconfig.generic;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.common.transformation.LanguageKind;
import com.valmeto.metadata.common.transformation.OrderingKind;
import com.valmeto.metadata.common.txhandlerconfig.TxHandlerConfig;

public class GenericTxHandlerConfig extends TxHandlerConfig {
    public static final IClass ICLASS = new IClass(GenericTxHandlerConfig::new);

    private String moduleName;
    private String functionName;
    private LanguageKind language;
    private OrderingKind outputOrdering;

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public void setLanguage(LanguageKind language) {
        this.language = language;
    }

    public void setOutputOrdering(OrderingKind outputOrdering) {
        this.outputOrdering = outputOrdering;
    }
}
