// Stand-in for a field of a mapplet's output: a value the mapplet gives out.
package com.valmeto.metadata.common.mapping.mapplet;

import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.common.types.Type;

public class MappletOutputField extends TransformationField {
    public MappletOutputField(String name, Type type, long precision, int scale) {
        super(name, type, precision, scale, true, false);
    }
}
