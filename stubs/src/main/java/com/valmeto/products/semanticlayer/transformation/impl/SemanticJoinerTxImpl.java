// Stand-in for the semantic layer's joiner transformation over a platform "Joiner" transformation: interface 0
// gives out the joined rows, 1 takes the detail rows and 2 the master rows; join settings are kept as settings.
package com.valmeto.products.semanticlayer.transformation.impl;

import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.common.transformation.TransformationOfKind;
import com.valmeto.metadata.common.transformation.TransformationScope;
import com.valmeto.metadata.common.transformation.joiner.JoinTypeKind;
import com.valmeto.products.semanticlayer.field.impl.SemanticJoinerFieldImpl;
import com.valmeto.products.semanticlayer.interfaces.SemanticJoinerField;
import com.valmeto.products.semanticlayer.interfaces.SemanticJoinerTx;

public class SemanticJoinerTxImpl extends SemanticTransformationImpl implements SemanticJoinerTx {
    public SemanticJoinerTxImpl(String name) {
        super(new TransformationOfKind("Joiner", name));
        addDataInterface(new SemanticTransformationDataInterfaceImpl("Output", false, true));
        addDataInterface(new SemanticTransformationDataInterfaceImpl("Detail", true, false));
        addDataInterface(new SemanticTransformationDataInterfaceImpl("Master", true, false));
    }

    public SemanticJoinerTxImpl(TransformationOfKind adaptee) {
        super(adaptee);
        wrapInterfaces(dataInterface -> new SemanticTransformationDataInterfaceImpl(dataInterface, SemanticJoinerFieldImpl::new));
    }

    /** the field goes in on its side, and a field of the same name and type goes out with the joined rows */
    public void addField(SemanticJoinerField field, boolean master) {
        addField(master ? 2 : 1, field);
        TransformationField in = field.getAdaptee();
        addField(0, new SemanticJoinerFieldImpl(new TransformationField(in.getName(), in.getType(), in.getPrecision(), in.getScale(), false, true)));
    }

    public void setCacheDir(String cacheDir) {
        getAdaptee().getSettings().put("cacheDir", cacheDir);
    }

    public void setJoinType(JoinTypeKind joinType) {
        getAdaptee().getSettings().put("joinType", joinType);
    }

    public void setJoinCondition(String joinCondition) {
        getAdaptee().getSettings().put("joinCondition", joinCondition);
    }

    public void setDetailDataSorted(boolean sorted) {
        getAdaptee().getSettings().put("detailDataSorted", sorted);
    }

    public void setMasterDataSorted(boolean sorted) {
        getAdaptee().getSettings().put("masterDataSorted", sorted);
    }

    public void setScope(TransformationScope scope) {
        getAdaptee().getSettings().put("scope", scope);
    }
}
