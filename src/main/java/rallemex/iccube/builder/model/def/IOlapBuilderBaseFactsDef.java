/*
 * Declares what a facts definition offers the builder. It covers where its rows come from (a data
 * table id or view), how it links to the dimensions, how rows are handled and partitioned, and the
 * measures it defines. Implementations bind PARENT to the definition they are validated under and
 * P to their own type, so validation is typed to the concrete facts class.
 */
package rallemex.iccube.builder.model.def;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.model.builders.IOlapBuilderChangeDefinitionListener;
import rallemex.iccube.builder.model.builders.IOlapBuilderTableListener;
import rallemex.iccube.cluster.shared.schema.S_DimensionDef;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.contextual.IOlapContextual;
import rallemex.iccube.enums.OlapFactRowAggregationType;
import rallemex.iccube.enums.OlapPartitioningType;
import rallemex.iccube.enums.OlapUnresolvedRowsBehavior;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.entity.level.OlapLevel;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Facts (a measure group) read from a table or view: its measures and its links to the
 * dimensions; validated under PARENT.
 */
public interface IOlapBuilderBaseFactsDef<PARENT extends IOlapBuilderValidationEnabled, P extends IOlapBuilderBaseFactsDef> extends IOlapBuilderNamedDef, IOlapBuilderUuidDef, IOlapContextual, IOlapBuilderValidationEnabled<PARENT, P> {

  String getMeasureGroupName();

  void setMeasureGroupName(String measureGroupName);

  @Override
  @Nullable String getDescription();

  @Nullable String getCubeName();

  boolean isNewGeneration();

  // Table and dimensions

  String getDataTableId();

  IOlapBuilderTabularDataDef getDataView();

  void solveReference(OlapBuilderReferenceSolver referenceSolver);

  /**
   * Each dimension maps to the link that ties fact columns to it, in either the mapped-column form
   * or the bridge form of IOlapBuilderDataViewLinksDef.
   */
  Map<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> getDimensionMap();

  boolean definesDimension(IOlapBuilderDimensionDef dimension);

  boolean containsDimension(String name);

  /**
   * Takes the cluster schema definition, not the builder schema, and answers with its
   * S_DimensionDef entries.
   */
  Set<S_DimensionDef> getDimensionsWithReverseIndex(S_SchemaDef cSchema);

  /**
   * Lets the facts prepare their links, given the schema dimensions, before being written.
   */
  void beforeMarshal(List<IOlapBuilderDimensionDef> dimensions);

  IOlapBuilderChangeDefinitionListener getDimensionListener();

  // Rows

  OlapUnresolvedRowsBehavior getUnresolvedRowsBehavior();

  OlapFactRowAggregationType rowFactAggregationType();

  OlapPartitioningType getPartitioningType();

  /**
   * The partitioning level is nullable both as a resolved level and by name, so callers must
   * handle facts without one.
   */
  @Nullable OlapLevel getPartitioningLevel();

  @Nullable String getPartitioningLevelName();

  /**
   * The result is a table listener, the kind of object IOlapBuilderDataTableDef notifies as its
   * rows are read, tied here to the given cube and build context.
   */
  IOlapBuilderTableListener createFactBuilder(OlapBuilderContext context, OlapRegularCube cube);

  // Measures

  List<IOlapBuilderMeasureDef> getMeasures();

  List<IOlapBuilderMeasureDef> getDefinedMeasures();

  /**
   * The name and UUID lookups return null when no defined measure matches.
   */
  @Nullable IOlapBuilderMeasureDef getDefinedMeasure(String name);

  @Nullable IOlapBuilderMeasureDef getDefinedMeasureByUUID(String uuid);

  IOlapBuilderMeasureDef createEmptyMeasure();

  void addOrUpdateMeasureForUx(IOlapBuilderMeasureDef measure);

  void removeMeasureForUX(IOlapBuilderMeasureDef measure);

  /**
   * Reorders the measures to follow the given names; the boolean reports the outcome.
   */
  boolean orderMeasures(List<String> orderedNames);
}
