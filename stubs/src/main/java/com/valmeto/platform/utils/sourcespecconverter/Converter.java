// Stand-in for the platform's converter of a source spec into a mapplet that reads the source and derives its fields.
package com.valmeto.platform.utils.sourcespecconverter;

import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.sourcespec.SourceSpec;

import java.util.Set;

public interface Converter {
    ConvertSpecBuilder convertSpec(SourceSpec sourceSpec);

    /** the options of one conversion; convert() builds the mapplet */
    abstract class ConvertSpecBuilder {
        protected String mappletName = "Mapplet";
        protected String filterSql;
        protected String filterCondition;
        protected Set<String> requiredOutputs;
        protected boolean replaceSource;

        public ConvertSpecBuilder mappletName(String name) {
            this.mappletName = name;
            return this;
        }

        /** a filter in SQL, pushed into the read */
        public ConvertSpecBuilder filterSql(String sql) {
            this.filterSql = sql;
            return this;
        }

        /** a filter expression, applied to the derived fields before the output */
        public ConvertSpecBuilder filterCondition(String condition) {
            this.filterCondition = condition;
            return this;
        }

        /** the fields the mapplet gives out; all of them when not set */
        public ConvertSpecBuilder requiredOutputs(Set<String> outputs) {
            this.requiredOutputs = outputs;
            return this;
        }

        /** the source fields come in through a mapplet input instead of a read of the source */
        public ConvertSpecBuilder replaceSource() {
            this.replaceSource = true;
            return this;
        }

        public abstract Mapping convert() throws com.valmeto.core.exception.IllegalArgumentException, SourceSpecConverterException;
    }
}
