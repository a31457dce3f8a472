// Stand-in for what a relational connection holds beyond its name: the quote character and whether names keep their case.
package com.valmeto.metadata.relational.connectinfo;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;

public abstract class RelationalConnectInfo extends ConnectInfo {
    private QuoteCharEnum quoteChar = QuoteCharEnum.QUOTE_EMPTY;
    private boolean mixedCaseEnabled;

    public QuoteCharEnum getQuoteChar() {
        return quoteChar;
    }

    public void setQuoteChar(QuoteCharEnum quoteChar) {
        this.quoteChar = quoteChar;
    }

    public boolean isMixedCaseEnabled() {
        return mixedCaseEnabled;
    }

    public void setMixedCaseEnabled(boolean mixedCaseEnabled) {
        this.mixedCaseEnabled = mixedCaseEnabled;
    }
}
