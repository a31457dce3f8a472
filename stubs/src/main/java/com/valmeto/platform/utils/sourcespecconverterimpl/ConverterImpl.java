// SKELETON
package com.valmeto.platform.utils.sourcespecconverterimpl;

public class ConverterImpl {
}
