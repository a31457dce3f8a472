// Stand-in for the platform's mapping (also a mapplet): instances of transformations, the links between
// their fields, and the run properties recorded on it.
package com.valmeto.metadata.common.mapping;

import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.metadata.common.typesystem.typelibrary.TypeLibrary;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Mapping {
    private String name;
    private final List<AbstractTransformation> transformations = new ArrayList<AbstractTransformation>();
    private final List<Instance> instances = new ArrayList<Instance>();
    private final List<String> links = new ArrayList<String>();
    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
    private final List<Characteristic> characteristics = new ArrayList<Characteristic>();
    private TypeLibrary definedLibraries;

    public Mapping(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** the transformations the mapping holds, in the order they were added */
    public List<AbstractTransformation> getTransformations() {
        return transformations;
    }

    public List<Instance> getInstances() {
        return instances;
    }

    /** adds the transformation and an instance of it named after it */
    public Instance addInstance(AbstractTransformation tx) {
        transformations.add(tx);
        Instance instance = new Instance(tx.getName(), tx);
        instances.add(instance);
        return instance;
    }

    public Instance getInstance(String instanceName) {
        for (Instance instance : instances) {
            if (instance.getName().equals(instanceName)) return instance;
        }
        return null;
    }

    /** links a field of one instance to a field of another */
    public void addLink(Instance from, String fromField, Instance to, String toField) {
        links.add(from.getName() + "." + fromField + " > " + to.getName() + "." + toField);
    }

    /** the links, each as "fromInstance.field > toInstance.field" */
    public List<String> getLinks() {
        return links;
    }

    /** what the run-time is asked to do with this mapping (test rows, processed columns, ...) */
    public Map<String, Object> getProperties() {
        return properties;
    }

    /** the run-time settings kept on the mapping (handler configs, output type) */
    public List<Characteristic> getCharacteristics() {
        return characteristics;
    }

    /** the type library of the types the mapping defines itself */
    public TypeLibrary getDefinedLibraries() {
        return definedLibraries;
    }

    public void setDefinedLibraries(TypeLibrary definedLibraries) {
        this.definedLibraries = definedLibraries;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("Mapping ").append(name).append('\n');
        for (Instance instance : instances) {
            sb.append("  ").append(instance).append('\n');
        }
        for (String link : links) {
            sb.append("  link ").append(link).append('\n');
        }
        if (!properties.isEmpty()) {
            sb.append("  properties ").append(properties).append('\n');
        }
        return sb.toString();
    }
}
