// Stand-in for the profiling service's reader of SQL reserved words: reads them per connection type from
// the reservedwords.properties resource (type=WORD,WORD,...).
package com.valmeto.profiling.services.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class ReservedWordsReader {
    private static final ReservedWordsReader INSTANCE = new ReservedWordsReader();

    public static ReservedWordsReader getInstance() {
        return INSTANCE;
    }

    /** reserved words by connection type; empty when the resource is missing */
    public HashMap<String, List<String>> fetchReservedWords() {
        HashMap<String, List<String>> words = new HashMap<String, List<String>>();
        Properties properties = new Properties();
        try (InputStream in = ReservedWordsReader.class.getResourceAsStream("/reservedwords.properties")) {
            if (in != null) properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String type : properties.stringPropertyNames()) {
            words.put(type, new ArrayList<String>(Arrays.asList(properties.getProperty(type).split("\\s*,\\s*"))));
        }
        return words;
    }
}
