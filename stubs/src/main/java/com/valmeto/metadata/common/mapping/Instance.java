// Stand-in for an instance of a transformation placed in a platform mapping.
package com.valmeto.metadata.common.mapping;

import com.valmeto.metadata.common.transformation.AbstractTransformation;

public class Instance {
    private final String name;
    private final AbstractTransformation transformation;

    public Instance(String name, AbstractTransformation transformation) {
        this.name = name;
        this.transformation = transformation;
    }

    public String getName() {
        return name;
    }

    public AbstractTransformation getTransformation() {
        return transformation;
    }

    public String toString() {
        return name + ": " + transformation.describe();
    }
}
