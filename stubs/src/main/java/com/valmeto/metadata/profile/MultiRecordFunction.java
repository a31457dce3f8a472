// Stand-in for a profiling function over several records.
package com.valmeto.metadata.profile;

import java.util.List;

public interface MultiRecordFunction extends FunctionDefinition {
    List<ProfileableRecord> getProfileRecords();
}
