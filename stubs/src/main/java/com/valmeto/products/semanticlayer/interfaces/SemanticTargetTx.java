// Stand-in for the semantic layer's view of a write (target) transformation over a data source operation.
package com.valmeto.products.semanticlayer.interfaces;

import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;

public interface SemanticTargetTx extends SemanticTransformation {
    void setDso(DataSourceOperation dso);

    void addField(SemanticTargetTxField field);
}
