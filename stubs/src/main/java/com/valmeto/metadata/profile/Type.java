// Stand-in for the kinds of key a profileable record declares.
package com.valmeto.metadata.profile;

public enum Type {
    PRIMARY_KEY, UNIQUE_KEY, FOREIGN_KEY
}
