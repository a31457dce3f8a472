/*
 * Base class for function mapping metadata. It carries the target connection, the profile tuning
 * list and the sampling policy, all fixed at construction. Each getter returns exactly the
 * reference it was given, so the contents of the tuning list can still change through whoever
 * holds it.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.profile.ProfileTuning;
import com.valmeto.metadata.profile.SamplingPolicy;

import java.util.List;

public abstract class AbstractFunctionMappingMetadata {
 protected final ConnectInfo targetConnectInfo;
  protected final List<ProfileTuning> profileTunings;
  protected final SamplingPolicy samplingPolicy;
  
  /**
   * No checks are made, so null arguments are stored and returned as given.
   */
  public AbstractFunctionMappingMetadata(ConnectInfo targetConnectInfo, List<ProfileTuning> profileTunings, SamplingPolicy samplingPolicy) {
    this.profileTunings = profileTunings;
    this.samplingPolicy = samplingPolicy;
    this.targetConnectInfo = targetConnectInfo;
  }
  
  /**
   * Get the target connection information.
   */
  public ConnectInfo getTargetConnectInfo() {
    return this.targetConnectInfo;
  }
  
  /**
   * Get the profile tuning attributes.
   */
  public List<ProfileTuning> getProfileTunings() {
    return this.profileTunings;
  }
  /**
   * Get the sampling policy 
   */
  public SamplingPolicy getSamplingPolicy() {
    return this.samplingPolicy;
  }
}
