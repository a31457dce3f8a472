// Stand-in for a profiling function of a profile task.
package com.valmeto.metadata.profile;

public interface FunctionDefinition {
    String getName();
    String getFunctionType();
    String getDescription();
    boolean isEnabled();
    boolean isValidateFunction();
}
