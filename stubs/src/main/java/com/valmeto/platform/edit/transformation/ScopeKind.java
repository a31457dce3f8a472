// Stand-in for the scopes over which a transformation works on its input.
package com.valmeto.platform.edit.transformation;

public enum ScopeKind {
    all
}
