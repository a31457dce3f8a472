// Stand-in for a record a profile reads: its source spec, fields, keys and filters.
package com.valmeto.metadata.profile;

import com.valmeto.metadata.common.sourcespec.SourceSpec;

import java.util.ArrayList;
import java.util.List;

public class ProfileableRecord {
    private String name;
    private SourceSpec sourceSpec;
    private final List<ProfileableField> profileableFields = new ArrayList<ProfileableField>();
    private final List<Key> keys = new ArrayList<Key>();
    private final List<FilterCriteria> sourceFilters = new ArrayList<FilterCriteria>();
    private final List<FilterCriteria> drilldownFilters = new ArrayList<FilterCriteria>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SourceSpec getSourceSpec() {
        return sourceSpec;
    }

    public void setSourceSpec(SourceSpec sourceSpec) {
        this.sourceSpec = sourceSpec;
    }

    public List<ProfileableField> getProfileableFields() {
        return profileableFields;
    }

    public List<Key> getKeys() {
        return keys;
    }

    public List<FilterCriteria> getSourceFilters() {
        return sourceFilters;
    }

    public List<FilterCriteria> getDrilldownFilters() {
        return drilldownFilters;
    }

    public boolean hasSourceFilters() {
        return !sourceFilters.isEmpty();
    }
}
