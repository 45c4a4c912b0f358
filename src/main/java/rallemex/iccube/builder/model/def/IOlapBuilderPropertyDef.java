/*
 * Named level property backed by a data column with an input type; isAttribute separates
 * attributes from plain properties.
 */
package rallemex.iccube.builder.model.def;

import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.type.OlapBuilderInputType;

public interface IOlapBuilderPropertyDef extends IOlapBuilderNamedDef, IOlapBuilderReferenceContainer, IOlapBuilderValidationEnabled<IOlapBuilderHierarchyLevelDef, IOlapBuilderPropertyDef> {

  boolean isAutoExportedToReportingMF();

  IOlapBuilderDataColumnDef getPropertyColumn();

  /**
   * The tabular data argument is not marked nullable here, unlike in the inherited method.
   */
  @Override
  void solveReference(OlapBuilderReferenceSolver solver, IOlapBuilderTabularDataDef dataTable);

  OlapBuilderInputType getPropertyType();

  boolean isAttribute();
}
