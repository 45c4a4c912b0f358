package rallemex.iccube.builder.model.def;

import rallemex.iccube.contextual.IOlapContextual;

import org.jetbrains.annotations.Nullable;

/**
 * Calculated member of a cube, written as an MDX CREATE statement.
 */
public interface IOlapBuilderCalcMemberDef extends IOlapBuilderNamedDef, IOlapContextual, IOlapBuilderValidationEnabled<IOlapBuilderValidationEnabled, IOlapBuilderCalcMemberDef> {

  /**
   * MDX expression of the member.
   */
  String getFormula();

  /**
   * Null when the member sets no cell properties.
   */
  @Nullable String getCellProperties();

  /**
   * Appends the CREATE statement of this member; a null cube leaves the cube out.
   */
  void asCreateStatement(StringBuilder sb, @Nullable String cube);
}
