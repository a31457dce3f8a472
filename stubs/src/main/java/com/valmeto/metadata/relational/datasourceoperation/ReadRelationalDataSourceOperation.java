// Stand-in for a relational read, with the SQL query that overrides the plain read when one is set.
package com.valmeto.metadata.relational.datasourceoperation;

public class ReadRelationalDataSourceOperation extends RelationalDataSourceOperation {
    private String sqlQuery;

    public String getSqlQuery() {
        return sqlQuery;
    }

    public void setSqlQuery(String sqlQuery) {
        this.sqlQuery = sqlQuery;
    }

    public String toString() {
        return sqlQuery == null ? super.toString() : super.toString() + " with SQL " + sqlQuery;
    }
}
