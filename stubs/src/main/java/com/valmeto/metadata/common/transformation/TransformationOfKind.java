// Stand-in for the platform transformations the project does not name by class (read, write, filter, sorter,
// aggregator, joiner, router, union, generic, mapplet instance, output): the kind is kept as a name.
package com.valmeto.metadata.common.transformation;

public class TransformationOfKind extends AbstractTransformation {
    private final String kind;

    public TransformationOfKind(String kind, String name) {
        super(name);
        this.kind = kind;
    }

    public String getKind() {
        return kind;
    }
}
