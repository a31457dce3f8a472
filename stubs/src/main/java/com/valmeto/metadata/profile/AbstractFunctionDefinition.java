// Stand-in for what every profiling function holds: its name, function type name, description and switches.
package com.valmeto.metadata.profile;

public abstract class AbstractFunctionDefinition implements FunctionDefinition {
    private String name;
    private String functionType;
    private String description;
    private boolean enabled;
    private boolean validateFunction;
    private String originatingFunctionName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFunctionType() {
        return functionType;
    }

    public void setFunctionType(String functionType) {
        this.functionType = functionType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isValidateFunction() {
        return validateFunction;
    }

    public void setValidateFunction(boolean validateFunction) {
        this.validateFunction = validateFunction;
    }

    /** the function type of the function this one was made from, if it was made from another */
    public String getOriginatingFunctionName() {
        return originatingFunctionName;
    }

    public void setOriginatingFunctionName(String originatingFunctionName) {
        this.originatingFunctionName = originatingFunctionName;
    }
}
