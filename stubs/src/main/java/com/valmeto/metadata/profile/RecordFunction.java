// Stand-in for a profiling function over fields of one record.
package com.valmeto.metadata.profile;

import java.util.ArrayList;
import java.util.List;

public class RecordFunction extends AbstractFunctionDefinition implements FieldRecordFunction {
    private ProfileableRecord profileRecord;
    private final List<ProfileableField> selectedFields = new ArrayList<ProfileableField>();

    public ProfileableRecord getProfileRecord() {
        return profileRecord;
    }

    public void setProfileRecord(ProfileableRecord profileRecord) {
        this.profileRecord = profileRecord;
    }

    public List<ProfileableField> getSelectedFields() {
        return selectedFields;
    }
}
