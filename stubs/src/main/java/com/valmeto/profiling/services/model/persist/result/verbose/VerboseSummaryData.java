// Stand-in for one staged drill-down summary value: the row it belongs to, the field, its value and how often it occurs.
package com.valmeto.profiling.services.model.persist.result.verbose;

public class VerboseSummaryData {
    private final long rowNumber;
    private final String fieldName;
    private final String fieldValue;
    private final int occurenceCount;

    public VerboseSummaryData(long rowNumber, String fieldName, String fieldValue, int occurenceCount) {
        this.rowNumber = rowNumber;
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
        this.occurenceCount = occurenceCount;
    }

    public long getRowNumber() {
        return rowNumber;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public int getOccurenceCount() {
        return occurenceCount;
    }
}
