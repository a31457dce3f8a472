package com.valmeto.profiling.mapping.utils;

/**
 * Gives the names of the key ports and function keys of a profiling mapping. Each name is a port-name
 * constant followed by the indices or the name it is asked for, so distinct arguments give distinct names
 * and the same call always gives the same name: a port added under one call is found again with it.
 */
public final class SequenceGenerator {
	private static final String JOIN_FUNCTION_KEY = "FUNCTION_KEY_JOIN_@@@";
	private static final String PKFK_FUNCTION_KEY = "FUNCTION_KEY_PKFK_@@@";
	private static final String DATA_DOMAIN_KEY = "DATA_DOMAIN_KEY_@@@";
	private static final String CLUSTER_DOMAIN_KEY = "CLUSTER_DOMAIN_KEY_@@@";

	private SequenceGenerator() {
	}

	public static String createSourceIndex(int recordIndex) {
		return PortConstants.SOURCEKEY + "_" + recordIndex;
	}

	public static String createSourceIdPort(int recordIndex) {
		return PortConstants.SOURCEID + "_" + recordIndex;
	}

	public static String createColKeyPort(int recordIndex, int columnIndex) {
		return PortConstants.COLUMNKEY + "_" + recordIndex + "_" + columnIndex;
	}

	public static String createSigKeyPort(int recordIndex) {
		return PortConstants.SIG_KEY + recordIndex;
	}

	public static String createColumnFunctionKey(int functionIndex) {
		return PortConstants.FUNCTION_KEY + functionIndex;
	}

	public static String createSurceFunctionKey(int functionIndex) {
		return PortConstants.FUNCTION_KEY_SI + functionIndex;
	}

	public static String createJoinFunctionKey(int functionIndex) {
		return JOIN_FUNCTION_KEY + functionIndex;
	}

	public static String createPKFKFunctionKey(int functionIndex) {
		return PKFK_FUNCTION_KEY + functionIndex;
	}

	public static String createOverlapFunctionKey(int functionIndex) {
		return PortConstants.REDUNDANCY_FUNCTION_KEY + functionIndex;
	}

	public static String createDataDomainKeyPort(String domainName) {
		return DATA_DOMAIN_KEY + domainName;
	}

	public static String createClusterDomainPort(String domainName) {
		return CLUSTER_DOMAIN_KEY + domainName;
	}
}
