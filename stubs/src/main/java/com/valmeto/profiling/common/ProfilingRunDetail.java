// Stand-in for the profiling service's run detail: the keys of the profile run and the keys it gave records, fields, functions and domains.
package com.valmeto.profiling.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProfilingRunDetail {
    private long profileVersionKey;
    private long profileRunKey;
    private final Map<String, Integer> recordKeyMap = new LinkedHashMap<String, Integer>();
    private final Map<String, Integer> fieldKeyMap = new LinkedHashMap<String, Integer>();
    private final Map<String, Integer> functionKeyMap = new LinkedHashMap<String, Integer>();
    private final Map<String, Integer> dataDomainKeyMap = new LinkedHashMap<String, Integer>();

    public long getProfileVersionKey() {
        return profileVersionKey;
    }

    public void setProfileVersionKey(long profileVersionKey) {
        this.profileVersionKey = profileVersionKey;
    }

    public long getProfileRunKey() {
        return profileRunKey;
    }

    public void setProfileRunKey(long profileRunKey) {
        this.profileRunKey = profileRunKey;
    }

    public Map<String, Integer> getRecordKeyMap() {
        return recordKeyMap;
    }

    public Map<String, Integer> getFieldKeyMap() {
        return fieldKeyMap;
    }

    public Map<String, Integer> getFunctionKeyMap() {
        return functionKeyMap;
    }

    public Map<String, Integer> getDataDomainKeyMap() {
        return dataDomainKeyMap;
    }
}
