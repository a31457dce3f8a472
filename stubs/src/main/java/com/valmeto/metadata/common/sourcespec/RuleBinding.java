// Stand-in for a derived field set computed by a rule: a mapplet bound to the source fields.
package com.valmeto.metadata.common.sourcespec;

import com.valmeto.metadata.common.mapping.Mapping;

public class RuleBinding extends DerivedFieldSet {
    private final Mapping ruleMapplet;

    public RuleBinding(Mapping ruleMapplet) {
        this.ruleMapplet = ruleMapplet;
    }

    public Mapping getRuleMapplet() {
        return ruleMapplet;
    }
}
