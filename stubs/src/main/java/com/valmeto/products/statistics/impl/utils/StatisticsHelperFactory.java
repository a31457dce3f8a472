// Stand-in for the platform's statistics helpers: the key under which statistics of a relational read are kept.
package com.valmeto.products.statistics.impl.utils;

import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.relational.datarecord.RelationalRecord;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.sdk.statistics.StatisticsException;

public final class StatisticsHelperFactory {
    private StatisticsHelperFactory() {
    }

    /** a helper for a relational read over at least one table; other operations have no statistics */
    public static StatisticsHelper getStatisticsHelper(DataSourceOperation dso) throws StatisticsException {
        if (!(dso instanceof ReadRelationalDataSourceOperation)
                || ((ReadRelationalDataSourceOperation) dso).getTableDefinitions().isEmpty()) {
            throw new StatisticsException("No statistics for " + dso.getName());
        }
        return new StatisticsHelper(((ReadRelationalDataSourceOperation) dso).getTableDefinitions().get(0));
    }

    /** the statistics of one table */
    public static final class StatisticsHelper {
        private final RelationalRecord table;

        StatisticsHelper(RelationalRecord table) {
            this.table = table;
        }

        /** connection and physical table name */
        public String getStatisticsKey() {
            return table.getConnectionName() + "." + table.getPhysicalName();
        }
    }
}
