// Stand-in for the input transformation of a platform mapplet: the fields the mapplet takes in.
package com.valmeto.metadata.common.mapping.mapplet;

import com.valmeto.metadata.common.transformation.AbstractTransformation;

public class MappletInputTx extends AbstractTransformation {
    public MappletInputTx(String name) {
        super(name);
    }
}
