// Stand-in for the source spec of a profileable record: what it reads and the fields it derives.
package com.valmeto.metadata.common.sourcespec;

import java.util.ArrayList;
import java.util.List;

public abstract class SourceSpec {
    private final List<DerivedFieldSet> derivedFieldSets = new ArrayList<DerivedFieldSet>();

    public List<DerivedFieldSet> getDerivedFieldSets() {
        return derivedFieldSets;
    }

    public boolean hasDerivedFieldSets() {
        return !derivedFieldSets.isEmpty();
    }
}
