// Stand-in for the membership definition of a data domain: a rule mapplet over the data and one over the metadata.
package com.valmeto.metadata.profile;

import com.valmeto.metadata.common.mapping.Mapping;

public class DataDomainMembershipDefn {
    private Mapping dataMembershipRule;
    private Mapping metaDataMembershipRule;

    public Mapping getDataMembershipRule() {
        return dataMembershipRule;
    }

    public void setDataMembershipRule(Mapping dataMembershipRule) {
        this.dataMembershipRule = dataMembershipRule;
    }

    public Mapping getMetaDataMembershipRule() {
        return metaDataMembershipRule;
    }

    public void setMetaDataMembershipRule(Mapping metaDataMembershipRule) {
        this.metaDataMembershipRule = metaDataMembershipRule;
    }
}
