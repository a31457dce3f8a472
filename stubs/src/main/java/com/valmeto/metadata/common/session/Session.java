// Stand-in for the session a mapping runs in: the mapping and the date format literals are read with.
package com.valmeto.metadata.common.session;

import com.valmeto.metadata.common.mapping.Mapping;

public class Session {
    private final Mapping mapping;
    private String defaultDateFormat;

    public Session(Mapping mapping) {
        this.mapping = mapping;
    }

    public Mapping getMapping() {
        return mapping;
    }

    public String getDefaultDateFormat() {
        return defaultDateFormat;
    }

    public void setDefaultDateFormat(String defaultDateFormat) {
        this.defaultDateFormat = defaultDateFormat;
    }
}
