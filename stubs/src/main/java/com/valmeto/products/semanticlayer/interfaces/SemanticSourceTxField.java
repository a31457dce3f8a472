// SKELETON
package com.valmeto.products.semanticlayer.interfaces;

public class SemanticSourceTxField {
}
