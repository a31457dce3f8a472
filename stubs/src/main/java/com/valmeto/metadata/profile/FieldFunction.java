// Stand-in for a profiling function over one field.
package com.valmeto.metadata.profile;

public class FieldFunction extends AbstractFunctionDefinition implements FieldRecordFunction {
    private ProfileableField profileField;
    private VerbosePolicy verbosePolicy;

    public ProfileableField getProfileField() {
        return profileField;
    }

    public void setProfileField(ProfileableField profileField) {
        this.profileField = profileField;
    }

    public VerbosePolicy getVerbosePolicy() {
        return verbosePolicy;
    }

    public void setVerbosePolicy(VerbosePolicy verbosePolicy) {
        this.verbosePolicy = verbosePolicy;
    }
}
