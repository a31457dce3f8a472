// SKELETON
package com.valmeto.platform.utils.sourcespecconverter;

public class Converter {
    public static class ConvertSpecBuilder {
    }
}
