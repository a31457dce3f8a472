// Stand-in for the seed of the flat-file adapters.
package com.valmeto.metadata.seed.flatbyte;

import com.valmeto.metadata.common.datasourceoperation.DataAdapter;

public final class FlatFile {
    public static final DataAdapter flatFileParseDataAdapter = new DataAdapter("flatFileParse");
    public static final DataAdapter flatFileGenerateDataAdapter = new DataAdapter("flatFileGenerate");

    private FlatFile() {
    }
}
