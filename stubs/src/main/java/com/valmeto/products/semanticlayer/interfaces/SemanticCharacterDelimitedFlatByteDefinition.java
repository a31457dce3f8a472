// Stand-in for the semantic layer's definition of a delimited flat file: its columns and how it is written.
package com.valmeto.products.semanticlayer.interfaces;

import com.valmeto.metadata.common.codepage.CodePage;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.flatbyte.datarecord.CharacterDelimitedRecordStrategy;

public interface SemanticCharacterDelimitedFlatByteDefinition {
    void setRecordStrategy(CharacterDelimitedRecordStrategy recordStrategy);

    void setCodePageObject(CodePage codePage);

    void setDefaultDecimalSeparator(String decimalSeparator);

    void setQuotationMarks(String quotationMarks);

    void addColumn(String name, DataType type, int precision, int scale);
}
