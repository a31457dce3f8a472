/*
 * Turns a function group into a mapping by choosing a handler from the group's type and returning
 * whatever that handler builds. There are two entry points: one for ordinary function groups and
 * one for virtual groups. Each is a switch on the type that hands off to one handler per kind, and
 * the virtual path covers only the signature, join analysis and PK-FK analysis types. No state is
 * kept between calls.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.profiling.common.ProfilingRunDetail;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.grouping.FunctionGroup;
import com.valmeto.profiling.mapping.grouping.VirtualFunctionGroup;
import com.valmeto.profiling.mapping.metadata.Mapping;
import com.valmeto.profiling.mapping.metadata.Transformation;
import com.valmeto.profiling.mapping.metadata.impl.MappingImpl;

import java.util.List;
import java.util.Map;

public class MappingHandler {
	/**
	 * Only the Hive column and Hive semantic cases forward runDetail; the other column and
	 * semantic cases pass null in its place, and mappingHints reaches only the join analysis
	 * handler. With assertions disabled, a type that is not listed falls through the default,
	 * leaves mapping null, and null is returned.
	 */
	public static Mapping generateMapping(FunctionGroup fg, String mappingName, List<MappingTableHint> mappingHints,
			ProfilingRunDetail runDetail) {
		Mapping mapping = null;

		switch (fg.getType()) {

			case eColumnFunction:
				mapping = new ColumnFunctionHandler().generateColumnFunctionMapping(fg, mappingName, null);
				break;
			case eColumnFunctionSQL:
				mapping = new ColumnFunctionHandler().generateColumnFunctionMapping(fg, mappingName, null);
				break;
			case eColumnValidationFunction:
				mapping = new ColumnFunctionHandler().generateColumnFunctionMapping(fg, mappingName, null);
				break;
			case eVerbose:
				mapping = new MappingImpl(mappingName);
				Map<ProfileableField, StructuralFeature> fieldToElementMap = null;
				Transformation tr = null;
				// The handler is given the new MappingImpl, a null transformation and a null field
				// map, and its own return value is not used; this case returns the MappingImpl
				// created above.
				VerboseDetailHandler.newInstance((MappingImpl) mapping, fg)
						.generateColumnFunctionVerboseMapping(tr, fieldToElementMap);
				break;

			case eSignatureFunction:
			case eSignatureFunctionSQL:
				// Both signature types go to the same handler, which receives the group type as
				// its argument.
				mapping = SignatureFunctionHandler.newInstance(fg, mappingName).generateMapping(fg.getType());
				break;

			case eJoinAnalysisFunction:
				mapping = new JoinAnalysisFunctionHandler().generateMapping(fg, mappingName, mappingHints);
				break;

			case ePKFKAnalysisFunction:
				mapping = PKFKAnalysisFunctionHandler.newInstance(fg, mappingName).generateMapping();
				break;

			case eRAFunction:
				mapping = OverlapInfFunctionHandler.newInstance(fg, mappingName).generateMapping();
				break;

			case eTableFunction:
				mapping = new TableFunctionHandler().generateTableFunctionMapping(fg, mappingName);
				break;

			case eSemanticFunction:
				mapping = new DataDomainFunctionHandler().generateSemanticFunctionMapping(fg, mappingName, null);
				break;
			case eSemanticMetadataFunction:
				mapping = new DataDomainFunctionHandler().generateSemanticFunctionMapping(fg, mappingName, null);
				break;
			case eColumnHiveFunction:
				mapping = new ColumnFunctionHandler().generateColumnFunctionMapping(fg, mappingName, runDetail);
				break;
			case eSemanticHiveFunction:
				mapping = new DataDomainFunctionHandler().generateSemanticFunctionMapping(fg, mappingName, runDetail);
				break;
			case eSemanticHiveMetadataFunction:
				mapping = new DataDomainFunctionHandler().generateSemanticFunctionMapping(fg, mappingName, runDetail);
				break;
			default:
				assert false;
		}

		assert (mapping != null);
		return mapping;
	}

	/**
	 * Follows the same contract as the overload above, for virtual groups: runDetail is not used,
	 * and any other type hits the asserting default.
	 */
	public static Mapping generateMapping(VirtualFunctionGroup vfg, String mappingName,
			List<MappingTableHint> mappingHints, ProfilingRunDetail runDetail) {
		Mapping mapping = null;

		switch (vfg.getType()) {

		case eSignatureFunction:
		case eSignatureFunctionSQL:
			mapping = VirtualSignatureFunctionHandler.newInstance(vfg, mappingName).generateMapping(vfg.getType());
			break;

		case eJoinAnalysisFunction:
			mapping = new VirtualJoinAnalysisFunctionHandler().generateMapping(vfg, mappingName, mappingHints);
			break;

		case ePKFKAnalysisFunction:
			mapping = VirtualPKFKAnalysisFunctionHandler.newInstance(vfg, mappingName).generateMapping();
			break;

		default:
			assert false;
		}

		assert (null != mapping);
		return mapping;
	}
}
