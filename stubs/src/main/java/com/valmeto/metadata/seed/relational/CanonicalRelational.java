// Stand-in for the seed of the relational adapters.
package com.valmeto.metadata.seed.relational;

import com.valmeto.metadata.common.datasourceoperation.DataAdapter;

public final class CanonicalRelational {
    public static final DataAdapter relationalReaderDataAdapter = new DataAdapter("relationalReader");

    private CanonicalRelational() {
    }
}
