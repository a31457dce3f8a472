// Stand-in for the profiling service's checked exception.
package com.valmeto.profiling.services.api;

public class ProfilingException extends Exception {
    public ProfilingException(String message) {
        super(message);
    }
}
