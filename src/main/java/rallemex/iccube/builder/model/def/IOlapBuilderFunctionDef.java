/*
 * Named schema-level function with signature and body, writable as a create statement.
 */
package rallemex.iccube.builder.model.def;

public interface IOlapBuilderFunctionDef extends IOlapBuilderNamedDef, IOlapBuilderValidationEnabled<IOlapBuilderSchemaDef, IOlapBuilderFunctionDef> {

  boolean isConstant();

  String getSignature();

  String getBody();

  void asCreateStatement(StringBuilder builder);
}
