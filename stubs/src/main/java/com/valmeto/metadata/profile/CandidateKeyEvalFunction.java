// Stand-in for a key inference (candidate key evaluation) function over fields of a record.
package com.valmeto.metadata.profile;

public class CandidateKeyEvalFunction extends RecordFunction {
}
