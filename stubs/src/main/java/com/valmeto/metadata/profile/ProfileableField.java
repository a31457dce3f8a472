// Stand-in for a field of a profileable record, with what the profile does with it.
package com.valmeto.metadata.profile;

public class ProfileableField {
    private final ProfileableRecord profileableRecord;
    private final String name;
    private boolean profileable;
    private boolean verbose;
    private boolean virtual;

    public ProfileableField(ProfileableRecord profileableRecord, String name) {
        this.profileableRecord = profileableRecord;
        this.name = name;
    }

    public ProfileableRecord getProfileableRecord() {
        return profileableRecord;
    }

    public String getName() {
        return name;
    }

    public boolean isProfileable() {
        return profileable;
    }

    public void setProfileable(boolean profileable) {
        this.profileable = profileable;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }
}
