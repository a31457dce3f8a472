// Stand-in for the platform's join analysis function.
package com.valmeto.metadata.profile.impl;

import com.valmeto.metadata.profile.AbstractFunctionDefinition;
import com.valmeto.metadata.profile.Condition;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.ReferentialIntegrityFunction;
import com.valmeto.metadata.profile.VerbosePolicy;

import java.util.ArrayList;
import java.util.List;

public class ReferentialIntegrityFunctionImpl extends AbstractFunctionDefinition implements ReferentialIntegrityFunction {
    private final List<ProfileableRecord> profileRecords = new ArrayList<ProfileableRecord>();
    private final List<Condition> conditions = new ArrayList<Condition>();
    private VerbosePolicy verbosePolicy;

    public List<ProfileableRecord> getProfileRecords() {
        return profileRecords;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public VerbosePolicy getVerbosePolicy() {
        return verbosePolicy;
    }

    public void setVerbosePolicy(VerbosePolicy verbosePolicy) {
        this.verbosePolicy = verbosePolicy;
    }
}
