// Stand-in for a field of a mapplet's input: a value the mapplet takes in.
package com.valmeto.metadata.common.mapping.mapplet;

import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.common.types.Type;

public class MappletInputField extends TransformationField {
    public MappletInputField(String name, Type type, long precision, int scale) {
        super(name, type, precision, scale, false, true);
    }
}
