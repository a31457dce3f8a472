// Stand-in for a field of a platform transformation: name, type, precision, scale, direction and expression.
package com.valmeto.metadata.common.transformation;

import com.valmeto.metadata.common.types.Type;

import java.util.LinkedHashMap;
import java.util.Map;

public class TransformationField {
    private String name;
    private Type type;
    private int precision;
    private int scale;
    private boolean input;
    private boolean output;
    private boolean variable;
    private String expression;
    private final Map<String, Object> settings = new LinkedHashMap<String, Object>();

    public TransformationField(String name, Type type, long precision, int scale, boolean input, boolean output) {
        this.name = name;
        this.type = type;
        this.precision = (int) precision;
        this.scale = scale;
        this.input = input;
        this.output = output;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(long precision) {
        this.precision = (int) precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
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

    public boolean isVariable() {
        return variable;
    }

    public void setVariable(boolean variable) {
        this.variable = variable;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** the field's other settings by name (group by, sort key, master, ...) */
    public Map<String, Object> getSettings() {
        return settings;
    }

    public String toString() {
        return name + " " + (type == null ? "?" : type.getName()) + "(" + precision + "," + scale + ")"
                + (input ? " in" : "") + (output ? " out" : "") + (variable ? " var" : "")
                + (expression != null ? " = " + expression : "") + (settings.isEmpty() ? "" : " " + settings);
    }
}
