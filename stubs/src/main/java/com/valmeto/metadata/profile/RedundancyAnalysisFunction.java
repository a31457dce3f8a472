// Stand-in for an overlap (redundancy) analysis between fields of several records.
package com.valmeto.metadata.profile;

import java.util.List;

public interface RedundancyAnalysisFunction extends MultiRecordFunction {
    List<ProfileableField> getSelectedFields();
}
