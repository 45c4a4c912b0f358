/*
 * Declares one factory method that builds an OlapMeasureMember for a measures level from its
 * index, name, base facts definition, input type, aggregation type and visibility flag.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cluster.shared.schema.S_MeasureIndex;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.level.OlapLevel;

public interface OlapNoEmptyMeasureMemberFactory {
  public OlapMeasureMember create(OlapLevel mLevel, S_MeasureIndex idx, String name, IOlapBuilderBaseFactsDef pBasefactsDef,
      OlapBuilderInputType pInputType, OlapAggregationType pAggregationType, boolean pVisible);
}
