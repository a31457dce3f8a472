// Stand-in for a data domain: its name, groups and membership rules.
package com.valmeto.metadata.profile;

import java.util.ArrayList;
import java.util.List;

public class DataDomain {
    private String name;
    private final List<DataDomainGroup> dataDomainGroups = new ArrayList<DataDomainGroup>();
    private DataDomainMembershipDefn dataDomainMembershipDefn;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<DataDomainGroup> getDataDomainGroups() {
        return dataDomainGroups;
    }

    public DataDomainMembershipDefn getDataDomainMembershipDefn() {
        return dataDomainMembershipDefn;
    }

    public void setDataDomainMembershipDefn(DataDomainMembershipDefn dataDomainMembershipDefn) {
        this.dataDomainMembershipDefn = dataDomainMembershipDefn;
    }
}
