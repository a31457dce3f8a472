// Stand-in for a data domain selected in a profile task, with the kinds of inference asked for.
package com.valmeto.metadata.profile;

public class ProfileableDataDomain {
    private DataDomain dataDomain;
    private boolean dataBasedInference;
    private boolean metaDataBasedInference;

    public DataDomain getDataDomain() {
        return dataDomain;
    }

    public void setDataDomain(DataDomain dataDomain) {
        this.dataDomain = dataDomain;
    }

    public boolean isDataBasedInference() {
        return dataBasedInference;
    }

    public void setDataBasedInference(boolean dataBasedInference) {
        this.dataBasedInference = dataBasedInference;
    }

    public boolean isMetaDataBasedInference() {
        return metaDataBasedInference;
    }

    public void setMetaDataBasedInference(boolean metaDataBasedInference) {
        this.metaDataBasedInference = metaDataBasedInference;
    }
}
