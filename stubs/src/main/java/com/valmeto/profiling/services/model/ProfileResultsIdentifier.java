// Stand-in for the keys that identify stored profile results: version, run and function.
package com.valmeto.profiling.services.model;

public class ProfileResultsIdentifier {
    private long profileVersionKey;
    private long profileRunKey;
    private long profileFunctionKey;

    public long getProfileVersionKey() {
        return profileVersionKey;
    }

    public void setProfileVersionKey(long profileVersionKey) {
        this.profileVersionKey = profileVersionKey;
    }

    public long getProfileRunKey() {
        return profileRunKey;
    }

    public void setProfileRunKey(long profileRunKey) {
        this.profileRunKey = profileRunKey;
    }

    public long getProfileFunctionKey() {
        return profileFunctionKey;
    }

    public void setProfileFunctionKey(long profileFunctionKey) {
        this.profileFunctionKey = profileFunctionKey;
    }
}
