// Stand-in for a platform data source operation: a named read or write of a data object, with the type
// of the records it carries, its capabilities and its run-time configurations.
package com.valmeto.metadata.common.datasourceoperation;

import com.valmeto.metadata.common.dsoconfig.DSORuntimeConfig;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSourceOperation {
    private String name;
    private final List<ComplexType> ownedCapabilityTypes = new ArrayList<ComplexType>();
    private final List<Capability> operations = new ArrayList<Capability>();
    private final List<DSORuntimeConfig> defaultConfigs = new ArrayList<DSORuntimeConfig>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** the record types the operation carries; the first is the one its fields are read from */
    public List<ComplexType> getOwnedCapabilityTypes() {
        return ownedCapabilityTypes;
    }

    public List<Capability> getOperations() {
        return operations;
    }

    public List<DSORuntimeConfig> getDefaultConfigs() {
        return defaultConfigs;
    }

    public String toString() {
        return getClass().getSimpleName() + " " + name;
    }
}
