// Stand-in for the seed of the code pages the platform knows.
package com.valmeto.metadata.seed.platform;

import com.valmeto.metadata.common.codepage.CodePage;

public final class CodePages {
    public static final CodePage utf_8_codepage = new CodePage("UTF-8");

    private CodePages() {
    }
}
