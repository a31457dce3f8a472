// Stand-in for the input transformation of a platform mapplet: the fields the mapplet takes in.
package com.valmeto.metadata.common.mapping.mapplet;

import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.metadata.common.transformation.TransformationDataInterface;

import java.util.ArrayList;
import java.util.List;

public class MappletInputTx extends AbstractTransformation {
    private final List<MappletInterfaceCardinality> interfaceCardinalities = new ArrayList<MappletInterfaceCardinality>();

    public MappletInputTx(String name) {
        super(name);
    }

    /** its data interfaces, which are mapplet input interfaces */
    public List<TransformationDataInterface> getInputInterfaces() {
        return getTxInterfaces();
    }

    public List<MappletInterfaceCardinality> getInterfaceCardinalities() {
        return interfaceCardinalities;
    }
}
