/*
 * Adds two join rules to the base view checks: the left and right join column lists must have the
 * same length, and columns paired by position must have identical types. Both errors are reported
 * against the left join columns reference. Types are compared only up to the shorter list, so a
 * size mismatch still lets the shared prefix be checked.
 */
package rallemex.iccube.builder.model.impl.view.join;

import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.builder.model.validation.view.OlapBuilderBaseDataViewValidator;

public class OlapBuilderJoinDataViewValidator extends OlapBuilderBaseDataViewValidator<OlapBuilderJoinDataView> {
  @Override
  protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderSchemaDef schemaDef, OlapBuilderJoinDataView view) {
    super.doValidate(context, schemaDef, view);

    if (view.getLeftJoinColumnsDef().size() != view.getRightJoinColumnsDefs().size()) {
      context.addError(OlapBuilderJoinDataView.LEFT_JOIN_COLUMNS_REFS,
              OlapBuilderErrorCode.JOIN_VIEW_NOT_SAME_SIZE,
              view.getLeftJoinColumnsDef().size(),
              view.getRightJoinColumnsDefs().size());
    }

    // check the columns type
    final int count = Math.min(view.getRightJoinColumnsDefs().size(), view.getLeftJoinColumnsDef().size());
    // With 3 left and 2 right join columns, one size error is added and then pairs 0 and 1 are
    // compared.
    for (int i = 0; i < count; i++) {
      IOlapBuilderDataColumnDef right = view.getRightJoinColumnsDefs().get(i);
      IOlapBuilderDataColumnDef left = view.getLeftJoinColumnsDef().get(i);
      // Types are compared by reference, so any two distinct type values count as a mismatch.
      if (right.getType() != left.getType()) {
        context.addError(OlapBuilderJoinDataView.LEFT_JOIN_COLUMNS_REFS,
                OlapBuilderErrorCode.JOIN_VIEW_NOT_SAME_TYPE,
                right.getName(), right.getType().getShortName(),
                left.getName(), left.getType().getShortName());
      }
    }
  }
}
