// Stand-in for the platform's profiling utilities: pairs the columns of a relational source with the
// features a profile reads them as.
package com.valmeto.sdk.metadata.profiling;

import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.sourcespec.SourceSpec;
import com.valmeto.metadata.common.sourcespec.datasourceoperation.DSOSourceSpec;
import com.valmeto.metadata.flatbyte.datasourceoperation.ColumnFeature;
import com.valmeto.metadata.flatbyte.parse.datasourceoperation.FlatByteParseDataSourceOperation;
import com.valmeto.metadata.relational.datarecord.Column;
import com.valmeto.metadata.relational.sourcespec.TableSourceSpec;
import com.valmeto.metadata.relational.datasourceoperation.RelationalDataSourceOperation;
import com.valmeto.metadata.relational.datasourceoperation.RelationalField;

import java.util.ArrayList;
import java.util.List;

public final class ProfilingUtils {
    private ProfilingUtils() {
    }

    /** relational columns of a table or relational read, or the columns of a flat-file read; other sources have none */
    public static List<ColFeature> getColFeaturesFromSourceSpec(SourceSpec spec) {
        List<ColFeature> features = new ArrayList<ColFeature>();
        if (spec instanceof TableSourceSpec) {
            for (Column column : ((TableSourceSpec) spec).getSourceTable().getColumns()) features.add(new ColFeature(column, null));
            return features;
        }
        if (!(spec instanceof DSOSourceSpec)) throw new IllegalArgumentException("No columns for " + spec.getClass().getSimpleName());
        DataSourceOperation dso = ((DSOSourceSpec) spec).getSourceDso();
        if (dso instanceof RelationalDataSourceOperation) {
            for (RelationalField field : ((RelationalDataSourceOperation) dso).getRelationalFields()) features.add(new ColFeature(field.getColumn(), null));
        } else if (dso instanceof FlatByteParseDataSourceOperation) {
            for (ColumnFeature feature : ((FlatByteParseDataSourceOperation) dso).getColumnToInterfaceMap()) features.add(new ColFeature(null, feature));
        }
        return features;
    }
}
