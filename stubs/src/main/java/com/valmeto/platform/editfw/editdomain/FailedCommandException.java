// Stand-in for the edit framework's failure of a command that cannot be applied (a field or group that is not there, ...).
package com.valmeto.platform.editfw.editdomain;

public class FailedCommandException extends Exception {
    public FailedCommandException(String message) {
        super(message);
    }
}
