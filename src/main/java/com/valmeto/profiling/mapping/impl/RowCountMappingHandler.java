/*
 * Builds a row-count profiling mapping for one record from three transformations: a source, an
 * aggregator and an output. generateMapping runs the steps in order, passing the first group of
 * each earlier transformation to the next step. Every piece is registered on the single mapping
 * that the handler creates in its constructor.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Mapping;
import com.valmeto.profiling.mapping.metadata.Transformation;
import com.valmeto.profiling.mapping.metadata.impl.GroupImpl;
import com.valmeto.profiling.mapping.metadata.impl.MappingImpl;
import com.valmeto.profiling.mapping.metadata.impl.PortImpl;
import com.valmeto.profiling.mapping.metadata.impl.TransformationImpl;
import com.valmeto.profiling.mapping.source.SourceCreatorSingleton;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;

public class RowCountMappingHandler
{

  private final ProfileableRecord profileableRecord;
  /**
   * Shared by all create methods and returned as the result of generateMapping.
   */
  private final MappingImpl mapping;

  public static RowCountMappingHandler newInstance(ProfileableRecord profileableRecord)
  {
    return new RowCountMappingHandler(profileableRecord);
  }

  private RowCountMappingHandler(ProfileableRecord profileableRecord)
  {
    this.profileableRecord = profileableRecord;
    // The System.nanoTime() suffix makes mappings built by separately created handlers get
    // differing names.
    this.mapping = new MappingImpl("Row_Count"+System.nanoTime());//$NON-NLS-1$
  }

  public Mapping generateMapping()
  {
    final Transformation sourceTransformation = createSource();
    // Assumes the source transformation has at least one group, since get(0) throws on an empty
    // list.
    final Transformation aggregateTransformation = createAggregate(sourceTransformation.getGroups().get(0));
    createOutputTx(aggregateTransformation.getGroups().get(0));
    return mapping;
  }

  private Transformation createSource()
  {
    return SourceCreatorSingleton.getInstance().getSourceCreator()
        .createSource(
            profileableRecord,
            MappingGenUtil.buildProfileableFieldToDataAccessElementMap(profileableRecord),
            mapping, true);

  }

  private Transformation createAggregate(Group sourceGroup)
  {
    final Transformation aggregateTransformation =
        new TransformationImpl(mapping, Transformation.Type.eAggregator, "t_DP_AGG");//$NON-NLS-1$
    Group aggregateGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, aggregateTransformation);
    // Links only the first source port into the aggregate group, under the same name on both
    // sides, so the source group must have at least one port.
    mapping.createAndLink(sourceGroup, aggregateGroup, sourceGroup.getAllPorts().get(0).getName(), sourceGroup
        .getAllPorts().get(0).getName());
    // An integer output port with precision 10 and scale 0, whose value comes from the count(*)
    // expression.
    aggregateGroup
        .addPort(new PortImpl.Builder(aggregateGroup, "ROW_COUNT").setType(Platform.integerDT).setIsOutput(true)//$NON-NLS-1$
            .setPrecision(10).setScale(0).setPortExpression("count(*)").build());
    mapping.addTransformation(aggregateTransformation);
    return aggregateTransformation;
  }

  private Transformation createOutputTx(Group aggGroup)
  {
    final Transformation outputTx =
        new TransformationImpl(mapping, Transformation.Type.eOutputTransformation, "t_DP_OUT");//$NON-NLS-1$
    mapping.addTransformation(outputTx);
    return outputTx;
  }

}
