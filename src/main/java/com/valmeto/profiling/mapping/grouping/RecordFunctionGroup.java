/*
 * Groups functions around one profileable record, fixed at construction, and carries that record's
 * fields, mapping hints and keys; the field and hint lists are created on first access so callers
 * fill them by adding to the returned list, while the keys must be set from outside.
 */
package com.valmeto.profiling.mapping.grouping;

import com.valmeto.metadata.profile.Key;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.profiling.mapping.MappingTableHint;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RecordFunctionGroup extends FunctionGroup {
    private final ProfileableRecord profileableRecord;

    /** The list of profileable field. */
    private List<ProfileableField> profileableFields;
    
    private List<MappingTableHint> mappingTableHints;    
    
    /** The keys. */
    private Set<Key> keys ;
        
    public RecordFunctionGroup(ProfileableRecord profileableRecord) {
        this.profileableRecord = profileableRecord;        
    }

    public ProfileableRecord getProfileableRecord() {
        return profileableRecord;
    }

    /**
     * Created empty on first call and returned live, so the caller's additions persist in this
     * group.
     */
    public List<ProfileableField> getProfileableFields() {
        if (null == profileableFields) {
            profileableFields = new ArrayList<ProfileableField>();
        }
        return profileableFields;
    }
    
    
    public List<MappingTableHint> getMappingHints() {
        if (null == mappingTableHints) {
            mappingTableHints = new ArrayList<MappingTableHint>();
        }
        return mappingTableHints;
    }
                
    
    public void setKeys(Set<Key> keys1){
    	this.keys = keys1;
    }
    
    /**
     * Returns null until setKeys has been called, unlike the lazily created lists.
     */
    public Set<Key> getKeys(){
    	return this.keys;
    }
}
