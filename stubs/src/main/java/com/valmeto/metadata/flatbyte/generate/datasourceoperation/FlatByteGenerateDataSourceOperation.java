// Stand-in for a flat-file write: the record strategy, code page, decimal separator and quotation marks of the
// file it writes; its writer configuration is among its default configurations.
package com.valmeto.metadata.flatbyte.generate.datasourceoperation;

import com.valmeto.metadata.common.codepage.CodePage;
import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.flatbyte.datarecord.CharacterDelimitedRecordStrategy;

public class FlatByteGenerateDataSourceOperation extends DataSourceOperation {
    private CharacterDelimitedRecordStrategy recordStrategy;
    private CodePage codePage;
    private String decimalSeparator;
    private String quotationMarks;

    public CharacterDelimitedRecordStrategy getRecordStrategy() {
        return recordStrategy;
    }

    public void setRecordStrategy(CharacterDelimitedRecordStrategy recordStrategy) {
        this.recordStrategy = recordStrategy;
    }

    public CodePage getCodePage() {
        return codePage;
    }

    public void setCodePage(CodePage codePage) {
        this.codePage = codePage;
    }

    public String getDecimalSeparator() {
        return decimalSeparator;
    }

    public void setDecimalSeparator(String decimalSeparator) {
        this.decimalSeparator = decimalSeparator;
    }

    public String getQuotationMarks() {
        return quotationMarks;
    }

    public void setQuotationMarks(String quotationMarks) {
        this.quotationMarks = quotationMarks;
    }

    public String toString() {
        return super.toString() + " " + getDefaultConfigs() + " " + recordStrategy + " in " + (codePage == null ? null : codePage.getName());
    }
}
