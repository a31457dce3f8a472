// Stand-in for a functional dependency function: the selected fields determine the dependent fields.
package com.valmeto.metadata.profile;

import java.util.ArrayList;
import java.util.List;

public class FunctionalDependencyFunction extends RecordFunction {
    private final List<ProfileableField> dependentFields = new ArrayList<ProfileableField>();

    public List<ProfileableField> getDependentFields() {
        return dependentFields;
    }
}
