// Stand-in for a source spec that reads a canonical data object.
package com.valmeto.metadata.common.sourcespec.dataobject;

import com.valmeto.metadata.canonical.datarecord.CanonicalDataObject;
import com.valmeto.metadata.common.sourcespec.SourceSpec;

public class CDOSourceSpec extends SourceSpec {
    private CanonicalDataObject sourceCdo;

    public CanonicalDataObject getSourceCdo() {
        return sourceCdo;
    }

    public void setSourceCdo(CanonicalDataObject sourceCdo) {
        this.sourceCdo = sourceCdo;
    }
}
