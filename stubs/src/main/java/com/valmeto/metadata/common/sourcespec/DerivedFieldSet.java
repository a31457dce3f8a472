// Stand-in for a set of fields a source spec derives from its source fields (expressions or a rule).
package com.valmeto.metadata.common.sourcespec;

public abstract class DerivedFieldSet {
}
