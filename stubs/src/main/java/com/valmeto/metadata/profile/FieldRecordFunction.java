// Stand-in for a profiling function over a field or over fields of one record.
package com.valmeto.metadata.profile;

public interface FieldRecordFunction extends FunctionDefinition {
}
