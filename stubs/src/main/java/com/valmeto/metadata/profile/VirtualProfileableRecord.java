// Stand-in for a virtual record: the identifier of a profileable record and the columns selected from it.
package com.valmeto.metadata.profile;

import java.util.ArrayList;
import java.util.List;

public class VirtualProfileableRecord {
    private String profileableRecordIdentifier;
    private boolean allColumnsSelected;
    private final List<String> selectedColumns = new ArrayList<String>();

    public String getProfileableRecordIdentifier() {
        return profileableRecordIdentifier;
    }

    public void setProfileableRecordIdentifier(String profileableRecordIdentifier) {
        this.profileableRecordIdentifier = profileableRecordIdentifier;
    }

    public boolean isAllColumnsSelected() {
        return allColumnsSelected;
    }

    public void setAllColumnsSelected(boolean allColumnsSelected) {
        this.allColumnsSelected = allColumnsSelected;
    }

    public List<String> getSelectedColumns() {
        return selectedColumns;
    }
}
