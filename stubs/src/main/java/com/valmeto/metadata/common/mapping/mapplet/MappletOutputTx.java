// Stand-in for the output transformation of a platform mapplet: the fields the mapplet gives out.
package com.valmeto.metadata.common.mapping.mapplet;

import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.metadata.common.transformation.TransformationDataInterface;

import java.util.List;

public class MappletOutputTx extends AbstractTransformation {
    public MappletOutputTx(String name) {
        super(name);
    }

    /** its data interfaces, which are mapplet output interfaces */
    public List<TransformationDataInterface> getOutputInterfaces() {
        return getTxInterfaces();
    }
}
