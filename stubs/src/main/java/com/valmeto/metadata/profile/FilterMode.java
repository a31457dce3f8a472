// Stand-in for the forms a filter condition is written in.
package com.valmeto.metadata.profile;

public enum FilterMode {
    SQL, EXPRESSION
}
