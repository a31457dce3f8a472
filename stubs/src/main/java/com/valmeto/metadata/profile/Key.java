// Stand-in for a key of a profileable record: its kind and fields.
package com.valmeto.metadata.profile;

import java.util.ArrayList;
import java.util.List;

public class Key {
    private String name;
    private Type type;
    private final List<ProfileableField> keyFields = new ArrayList<ProfileableField>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public List<ProfileableField> getKeyFields() {
        return keyFields;
    }
}
