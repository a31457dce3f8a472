// Stand-in for the quote characters a relational connection puts around names.
package com.valmeto.metadata.relational.connectinfo;

public enum QuoteCharEnum {
    QUOTE_EMPTY, DOUBLE_QUOTE, SINGLE_QUOTE, BACK_QUOTE, SQUARE_BRACKETS
}
