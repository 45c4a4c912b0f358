/*
 * Builds the members of the measures dimension from the fact definitions. createMeasureMembers
 * walks each fact group and asks S_FactsMeasureColumns for the column of every measure. It then
 * passes the measure's position, its facts column index, name, data type, aggregation and
 * empty-is-zero flag to createMeasure. createMeasure creates an OlapMeasureMember through
 * OlapMemberFactory and adds it to the dimension's level. Members are added in fact order, and in
 * measure order within each fact.
 */
package rallemex.iccube.builder.model.entityfactory;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cluster.shared.schema.S_FactsMeasureColumns;
import rallemex.iccube.cluster.shared.schema.S_MeasureColumn;
import rallemex.iccube.cluster.shared.schema.S_MeasureIndex;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberFactory;

import java.util.List;

/**
 * The class is abstract and its constructor is private, so it is never instantiated and only its
 * static methods are used.
 */
@CdThreadSupport(CdThreadSupportLevel.IMMUTABLE)
public abstract class OlapMeasuresDimensionFactory {
  private OlapMeasuresDimensionFactory() {
  }

  /**
   * Creates all {@code OlapMeasureMember}s for an OLAP schema.
   *
   * @param measuresDimension the measures dimension
   * @param facts        the fact groups
   */
  public static void createMeasureMembers(final OlapMeasuresDimension measuresDimension,
                                          final List<IOlapBuilderBaseFactsDef> facts) {
    for (final IOlapBuilderBaseFactsDef              fact : facts) {
      final List<IOlapBuilderMeasureDef>     measureDefs = fact.getMeasures();
      // Built once per fact group and shared by every measure of that group.
      final S_FactsMeasureColumns measureColumnInfos = S_FactsMeasureColumns.create(fact);
      // The index restarts at 0 for each fact group, so it is the measure's position within its
      // own group and not across all facts. For example, the first measure of the second group
      // also gets 0, and S_MeasureIndex pairs it with that measure's facts column index.
      for (int                     measureDefIndex = 0; measureDefIndex < measureDefs.size(); measureDefIndex++) {
        final IOlapBuilderMeasureDef    measureDef = measureDefs.get(measureDefIndex);
        final S_MeasureColumn columnInfo = measureColumnInfos.getColumn(measureDef);
        final S_MeasureIndex  index = new S_MeasureIndex(measureDefIndex, columnInfo.getFactsColumnIndex());
        final String        name = measureDef.getName();

        final OlapBuilderInputType    factDataType = measureDef.getFactDataType();
        final OlapAggregationType aggregationType = measureDef.getAggregationType();
        final boolean             emptyIsZero = measureDef.emptyIsZero();

        createMeasure(measuresDimension, index, name, fact, factDataType, aggregationType, emptyIsZero);
      }
    }
  }

  /**
   * Creates a single `OlapMeasureMember` and adds it to the level of the measures dimension.
   *
   * @param measuresDimension the measures dimension
   * @param index        index of the measure and of its facts column
   * @param name         name of this member
   * @param measureGroup group of the measure
   *
   * @return the member added to the level
   */
  private static OlapMember createMeasure(final OlapMeasuresDimension measuresDimension,
                                          final S_MeasureIndex index,
                                          final String name,
                                          final IOlapBuilderBaseFactsDef measureGroup,
                                          final OlapBuilderInputType factDataType,
                                          final OlapAggregationType aggregationType,
                                          final boolean emptyIsZero) {
    final OlapMeasureMember measure = OlapMemberFactory.createOlapMeasureMember(measuresDimension.getLevel(),
                                                                    index,
                                                                    name,
                                                                    measureGroup,
                                                                    factDataType,
                                                                    aggregationType,
                                                                    emptyIsZero);

    // The member comes back from addMember on the level. createMeasureMembers ignores this return
    // value.
    return measuresDimension.getLevel().addMember(measure, false);
  }

}
