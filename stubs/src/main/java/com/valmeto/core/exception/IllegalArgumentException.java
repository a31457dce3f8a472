// Stand-in for the platform's checked exception for an argument it cannot take.
package com.valmeto.core.exception;

public class IllegalArgumentException extends Exception {
    public IllegalArgumentException(String message) {
        super(message);
    }
}
