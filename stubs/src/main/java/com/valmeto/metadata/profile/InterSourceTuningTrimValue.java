// Stand-in for the trimming applied to values compared across sources.
package com.valmeto.metadata.profile;

public enum InterSourceTuningTrimValue {
    NONE, LEADING, TRAILING, BOTH
}
