// Stand-in for the factory of flat-file record strategies.
package com.valmeto.metadata.flatbyte.datarecord;

public class DatarecordIFactory {
    public static final DatarecordIFactory I_INSTANCE = new DatarecordIFactory();

    public CharacterDelimitedRecordStrategy createCharacterDelimitedRecordStrategy() {
        return new CharacterDelimitedRecordStrategy();
    }
}
