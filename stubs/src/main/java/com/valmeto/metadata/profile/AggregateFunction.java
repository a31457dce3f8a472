// Stand-in for an aggregate (column statistics) function over a field, grouped by other fields.
package com.valmeto.metadata.profile;

import java.util.ArrayList;
import java.util.List;

public class AggregateFunction extends FieldFunction {
    private final List<ProfileableField> groupByFields = new ArrayList<ProfileableField>();

    public List<ProfileableField> getGroupByFields() {
        return groupByFields;
    }
}
