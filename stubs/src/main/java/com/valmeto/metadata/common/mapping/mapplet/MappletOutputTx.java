// Stand-in for the output transformation of a platform mapplet: the fields the mapplet gives out.
package com.valmeto.metadata.common.mapping.mapplet;

import com.valmeto.metadata.common.transformation.AbstractTransformation;

public class MappletOutputTx extends AbstractTransformation {
    public MappletOutputTx(String name) {
        super(name);
    }
}
