// Stand-in for the platform's outcome of an operation: whether it succeeded and why not.
package com.valmeto.sdk.util;

public class ResultAndMessage {
    private final boolean result;
    private final String message;

    public ResultAndMessage(boolean result, String message) {
        this.result = result;
        this.message = message;
    }

    public boolean getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }
}
