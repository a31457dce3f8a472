// Stand-in for the semantic layer's view of a joiner transformation.
package com.valmeto.products.semanticlayer.interfaces;

import com.valmeto.metadata.common.transformation.TransformationScope;
import com.valmeto.metadata.common.transformation.joiner.JoinTypeKind;

public interface SemanticJoinerTx extends SemanticTransformation {
    void setCacheDir(String cacheDir);

    void setJoinType(JoinTypeKind joinType);

    /** adds an input field on the master side or on the detail side */
    void addField(SemanticJoinerField field, boolean master);

    void setJoinCondition(String joinCondition);

    void setDetailDataSorted(boolean sorted);

    void setMasterDataSorted(boolean sorted);

    void setScope(TransformationScope scope);
}
