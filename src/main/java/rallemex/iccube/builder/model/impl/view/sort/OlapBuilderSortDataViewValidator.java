/*
 * Checks a sort data view after the base data view checks have run. It reports an error when the
 * view has no sort column references. For a parent-child view it also needs at least two
 * references. It then takes the column definitions passed to the constructor by position, the
 * first as the id column and the second as the parent column, and requires both to have the same
 * type. Finally it requires any missing-parent id to convert to that type.
 */
package rallemex.iccube.builder.model.impl.view.sort;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.impl.view.colsrows.OlapBuilderColsRowsDataView;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.builder.model.validation.view.OlapBuilderBaseDataViewValidator;

import java.util.List;

public class OlapBuilderSortDataViewValidator extends OlapBuilderBaseDataViewValidator<OlapBuilderSortDataView>
{
    /**
     * Read by position: index 0 is the id column and index 1 is the parent column. When this is
     * null or has fewer than two entries, the type and missing-parent checks are skipped.
     */
    private final List<IOlapBuilderDataColumnDef> sortColumnDef;

    public OlapBuilderSortDataViewValidator(List<IOlapBuilderDataColumnDef> sortColumnDef)
    {
        this.sortColumnDef = sortColumnDef;
    }

    @Override
    protected void doValidate(OlapBuilderValidationContext ctx, IOlapBuilderSchemaDef schemaDef, OlapBuilderSortDataView sortDataView)
    {
        super.doValidate(ctx, schemaDef, sortDataView);

        List<OlapBuilderDataColumnRef> sortColRefs = sortDataView.getSortColRefs();
        // Null and empty lists are both reported as an empty field under SORT_COLUMNS, so no size
        // check follows for them.
        if(sortColRefs == null || sortColRefs.isEmpty())
            ctx.addError(OlapBuilderSortDataView.SORT_COLUMNS, OlapBuilderErrorCode.FIELD_IS_EMPTY, OlapBuilderColsRowsDataView.COL_REFS.getName());
        else if(sortDataView.isParentChild())
        {
            // A parent-child sort needs an id and a parent reference; with one reference the error
            // carries the size 1.
            if(sortColRefs.size() < 2)
                ctx.addError(OlapBuilderSortDataView.SORT_COLUMNS, OlapBuilderErrorCode.DATA_VIEW_SORT_PARENTCHILD_SIZE, sortColRefs.size());
        }

        // This runs whether or not the reference checks above failed, so one view can collect
        // several errors.
        if(sortDataView.isParentChild() && sortColumnDef != null && sortColumnDef.size() >= 2)
        {
            IOlapBuilderDataColumnDef idCol = sortColumnDef.get(0);
            IOlapBuilderDataColumnDef parentCol = sortColumnDef.get(1);
            // Types are compared by identity, so the id and parent columns must report the very
            // same type instance.
            if(idCol.getType() != parentCol.getType())
                ctx.addError(OlapBuilderSortDataView.SORT_COLUMNS, OlapBuilderErrorCode.DATA_VIEW_SORT_PARENTCHILD_TYPE_MISMATCH, idCol.getName(), idCol.getType().toString(), parentCol.getName(), parentCol.getType().toString());
            else
            {
                String missingParentId = sortDataView.getMissingParentId();
                // A null or blank missing-parent id skips the conversion check.
                if(!CdStringUtils.isNullOrBlank(missingParentId))
                {
                    // Type is homogeneous
                    try
                    {
                        // The converted value is discarded; only an exception matters, and it is
                        // recorded with the offending value.
                        idCol.getType().toScalarEntity(missingParentId);
                    }
                    catch (Exception e)
                    {
                        ctx.addError(OlapBuilderSortDataView.SORT_COLUMNS, OlapBuilderErrorCode.DATA_VIEW_SORT_PARENTCHILD_MISSING_MISMATCH, missingParentId, e);
                    }
                }
            }
        }
    }
}
