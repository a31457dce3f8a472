// Stand-in for the keys of a profile run a column hint carries: version, run and function.
package com.valmeto.profiling.services.model;

import com.valmeto.imf.icore.IClass;

public class ProfileKeyIdentifier {
    public static final IClass ICLASS = new IClass(ProfileKeyIdentifier::new);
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
