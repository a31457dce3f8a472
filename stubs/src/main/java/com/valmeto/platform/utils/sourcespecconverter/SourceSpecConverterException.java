// SKELETON
package com.valmeto.platform.utils.sourcespecconverter;

public class SourceSpecConverterException {
}
