// Stand-in for the run-time engine's execution context: the settings a run starts from, by name.
package com.valmeto.sdk.dtm;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExecutionContext {
    private final Map<String, String> settings = new LinkedHashMap<String, String>();

    public Map<String, String> getSettings() {
        return settings;
    }
}
