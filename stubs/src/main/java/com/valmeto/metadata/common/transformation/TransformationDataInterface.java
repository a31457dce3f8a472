// Stand-in for a data interface (group) of a platform transformation: a named list of fields that flows in or out.
package com.valmeto.metadata.common.transformation;

import java.util.ArrayList;
import java.util.List;

public class TransformationDataInterface {
    private String name;
    private boolean input;
    private boolean output;
    private final List<String> annotations = new ArrayList<String>();
    private final List<TransformationField> txFields = new ArrayList<TransformationField>();

    public TransformationDataInterface(String name, boolean input, boolean output) {
        this.name = name;
        this.input = input;
        this.output = output;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isInput() {
        return input;
    }

    public void setInput(boolean input) {
        this.input = input;
    }

    public boolean isOutput() {
        return output;
    }

    public void setOutput(boolean output) {
        this.output = output;
    }

    public List<String> getAnnotations() {
        return annotations;
    }

    public boolean hasAnnotations() {
        return !annotations.isEmpty();
    }

    public List<TransformationField> getTxFields() {
        return txFields;
    }

    /** the field of that name, or null */
    public TransformationField getTxField(String fieldName) {
        for (TransformationField field : txFields) {
            if (field.getName().equals(fieldName)) return field;
        }
        return null;
    }

    public String toString() {
        return "group " + name + (input ? " in" : "") + (output ? " out" : "");
    }
}
