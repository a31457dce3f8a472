/*
 * Builds one SourceCreatorImpl eagerly when the class initializes, so every getSourceCreator call
 * returns that same shared creator.
 */
package com.valmeto.profiling.mapping.source;

public class SourceCreatorSingleton {

	private final SourceCreator sourceCreator;

	private SourceCreatorSingleton() {
		sourceCreator = new SourceCreatorImpl();
	}

	private static final SourceCreatorSingleton instance = new SourceCreatorSingleton();

	public static SourceCreatorSingleton getInstance() {
		return instance;
	}

	public SourceCreator getSourceCreator() {
		return sourceCreator;
	}

}
