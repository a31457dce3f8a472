// Stand-in for the platform's profile task: the functions to run over its records, with tunings, sampling and verbose staging.
package com.valmeto.metadata.profile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProfileTask {
    private String name;
    private final List<FunctionDefinition> functionDefinitions = new ArrayList<FunctionDefinition>();
    private final List<ProfileTuning> profileTunings = new ArrayList<ProfileTuning>();
    private final List<ProfileableRecord> profileableRecords = new ArrayList<ProfileableRecord>();
    private final List<ProfileableDataDomain> selectedDomains = new ArrayList<ProfileableDataDomain>();
    private SamplingPolicy samplingPolicy;
    private Date timeLastSaved;
    private boolean stageVerbose;
    private boolean autoProfile;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<FunctionDefinition> getFunctionDefinitions() {
        return functionDefinitions;
    }

    public List<ProfileTuning> getProfileTunings() {
        return profileTunings;
    }

    public List<ProfileableRecord> getProfileableRecords() {
        return profileableRecords;
    }

    public List<ProfileableDataDomain> getSelectedDomains() {
        return selectedDomains;
    }

    public SamplingPolicy getSamplingPolicy() {
        return samplingPolicy;
    }

    public void setSamplingPolicy(SamplingPolicy samplingPolicy) {
        this.samplingPolicy = samplingPolicy;
    }

    public Date getTimeLastSaved() {
        return timeLastSaved;
    }

    public void setTimeLastSaved(Date timeLastSaved) {
        this.timeLastSaved = timeLastSaved;
    }

    public boolean isStageVerbose() {
        return stageVerbose;
    }

    public void setStageVerbose(boolean stageVerbose) {
        this.stageVerbose = stageVerbose;
    }

    /** whether the task was made by the service's automatic profiling rather than by a user */
    public boolean isAutoProfile() {
        return autoProfile;
    }

    public void setAutoProfile(boolean autoProfile) {
        this.autoProfile = autoProfile;
    }
}
