/*
 * Keeps two lists of virtual multi-record function contexts, one for join analysis and one for
 * signature analysis. The superclass holds the connect info, tunings and sampling policy. Each
 * list is created on its first getter call, so callers always receive a list they can add to.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.profile.ProfileTuning;
import com.valmeto.metadata.profile.SamplingPolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * Class: VirtualFunctionMappingMetadata<br>
 * 
 */
public class VirtualFunctionMappingMetadata extends AbstractFunctionMappingMetadata {

	/**
	 * Stays null until the getter first runs, then starts with a capacity of 1.
	 */
	private List<VirtualMultiRecordFunctionContext> joinAnalysisList = null;

	private List<VirtualMultiRecordFunctionContext> signatureKeyList = null;

	public VirtualFunctionMappingMetadata(ConnectInfo targetConnectInfo, List<ProfileTuning> profileTunings, SamplingPolicy samplingPolicy) {
		super(targetConnectInfo,profileTunings,samplingPolicy);
	}

	/**
	 * @return the joinAnalysisList
	 */
	public List<VirtualMultiRecordFunctionContext> getJoinAnalysisList() {
		if (null == joinAnalysisList) {
			joinAnalysisList = new ArrayList<VirtualMultiRecordFunctionContext>(1);
		}
		return joinAnalysisList;
	}

	/**
	 * @return the signatureAnalysis list
	 */
	public List<VirtualMultiRecordFunctionContext> getSignatureAnalysisList() {
		if (null == signatureKeyList) {
			signatureKeyList = new ArrayList<VirtualMultiRecordFunctionContext>(1);
		}
		return signatureKeyList;
	}

}
