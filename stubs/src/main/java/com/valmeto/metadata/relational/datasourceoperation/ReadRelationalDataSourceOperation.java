// Stand-in for a relational read: the SQL query that overrides the plain read when one is set, the filter
// pushed into it, the query record it reads instead of a table, and its fields.
package com.valmeto.metadata.relational.datasourceoperation;

import com.valmeto.metadata.relational.datarecord.RelationalRecord;

public class ReadRelationalDataSourceOperation extends RelationalDataSourceOperation {
    private String sqlQuery;
    private String filterCondition;
    private RelationalRecord queryRecord;

    public String getSqlQuery() {
        return sqlQuery;
    }

    public void setSqlQuery(String sqlQuery) {
        this.sqlQuery = sqlQuery;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
    }

    public RelationalRecord getQueryRecord() {
        return queryRecord;
    }

    public void setQueryRecord(RelationalRecord queryRecord) {
        this.queryRecord = queryRecord;
    }

    public String toString() {
        return sqlQuery == null ? super.toString() : super.toString() + " with SQL " + sqlQuery;
    }
}
