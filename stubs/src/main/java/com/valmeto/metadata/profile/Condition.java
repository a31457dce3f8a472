// Stand-in for a join condition: pairs of fields, the first of each pair on one side and the second on the other.
package com.valmeto.metadata.profile;

import java.util.ArrayList;
import java.util.List;

public class Condition {
    private final List<ProfileableField> conditionFields = new ArrayList<ProfileableField>();

    public List<ProfileableField> getConditionFields() {
        return conditionFields;
    }
}
