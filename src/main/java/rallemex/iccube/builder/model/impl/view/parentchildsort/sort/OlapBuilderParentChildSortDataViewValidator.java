/*
 * Checks a parent/child sort view: the child and parent columns must share one type, and only then
 * is a non-blank missing-parent id tested for conversion to that type. Both problems are reported
 * against the child column property. The column definitions come from the constructor, not from
 * the view.
 */
package rallemex.iccube.builder.model.impl.view.parentchildsort.sort;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.builder.model.validation.view.OlapBuilderBaseDataViewValidator;

public class OlapBuilderParentChildSortDataViewValidator
    extends OlapBuilderBaseDataViewValidator<OlapBuilderParentChildSortDataView> {
  private final IOlapBuilderDataColumnDef childColumnDef;
  private final IOlapBuilderDataColumnDef parentColumnDef;

  public OlapBuilderParentChildSortDataViewValidator(IOlapBuilderDataColumnDef childColumnDef,
      IOlapBuilderDataColumnDef parentColumnDef) {
    this.childColumnDef = childColumnDef;
    this.parentColumnDef = parentColumnDef;
  }

  @Override
  protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderSchemaDef schemaDef,
      OlapBuilderParentChildSortDataView view) {
    super.doValidate(context, schemaDef, view);

    // pre-conditions
    if (childColumnDef.getType() != parentColumnDef.getType()) {
      // Types are compared by reference. The error reports each column's name and type, for
      // example an integer child next to a string parent.
      context.addError(OlapBuilderParentChildSortDataView.CHILD_COL_REF,
          OlapBuilderErrorCode.DATA_VIEW_SORT_PARENTCHILD_TYPE_MISMATCH,
          childColumnDef.getName(),
          childColumnDef.getType().toString(),
          parentColumnDef.getName(),
          parentColumnDef.getType().toString()
      );
    } else {
      // check missing value
      String missingParentId = view.getMissingParentId();
      // A null or blank value means no missing-parent id, as in the sorting logic, so nothing is
      // checked.
      if (!CdStringUtils.isNullOrBlank(missingParentId)) {
        try {
          // The converted value is thrown away; any exception is recorded together with the value
          // that failed.
          childColumnDef.getType().toScalarEntity(missingParentId); // test validity
        } catch (Exception ex) {
          context.addError(OlapBuilderParentChildSortDataView.CHILD_COL_REF,
              OlapBuilderErrorCode.DATA_VIEW_SORT_PARENTCHILD_MISSING_MISMATCH, missingParentId, ex);
        }
      }
    }
  }
}
