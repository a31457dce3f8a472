// Stand-in for the identifier of a profile task.
package com.valmeto.profiling.services.model;

public class ProfileTaskIdentifier {
    private String profileTaskID;

    public String getProfileTaskID() {
        return profileTaskID;
    }

    public void setProfileTaskID(String profileTaskID) {
        this.profileTaskID = profileTaskID;
    }
}
