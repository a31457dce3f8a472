// Stand-in for a platform type library: a named set of structured types.
package com.valmeto.metadata.common.typesystem.typelibrary;

import com.valmeto.imf.icore.IClass;
import com.valmeto.metadata.common.types.Type;

import java.util.ArrayList;
import java.util.List;

public class TypeLibrary {
    public static final IClass ICLASS = new IClass(TypeLibrary::new);

    private String name;
    private final List<Type> types = new ArrayList<Type>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Type> getTypes() {
        return types;
    }
}
