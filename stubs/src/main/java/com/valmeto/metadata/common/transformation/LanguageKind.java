// Stand-in for the languages a generic transformation's module is written in.
package com.valmeto.metadata.common.transformation;

public enum LanguageKind {
    c
}
