// Stand-in for the semantic layer's write of a delimited flat file: a new platform flat-file write, named as
// given, of the definition's columns and settings, whose writer configuration names the directory and file.
package com.valmeto.products.semanticlayer.adapter.flatfile;

import com.valmeto.metadata.common.datasourceoperation.WriteCapability;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;
import com.valmeto.metadata.flatbyte.generate.datasourceoperation.FlatByteGenerateDataSourceOperation;
import com.valmeto.metadata.flatbyte.generate.dsoconfig.FlatbyteWriterConfig;
import com.valmeto.metadata.flatbyte.generate.dsoconfig.HeaderModeKind;
import com.valmeto.products.semanticlayer.interfaces.SemanticCharacterDelimitedFlatByteDefinition;
import com.valmeto.products.semanticlayer.interfaces.SemanticCharacterDelimitedFlatByteGenerateDSO;

import java.util.List;

public class SemanticCharacterDelimitedFlatByteGenerateDSOImpl implements SemanticCharacterDelimitedFlatByteGenerateDSO {
    private final FlatByteGenerateDataSourceOperation dso = new FlatByteGenerateDataSourceOperation();
    private final FlatbyteWriterConfig config = new FlatbyteWriterConfig();

    public SemanticCharacterDelimitedFlatByteGenerateDSOImpl(String name, SemanticCharacterDelimitedFlatByteDefinition definition,
                                                              String directory, String fileName) {
        SemanticCharacterDelimitedFlatByteDefinitionImpl defn = (SemanticCharacterDelimitedFlatByteDefinitionImpl) definition;
        dso.setName(name);
        dso.getOwnedCapabilityTypes().add(defn.getRecordType());
        dso.setRecordStrategy(defn.getRecordStrategy());
        dso.setCodePage(defn.getCodePageObject());
        dso.setDecimalSeparator(defn.getDefaultDecimalSeparator());
        dso.setQuotationMarks(defn.getQuotationMarks());
        config.setDirectory(directory);
        config.setFileName(fileName);
        WriteCapability write = new WriteCapability();
        write.setDefaultConfig(config);
        dso.getOperations().add(write);
        dso.getDefaultConfigs().add(config);
    }

    public FlatByteGenerateDataSourceOperation getAdaptee() {
        return dso;
    }

    public List<ComplexType> getOwnedCapabilityTypes() {
        return dso.getOwnedCapabilityTypes();
    }

    public void setHeaderMode(HeaderModeKind headerMode) {
        config.setHeaderMode(headerMode);
    }

    public void setDirectoryCreationAllowed(boolean allowed) {
        config.setDirectoryCreationAllowed(allowed);
    }
}
