// SKELETON
package com.valmeto.products.semanticlayer.field.impl;

public class SemanticSourceTxFieldImpl {
}
