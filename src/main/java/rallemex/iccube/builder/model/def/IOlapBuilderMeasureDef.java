/*
 * Describes a measure of a facts definition: its key, the source column with its input and fact
 * data types, the aggregation applied, an optional rollup hierarchy and optional cell properties.
 */
package rallemex.iccube.builder.model.def;

import rallemex.common.bean.IEmptyable;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.type.OlapBuilderColumnDecorationType;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.enums.OlapAggregationType;

import org.jetbrains.annotations.Nullable;

public interface IOlapBuilderMeasureDef extends IOlapBuilderNamedDef, IOlapBuilderUuidDef, IOlapBuilderValidationEnabled<IOlapBuilderBaseFactsDef, IOlapBuilderMeasureDef>, IEmptyable<IOlapBuilderMeasureDef> {

  void setName(String newName);

  String getKey();

  OlapBuilderInputType getFactDataType();

  @Nullable OlapBuilderColumnDecorationType getFactDataTypeDecoration();

  OlapBuilderInputType getInputValueType();

  OlapAggregationType getAggregationType();

  boolean emptyIsZero();

  @Nullable String getRollupHierarchy();

  /**
   * Column definition the measure reads; getFactDataType and getInputValueType give its types.
   */
  IOlapBuilderDataColumnDef getColumn();

  @Nullable String getCellProperties();

  void solveReference(OlapBuilderReferenceSolver solver, IOlapBuilderTabularDataDef dataTable);

  boolean isManyToManyMember();
}
