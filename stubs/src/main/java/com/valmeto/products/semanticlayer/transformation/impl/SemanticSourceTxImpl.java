// SKELETON
package com.valmeto.products.semanticlayer.transformation.impl;

public class SemanticSourceTxImpl {
}
