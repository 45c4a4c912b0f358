/*
 * Schema-level named set whose formula is written as a create statement.
 */
package rallemex.iccube.builder.model.def;

public interface IOlapBuilderNamedSetDef extends IOlapBuilderNamedDef, IOlapBuilderValidationEnabled<IOlapBuilderSchemaDef, IOlapBuilderNamedSetDef> {

  String getFormula();

  void asCreateStatement(StringBuilder bf);
}
