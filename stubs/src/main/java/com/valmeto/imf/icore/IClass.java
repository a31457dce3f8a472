// Stand-in for the platform's class descriptor of a model class: ICLASS.create() makes a new object of it.
package com.valmeto.imf.icore;

import java.util.function.Supplier;

public final class IClass {
    private final Supplier<Object> factory;

    public IClass(Supplier<Object> factory) {
        this.factory = factory;
    }

    public Object create() {
        return factory.get();
    }
}
