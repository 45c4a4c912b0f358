/*
 * Checks a group-by view after the base view checks, reporting fewer aggregate columns than
 * aggregate functions and aggregate columns that would produce the same output name. Problems are
 * added to the validation context rather than thrown.
 */
package rallemex.iccube.builder.model.impl.view.groupby;

import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.impl.view.groupby.Aggregators.AggregateFunction;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.builder.model.validation.view.OlapBuilderBaseDataViewValidator;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

/**
 * Validation of group-by view
 *
 */
public class OlapBuilderGroupByDataViewValidator
		extends
		OlapBuilderBaseDataViewValidator<OlapBuilderGroupByDataView>
{

	@Override
	protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderSchemaDef schemaDef,
			OlapBuilderGroupByDataView view)
	{
		super.doValidate(context, schemaDef, view);
		try
		{
			Function<Integer, AggregateFunction> aggregates = view.getAggregateFunctions();
			Set<String> names = new HashSet<>();
			// Only fewer columns than functions is reported here; extra columns are not flagged by
			// this check.
			if (view.getAggreColDefs().size() < view.getAggregateFunctionSize())
			{
				context.addError(OlapBuilderGroupByDataView.GROUP_BY,
						OlapBuilderErrorCode.DATA_GROUP_AGGREGATIONS_SIZE_MISMATCH, view.getAggreColDefs().size(),
						view.getAggregateFunctionSize());
			}

			for (int i = 0; i < view.getAggreColDefs().size(); i++)
			{
				IOlapBuilderDataColumnDef columnDef = view.getAggreColDefs().get(i);
				AggregateFunction aggreF = aggregates.apply(i);

				// Uniqueness is checked on the generated name: the same source column aggregated
				// twice by the same function yields one name twice, and the second is reported.
				String nameForColumn = aggreF.nameForColumn(columnDef.getName());
				if (!names.add(nameForColumn))
				{
					context.addError(OlapBuilderGroupByDataView.AGGREGATEFUNCTION,
							OlapBuilderErrorCode.DATA_GROUP_DUPLICATED_AGGREGATIONS, nameForColumn);
				}
			}
		}
		catch (OlapBuilderErrorException ex)
		{
			// An error raised while looking up or naming an aggregate becomes a validation error,
			// and the remaining columns are then not checked.
			context.addError(OlapBuilderGroupByDataView.AGGREGATEFUNCTION, ex.getError());
		}
	}

}
