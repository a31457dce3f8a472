// Stand-in for a code page (character encoding) a file is written in.
package com.valmeto.metadata.common.codepage;

public class CodePage {
    private final String name;

    public CodePage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
