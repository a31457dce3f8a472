// Stand-in for a characteristic of a platform mapping: a set of settings kept on the mapping for the run-time.
package com.valmeto.metadata.common.mapping;

public abstract class Characteristic {
}
