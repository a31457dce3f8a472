// Stand-in for the platform's exception when statistics of a data object cannot be had.
package com.valmeto.sdk.statistics;

public class StatisticsException extends Exception {
    public StatisticsException(String message) {
        super(message);
    }
}
