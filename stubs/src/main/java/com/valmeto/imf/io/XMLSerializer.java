// Stand-in for the platform's XML serializer of model objects.
package com.valmeto.imf.io;

import java.io.IOException;
import java.util.List;

public interface XMLSerializer {
    void serialize(List<Object> objects) throws IOException;
}
