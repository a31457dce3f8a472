package com.valmeto.profiling.mapping.utils;

import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.VirtualProfileTask;

import java.util.List;

/**
 * Returns the records for a virtual profile task, given the names of its source records.
 */
public interface ProfileableRecordResolver
{
    /**
     * Returns the {@link ProfileableRecord}s for the profile task
     * 
     * @param virtualProfileTask
     * @param profileTaskSourceRecordNames
     */
    public List<ProfileableRecord> resolveProfileableRecords (
            VirtualProfileTask virtualProfileTask,
            List<String> profileTaskSourceRecordNames);
}
