// Stand-in for a data domain function over a field, with the domains it validates.
package com.valmeto.metadata.profile;

import java.util.ArrayList;
import java.util.List;

public class DataDomainInferenceFunction extends FieldFunction {
    private final List<ProfileableDataDomain> selectedDataDomains = new ArrayList<ProfileableDataDomain>();

    public List<ProfileableDataDomain> getSelectedDataDomains() {
        return selectedDataDomains;
    }
}
