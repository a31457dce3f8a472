// Stand-in for the platform's exception when a source spec cannot be converted to a mapplet.
package com.valmeto.platform.utils.sourcespecconverter;

public class SourceSpecConverterException extends Exception {
    public SourceSpecConverterException(String message) {
        super(message);
    }
}
