// Stand-in for a cardinality of a mapplet: the data interfaces (of its input or output transformations, or of a
// mapplet instance) whose rows go together.
package com.valmeto.metadata.common.mapping.mapplet;

import com.valmeto.imf.icore.IClass;

import java.util.ArrayList;
import java.util.List;

public class MappletInterfaceCardinality {
    public static final IClass ICLASS = new IClass(MappletInterfaceCardinality::new);

    private final List<Object> dataInterfaces = new ArrayList<Object>();

    public List<Object> getDataInterfaces() {
        return dataInterfaces;
    }
}
