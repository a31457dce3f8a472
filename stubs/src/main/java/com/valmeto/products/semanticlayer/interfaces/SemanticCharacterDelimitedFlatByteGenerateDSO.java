// Stand-in for the semantic layer's view of a write of a delimited flat file.
package com.valmeto.products.semanticlayer.interfaces;

import com.valmeto.metadata.flatbyte.generate.dsoconfig.HeaderModeKind;

public interface SemanticCharacterDelimitedFlatByteGenerateDSO extends SemanticDataSourceOperation {
    void setHeaderMode(HeaderModeKind headerMode);

    void setDirectoryCreationAllowed(boolean allowed);
}
