// Stand-in for the data interface of a mapplet's input transformation: the input fields it hands into the mapplet.
package com.valmeto.metadata.common.mapping.mapplet;

import com.valmeto.metadata.common.transformation.TransformationDataInterface;
import com.valmeto.metadata.common.transformation.TransformationField;

import java.util.ArrayList;
import java.util.List;

public class MappletInputInterface extends TransformationDataInterface {
    public MappletInputInterface(String name) {
        super(name, false, true);
    }

    /** the interface's fields that are mapplet input fields, in order */
    public List<MappletInputField> getInputFields() {
        List<MappletInputField> fields = new ArrayList<MappletInputField>();
        for (TransformationField field : getTxFields()) {
            if (field instanceof MappletInputField) fields.add((MappletInputField) field);
        }
        return fields;
    }
}
