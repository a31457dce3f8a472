/*
 * Builds a synchronous, zero-weight mapping for one table-level function, such as candidate key
 * evaluation or functional dependency. generateTableFunctionMapping first gathers per-function
 * keys into a FunctionMappingMetadata. These are the function key, the record key and the field
 * keys, all derived from indices held by the group's rule set builder. It then passes the new
 * mapping, that metadata and the group to a TableInferenceFunctionHandler, which fills the mapping
 * in before it is returned.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.profile.CandidateKeyEvalFunction;
import com.valmeto.metadata.profile.FieldRecordFunction;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.FunctionalDependencyFunction;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.profiling.mapping.grouping.FunctionGroup;
import com.valmeto.profiling.mapping.metadata.Mapping;
import com.valmeto.profiling.mapping.metadata.impl.MappingImpl;
import com.valmeto.profiling.mapping.utils.SequenceGenerator;

public class TableFunctionHandler {
	/** Get the mapping for a function which needs to run at the table level to infer the signature and relationship between fields in a record */
	public Mapping generateTableFunctionMapping(FunctionGroup functionGroup, String mappingName) {

		MappingImpl mapping = new MappingImpl(mappingName);
		mapping.setSynchronous(true);
		mapping.setWeight(0);
		// This check runs only when the JVM has assertions enabled. Otherwise a group with several
		// functions passes through, and populateFunctionMappingMetadata handles each enabled
		// function.
		assert (functionGroup.getFunctions().size() == 1);

		// The metadata is built before the handler is created because newInstance takes it as an
		// argument. generateMapping then adds its content to the same mapping object that is
		// returned below.
		TableInferenceFunctionHandler tableInferenceFnHandler = TableInferenceFunctionHandler.newInstance(mapping, populateFunctionMappingMetadata(functionGroup), functionGroup);
		tableInferenceFnHandler.generateMapping();

		return mapping;
	}

	/** Populate the metadata of the function group so that it can be used in function types where we may need to run a function on more than one column */
	private FunctionMappingMetadata populateFunctionMappingMetadata(FunctionGroup functionGroup) {

		// Tunings and the sampling policy are read from the group's profile task, so that task
		// must be present.
		FunctionMappingMetadata functionMappingMetadata = new FunctionMappingMetadata(functionGroup.getTargetConnectInfo(), functionGroup.getProfileTask().getProfileTunings(),
				functionGroup.getProfileTask().getSamplingPolicy());

		for (FunctionDefinition funcDefinition : functionGroup.getFunctions()) {

			// Disabled functions contribute no context, so a group whose only function is disabled
			// yields metadata with an empty candidate key list.
			if (!funcDefinition.isEnabled()) {
				continue;
			}

			// Get all the indices from the RuleSetBuilder
			int functionIndex = functionGroup.getRuleSetBuilder().getFunctionIndex(funcDefinition);

			// Function GroupKey
			String functionKey = SequenceGenerator.createSurceFunctionKey(functionIndex);

			// Function types are matched by exact string, and any other type is skipped silently.
			// Putting the constant first lets a null type fall through instead of throwing.
			if ("SFN_CANDIDATE_KEY_EVAL".equals(funcDefinition.getFunctionType())) {

				CandidateKeyEvalFunction candidateKeyEval = (CandidateKeyEvalFunction) funcDefinition;
				ProfileableRecord profileableRecord = candidateKeyEval.getProfileRecord();

				FieldRecordFunctionContext fnContext = new FieldRecordFunctionContext();
				fnContext.setFunctionDefinition((FieldRecordFunction) funcDefinition);
				fnContext.setFunctionKey(functionKey);
				// The same source index goes into the record key and into every column key port.
				// For example, record index 0 and column index 3 produce createColKeyPort(0, 3).
				int srcIndex = functionGroup.getRuleSetBuilder().getRecordIndex(profileableRecord);
				fnContext.setRecordKey(SequenceGenerator.createSourceIndex(srcIndex));

				for (ProfileableField field : candidateKeyEval.getSelectedFields()) {

					int colIndex = functionGroup.getRuleSetBuilder().getColumnIndex(field);
					fnContext.setFieldkey(SequenceGenerator.createColKeyPort(srcIndex, colIndex));
				}

				functionMappingMetadata.getCandidateKeyAnalysisList().add(fnContext);
			} else if ("SFN_FN_DEPENDENCY".equals(funcDefinition.getFunctionType())) {
				// This context is built in the same way as in the candidate key branch and is
				// appended to the same candidate key analysis list.
				FunctionalDependencyFunction functionDependency = (FunctionalDependencyFunction) funcDefinition;
				ProfileableRecord profileableRecord = functionDependency.getProfileRecord();

				FieldRecordFunctionContext fnContext = new FieldRecordFunctionContext();
				fnContext.setFunctionDefinition((FieldRecordFunction) funcDefinition);
				fnContext.setFunctionKey(functionKey);
				int srcIndex = functionGroup.getRuleSetBuilder().getRecordIndex(profileableRecord);
				fnContext.setRecordKey(SequenceGenerator.createSourceIndex(srcIndex));

				for (ProfileableField field : functionDependency.getSelectedFields()) {

					int colIndex = functionGroup.getRuleSetBuilder().getColumnIndex(field);
					fnContext.setFieldkey(SequenceGenerator.createColKeyPort(srcIndex, colIndex));
				}

				functionMappingMetadata.getCandidateKeyAnalysisList().add(fnContext);
			}
		}
		return functionMappingMetadata;
	}

}
