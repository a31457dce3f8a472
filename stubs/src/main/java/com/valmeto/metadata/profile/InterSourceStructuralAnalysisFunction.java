// Stand-in for a primary key / foreign key analysis across records.
package com.valmeto.metadata.profile;

import java.util.List;

public interface InterSourceStructuralAnalysisFunction extends MultiRecordFunction {
    List<Key> getPrimaryKeys();
    List<ProfileableField> getForeignKeyFields();
}
