// Stand-in for the semantic layer's view of a data source operation.
package com.valmeto.products.semanticlayer.interfaces;

import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;

import java.util.List;

public interface SemanticDataSourceOperation {
    /** the platform operation this view stands for */
    DataSourceOperation getAdaptee();

    /** the record types of the operation */
    List<ComplexType> getOwnedCapabilityTypes();
}
