// Stand-in for the platform parser's description of a function that a parser context can supply.
package com.valmeto.platform.sdk.expression;

public interface IFunctionMetadata {
}
