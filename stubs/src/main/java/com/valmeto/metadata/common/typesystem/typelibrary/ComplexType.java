// Stand-in for a structured platform type: a named list of features (the fields of a record).
package com.valmeto.metadata.common.typesystem.typelibrary;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.common.types.Type;

import java.util.ArrayList;
import java.util.List;

public class ComplexType implements Type {
    public static final IClass ICLASS = new IClass(ComplexType::new);

    private String name;
    private final List<StructuralFeature> features = new ArrayList<StructuralFeature>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<StructuralFeature> getFeatures() {
        return features;
    }
}
