// SKELETON
package com.valmeto.platform.edit.core;

public class PlatformDataType {
}
