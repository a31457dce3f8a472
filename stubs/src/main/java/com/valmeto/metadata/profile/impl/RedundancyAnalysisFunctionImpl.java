// Stand-in for the platform's overlap (redundancy) analysis function.
package com.valmeto.metadata.profile.impl;

import com.valmeto.metadata.profile.AbstractFunctionDefinition;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.RedundancyAnalysisFunction;

import java.util.ArrayList;
import java.util.List;

public class RedundancyAnalysisFunctionImpl extends AbstractFunctionDefinition implements RedundancyAnalysisFunction {
    private final List<ProfileableRecord> profileRecords = new ArrayList<ProfileableRecord>();
    private final List<ProfileableField> selectedFields = new ArrayList<ProfileableField>();

    public List<ProfileableField> getSelectedFields() {
        return selectedFields;
    }

    public List<ProfileableRecord> getProfileRecords() {
        return profileRecords;
    }
}
