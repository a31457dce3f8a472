// Stand-in for a drill-down filter into the results of a join analysis: the stored results and which rows were staged.
package com.valmeto.profiling.services.model;

import com.valmeto.metadata.profile.VerbosePolicy;

public class JoinResultsDrilldownFilter extends AbstractResultsDrilldownFilter {
    private ProfileResultsIdentifier profileResultsIdentifier;
    private VerbosePolicy verbosePolicy;

    public ProfileResultsIdentifier getProfileResultsIdentifier() {
        return profileResultsIdentifier;
    }

    public void setProfileResultsIdentifier(ProfileResultsIdentifier profileResultsIdentifier) {
        this.profileResultsIdentifier = profileResultsIdentifier;
    }

    public VerbosePolicy getVerbosePolicy() {
        return verbosePolicy;
    }

    public void setVerbosePolicy(VerbosePolicy verbosePolicy) {
        this.verbosePolicy = verbosePolicy;
    }
}
