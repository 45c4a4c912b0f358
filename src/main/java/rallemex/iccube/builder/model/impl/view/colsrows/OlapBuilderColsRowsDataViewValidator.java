/*
 * Validates the view after the base checks: the column references must be present and non-empty,
 * and the index and value column names must not be blank.
 */
package rallemex.iccube.builder.model.impl.view.colsrows;

import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.builder.model.validation.view.OlapBuilderBaseDataViewValidator;

import java.util.List;

public class OlapBuilderColsRowsDataViewValidator extends OlapBuilderBaseDataViewValidator<OlapBuilderColsRowsDataView> {

	@Override
	protected void doValidate(OlapBuilderValidationContext context, //
			IOlapBuilderSchemaDef schemaDef, //
			OlapBuilderColsRowsDataView view) //
	{
		super.doValidate(context, schemaDef, view);

		final List<OlapBuilderDataColumnRef> colRefs = view.getColRefs();
		validateNotNullField(context, OlapBuilderColsRowsDataView.COL_REFS, //
		        colRefs);
		// A null list is left to the check above, so it gets one error; only a present but empty
		// list gets FIELD_IS_EMPTY.
		if (colRefs != null && colRefs.isEmpty()) {
			context.addError(OlapBuilderColsRowsDataView.COL_REFS, //
			        OlapBuilderErrorCode.FIELD_IS_EMPTY, OlapBuilderColsRowsDataView.COL_REFS.getName());
		}

		validateNotBlankField(context, OlapBuilderColsRowsDataView.INDEX_COL_NAME, view.getIndexColumnName());
		validateNotBlankField(context, OlapBuilderColsRowsDataView.VALUE_COL_NAME, view.getValueColumnName());
	}
}
