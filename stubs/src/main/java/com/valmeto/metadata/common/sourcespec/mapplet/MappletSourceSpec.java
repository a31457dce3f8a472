// Stand-in for a source spec that reads the output of a mapplet.
package com.valmeto.metadata.common.sourcespec.mapplet;

import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.sourcespec.SourceSpec;

public class MappletSourceSpec extends SourceSpec {
    private Mapping sourceMapplet;

    public Mapping getSourceMapplet() {
        return sourceMapplet;
    }

    public void setSourceMapplet(Mapping sourceMapplet) {
        this.sourceMapplet = sourceMapplet;
    }
}
