// Stand-in for a derived field set computed by a rule: a mapplet whose input fields are bound to source fields,
// and the outputs it gives.
package com.valmeto.metadata.common.sourcespec;

import com.valmeto.metadata.common.mapping.Mapping;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RuleBinding extends DerivedFieldSet {
    private final Mapping ruleMapplet;
    private final Map<String, String> inputBindings = new LinkedHashMap<String, String>();
    private final List<RuleOutput> ruleOutputs = new ArrayList<RuleOutput>();

    public RuleBinding(Mapping ruleMapplet) {
        this.ruleMapplet = ruleMapplet;
    }

    public Mapping getRuleMapplet() {
        return ruleMapplet;
    }

    /** the source field bound to each input field of the rule mapplet, by input field name */
    public Map<String, String> getInputBindings() {
        return inputBindings;
    }

    public List<RuleOutput> getRuleOutputs() {
        return ruleOutputs;
    }
}
