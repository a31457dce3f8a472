// Stand-in for the run-time handler config of a write (target) instance: its connection config and reject file.
package com.valmeto.metadata.common.txhandlerconfig.target;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.common.dsoconfig.DSORuntimeConfig;
import com.valmeto.metadata.common.txhandlerconfig.TxHandlerConfig;

public class TargetTxHandlerConfig extends TxHandlerConfig {
    public static final IClass ICLASS = new IClass(TargetTxHandlerConfig::new);

    private DSORuntimeConfig dsoRuntimeConfig;
    private String rejectDirectory;
    private String rejectFile;

    public DSORuntimeConfig getDsoRuntimeConfig() {
        return dsoRuntimeConfig;
    }

    public void setDsoRuntimeConfig(DSORuntimeConfig dsoRuntimeConfig) {
        this.dsoRuntimeConfig = dsoRuntimeConfig;
    }

    public String getRejectDirectory() {
        return rejectDirectory;
    }

    public void setRejectDirectory(String rejectDirectory) {
        this.rejectDirectory = rejectDirectory;
    }

    public String getRejectFile() {
        return rejectFile;
    }

    public void setRejectFile(String rejectFile) {
        this.rejectFile = rejectFile;
    }
}
