// Stand-in for the semantic layer's definition of a delimited flat file: keeps how the file is written and the
// record type of its columns, a feature per column.
package com.valmeto.products.semanticlayer.adapter.flatfile;

import com.valmeto.metadata.common.codepage.CodePage;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.flatbyte.datarecord.CharacterDelimitedRecordStrategy;
import com.valmeto.products.semanticlayer.interfaces.SemanticCharacterDelimitedFlatByteDefinition;

public class SemanticCharacterDelimitedFlatByteDefinitionImpl implements SemanticCharacterDelimitedFlatByteDefinition {
    private final ComplexType recordType = (ComplexType) ComplexType.ICLASS.create();
    private CharacterDelimitedRecordStrategy recordStrategy;
    private CodePage codePage;
    private String decimalSeparator;
    private String quotationMarks;

    public SemanticCharacterDelimitedFlatByteDefinitionImpl(String name) {
        recordType.setName(name);
    }

    public ComplexType getRecordType() {
        return recordType;
    }

    public CharacterDelimitedRecordStrategy getRecordStrategy() {
        return recordStrategy;
    }

    public void setRecordStrategy(CharacterDelimitedRecordStrategy recordStrategy) {
        this.recordStrategy = recordStrategy;
    }

    public CodePage getCodePageObject() {
        return codePage;
    }

    public void setCodePageObject(CodePage codePage) {
        this.codePage = codePage;
    }

    public String getDefaultDecimalSeparator() {
        return decimalSeparator;
    }

    public void setDefaultDecimalSeparator(String decimalSeparator) {
        this.decimalSeparator = decimalSeparator;
    }

    public String getQuotationMarks() {
        return quotationMarks;
    }

    public void setQuotationMarks(String quotationMarks) {
        this.quotationMarks = quotationMarks;
    }

    public void addColumn(String name, DataType type, int precision, int scale) {
        recordType.getFeatures().add(new StructuralFeature(name, type, precision, scale));
    }
}
