// Stand-in for the platform's source spec utilities.
package com.valmeto.platform.utils.sourcespecconverter;

import com.valmeto.metadata.common.sourcespec.SourceSpec;

public interface SourceSpecUtils {
    SourceSpecSignature extractSignature(SourceSpec sourceSpec);
}
