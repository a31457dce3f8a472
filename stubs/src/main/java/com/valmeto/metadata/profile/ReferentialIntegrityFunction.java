// Stand-in for a join (referential integrity) analysis between records on join conditions.
package com.valmeto.metadata.profile;

import java.util.List;

public interface ReferentialIntegrityFunction extends MultiRecordFunction {
    List<Condition> getConditions();
    VerbosePolicy getVerbosePolicy();
}
