// Stand-in for the semantic layer's view of a read (source) transformation over a data source operation.
package com.valmeto.products.semanticlayer.interfaces;

import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;

public interface SemanticSourceTx extends SemanticTransformation {
    void setDso(DataSourceOperation dso);

    DataSourceOperation getDso();

    void addField(SemanticSourceTxField field);

    /** adds the field as an output field or not */
    void addField(SemanticSourceTxField field, boolean output);
}
