// Stand-in for the semantic layer's view of a relational read.
package com.valmeto.products.semanticlayer.interfaces;

public interface SemanticReadRelationalDataSourceOperation extends SemanticDataSourceOperation {
    void setSqlQuery(String sqlQuery);
}
