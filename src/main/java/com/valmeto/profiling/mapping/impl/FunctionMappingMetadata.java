/*
 * Collects, per profiling run, the function contexts for each kind of analysis, plus a map of
 * verbose fields and a map of data domains keyed by integer. Each getter creates its collection on
 * the first call and returns that same instance afterwards, so the getters never return null.
 * Callers fill the returned collections in place rather than replacing them. The constructor only
 * passes the target connection, tunings and sampling policy up to the parent.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.profile.DataDomain;
import com.valmeto.metadata.profile.ProfileTuning;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.SamplingPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FunctionMappingMetadata extends AbstractFunctionMappingMetadata {
	/**
	 * A LinkedHashMap keeps fields in the order they were put, so iterating it later follows
	 * insertion order.
	 */
	private LinkedHashMap<ProfileableField, String> verboseFieldsMap = null;

	/**
	 * Every field below starts null and is built by its getter. Code inside this class should go
	 * through the getters rather than read a field directly.
	 */
	private List<FieldRecordFunctionContext> valueFreqList = null;
	private List<FieldRecordFunctionContext> domainInferList = null;
	private List<FieldRecordFunctionContext> semanticDomainInferList = null;
	private List<FieldRecordFunctionContext> aggList = null;
	private List<FieldRecordFunctionContext> bizRuleValList = null;
	private List<MultiRecordFunctionContext> joinAnalysisList = null;
	private List<FieldRecordFunctionContext> candidateKeyList = null;
	private List<MultiRecordFunctionContext> signatureKeyList = null;
	private Map<Integer,DataDomain> dataDomainMap = null;

	public FunctionMappingMetadata(ConnectInfo targetConnectInfo, List<ProfileTuning> profileTunings, SamplingPolicy samplingPolicy) {
		super(targetConnectInfo, profileTunings, samplingPolicy);
	}

	/**
	 * Lazy creation with capacity 1 sizes the list for the common case of few contexts; the list
	 * still grows as items are added.
	 */
	public List<FieldRecordFunctionContext> getAggList()
	{
		if (aggList == null)
			aggList = new ArrayList<FieldRecordFunctionContext>(1);
		return aggList;
	}

	public List<FieldRecordFunctionContext> getBizRuleValList()
	{
		if (bizRuleValList == null)
			bizRuleValList = new ArrayList<FieldRecordFunctionContext>(1);
		return bizRuleValList;
	}

	public List<FieldRecordFunctionContext> getDomainInferList()
	{
		if (domainInferList == null)
			domainInferList = new ArrayList<FieldRecordFunctionContext>(1);
		return domainInferList;
	}

	public List<FieldRecordFunctionContext> getSemanticDomainInferList()
	{
		if (semanticDomainInferList == null)
			semanticDomainInferList = new ArrayList<FieldRecordFunctionContext>(1);
		return semanticDomainInferList;
	}

	public List<FieldRecordFunctionContext> getValueFreqList()
	{
		if (valueFreqList == null)
			valueFreqList = new ArrayList<FieldRecordFunctionContext>(1);
		return valueFreqList;
	}

	/**
	 * The declared return type is LinkedHashMap rather than Map, which exposes the ordering
	 * guarantee to callers.
	 */
	public LinkedHashMap<ProfileableField, String> getVerboseFieldsMap() {
		if (verboseFieldsMap == null)
			verboseFieldsMap = new LinkedHashMap<ProfileableField, String>();
		return verboseFieldsMap;
	}

	public List<MultiRecordFunctionContext> getJoinAnalysisList() {
		if (null == joinAnalysisList)
			joinAnalysisList = new ArrayList<MultiRecordFunctionContext>(1);

		return joinAnalysisList;
	}

	public List<FieldRecordFunctionContext> getCandidateKeyAnalysisList() {
		if (null == candidateKeyList)
			candidateKeyList = new ArrayList<FieldRecordFunctionContext>(1);

		return candidateKeyList;
	}

	public List<MultiRecordFunctionContext> getSignatureAnalysisList() {
		if (null == signatureKeyList)
			signatureKeyList = new ArrayList<MultiRecordFunctionContext>(1);

		return signatureKeyList;
	}

	/**
	 * The map is empty until callers put domains into the instance this returns.
	 */
	public Map<Integer,DataDomain> getDataDomainMap() {
		if (null == dataDomainMap)
			dataDomainMap = new HashMap<Integer,DataDomain>(1);
		return dataDomainMap;
	}



}
