// Stand-in for the platform's primary key / foreign key analysis function.
package com.valmeto.metadata.profile.impl;

import com.valmeto.metadata.profile.AbstractFunctionDefinition;
import com.valmeto.metadata.profile.InterSourceStructuralAnalysisFunction;
import com.valmeto.metadata.profile.Key;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;

import java.util.ArrayList;
import java.util.List;

public class InterSourceStructuralAnalysisFunctionImpl extends AbstractFunctionDefinition implements InterSourceStructuralAnalysisFunction {
    private final List<ProfileableRecord> profileRecords = new ArrayList<ProfileableRecord>();
    private final List<Key> primaryKeys = new ArrayList<Key>();
    private final List<ProfileableField> foreignKeyFields = new ArrayList<ProfileableField>();

    public List<Key> getPrimaryKeys() {
        return primaryKeys;
    }

    public List<ProfileableField> getForeignKeyFields() {
        return foreignKeyFields;
    }

    public List<ProfileableRecord> getProfileRecords() {
        return profileRecords;
    }
}
