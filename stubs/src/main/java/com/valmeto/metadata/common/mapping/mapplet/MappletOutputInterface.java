// Stand-in for the data interface of a mapplet's output transformation: the output fields it takes from the mapplet.
package com.valmeto.metadata.common.mapping.mapplet;

import com.valmeto.metadata.common.transformation.TransformationDataInterface;
import com.valmeto.metadata.common.transformation.TransformationField;

import java.util.ArrayList;
import java.util.List;

public class MappletOutputInterface extends TransformationDataInterface {
    public MappletOutputInterface(String name) {
        super(name, true, false);
    }

    /** the interface's fields that are mapplet output fields, in order */
    public List<MappletOutputField> getOutputFields() {
        List<MappletOutputField> fields = new ArrayList<MappletOutputField>();
        for (TransformationField field : getTxFields()) {
            if (field instanceof MappletOutputField) fields.add((MappletOutputField) field);
        }
        return fields;
    }
}
