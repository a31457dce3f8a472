// Stand-in for a drill-down filter run against the staged drill-down data of a profile run.
package com.valmeto.profiling.services.model;

public class StagedResultsDrilldownFilter extends AbstractResultsDrilldownFilter {
    private ProfileResultsIdentifier profileResultsIdentifier;

    public ProfileResultsIdentifier getProfileResultsIdentifier() {
        return profileResultsIdentifier;
    }

    public void setProfileResultsIdentifier(ProfileResultsIdentifier profileResultsIdentifier) {
        this.profileResultsIdentifier = profileResultsIdentifier;
    }
}
