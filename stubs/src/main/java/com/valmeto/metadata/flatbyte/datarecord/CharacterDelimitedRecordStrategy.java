// Stand-in for the record strategy of a delimited flat file: the characters that separate its columns.
package com.valmeto.metadata.flatbyte.datarecord;

public class CharacterDelimitedRecordStrategy {
    private String columnDelimiterCharacters;

    public String getColumnDelimiterCharacters() {
        return columnDelimiterCharacters;
    }

    public void setColumnDelimiterCharacters(String columnDelimiterCharacters) {
        this.columnDelimiterCharacters = columnDelimiterCharacters;
    }

    public String toString() {
        return "delimited by '" + columnDelimiterCharacters + "'";
    }
}
