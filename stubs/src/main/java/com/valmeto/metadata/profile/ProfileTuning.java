// Stand-in for a tuning of a profile task.
package com.valmeto.metadata.profile;

public abstract class ProfileTuning {
}
