// Stand-in for the data interface of a mapplet instance in a mapping: the views of the fields it shows and its direction.
package com.valmeto.metadata.common.mapping.mapplet;

import com.valmeto.products.semanticlayer.interfaces.SemanticTransformationField;

import java.util.List;

public interface MappletInterface {
    /** the live list of field views; a view added here brings its platform field into the interface */
    List<SemanticTransformationField> getTxFields();

    void setInput(boolean input);
}
