// Stand-in for the profiling service's run detail: the keys of the profile run and the keys it gave records, fields, functions and domains.
package com.valmeto.profiling.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProfilingRunDetail {
    private long profileVersionKey;
    private long profileRunKey;
    private final Map<String, Object> recordKeyMap = new LinkedHashMap<String, Object>();
    private final Map<String, Object> fieldKeyMap = new LinkedHashMap<String, Object>();
    private final Map<String, Object> functionKeyMap = new LinkedHashMap<String, Object>();
    private final Map<String, Object> dataDomainKeyMap = new LinkedHashMap<String, Object>();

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

    public Map<String, Object> getRecordKeyMap() {
        return recordKeyMap;
    }

    public Map<String, Object> getFieldKeyMap() {
        return fieldKeyMap;
    }

    public Map<String, Object> getFunctionKeyMap() {
        return functionKeyMap;
    }

    public Map<String, Object> getDataDomainKeyMap() {
        return dataDomainKeyMap;
    }
}
