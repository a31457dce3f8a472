// Stand-in for the row count function of a record.
package com.valmeto.metadata.profile;

import java.util.ArrayList;
import java.util.List;

public class RowCountFunction extends RecordFunction {
    private final List<ProfileableField> groupByFields = new ArrayList<ProfileableField>();

    public List<ProfileableField> getGroupByFields() {
        return groupByFields;
    }
}
