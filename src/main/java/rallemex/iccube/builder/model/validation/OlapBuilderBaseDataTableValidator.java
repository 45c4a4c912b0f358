/*
 * Validates one data table of a data source and records each problem as an error in the context.
 * It requires an id and a name, and then applies checks that only take effect when the context
 * holds a schema. With incremental load turned on in the schema, a strategy is required and the
 * incremental column, when given, must resolve to a selected column. A partitioning column must be
 * licensed and selected, and it cannot be combined with the INCREMENTAL, INCREMENTAL_TRIGGER or
 * FULL_RELOAD strategies. Checks do not stop at the first error, so one table can report several.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.enums.OlapIncrementalLoadStrategy;

public class OlapBuilderBaseDataTableValidator<CONNECTION extends IOlapBuilderConnection, DATASOURCE extends IOlapBuilderDataSource<CONNECTION>> extends OlapBuilderValidator<DATASOURCE, IOlapBuilderDataTableDef<CONNECTION>>
{
	
	@Override
	protected void doValidate(OlapBuilderValidationContext context, DATASOURCE dataSource, IOlapBuilderDataTableDef<CONNECTION> dataTable)
	{
		// Id IS not empty
		if (CdStringUtils.isNullOrBlank(dataTable.getId()))
		{
			// The data source name is passed because a table without an id cannot be named in the
			// message.
			context.addError(OlapBuilderErrorCode.TABLE_ID_IS_EMPTY, dataSource.getName());
		}
		
		// Name Is not empty
		if (CdStringUtils.isNullOrBlank(dataTable.getName()))
		{
			// This overload ties the error to the NAME field of the table.
			context.addError(OlapBuilderBaseDataTable.NAME, OlapBuilderErrorCode.TABLE_NAME_IS_EMPTY, dataSource.getName());
		}

		// Is incremental Load mandatory ?
		IOlapBuilderSchemaDef schemaDef = context.getSchemaDef();
		// Without a schema, or with incremental load off, neither the strategy nor the incremental
		// column is required.
		if (schemaDef != null && schemaDef.activateIncrementalLoad())
		{
			// A missing strategy is reported here, and the column check below still runs.
			if (dataTable.getIncrementalLoadStrategy() == null)
				context.addError(
					OlapBuilderBaseDataTable.INCREMENTAL_LOAD_STRATEGY, OlapBuilderErrorCode.TABLE_INCR_COLUMN_STRATEGY_MANDATORY, dataTable.getName()
				);

			String columnName = dataTable.getIncrementalLoadColumnName();
			
			// Is Null ?
			if (CdStringUtils.isNullOrBlank(columnName))
			{
                // A blank column is an error only when a strategy is set and needs one, so a
                // missing strategy gives just the one error above.
                if (dataTable.getIncrementalLoadStrategy() != null && dataTable.getIncrementalLoadStrategy().needsIncrementalLoadColumn())
                    context.addError(OlapBuilderBaseDataTable.INCREMENTAL_LOAD_COLUMN_NAME, OlapBuilderErrorCode.TABLE_INCR_COLUMN_NULL);
			}
			else
			{
				// A column that is found but not selected is rejected as well, so only selected
				// columns can drive incremental loading.
				IOlapBuilderDataColumnDef column = dataTable.lookupSelectedColumn(columnName);
				
				// Column invalid
				if (column == null || !column.isSelected())
				{
					context.addError(OlapBuilderBaseDataTable.INCREMENTAL_LOAD_COLUMN_NAME, OlapBuilderErrorCode.TABLE_INCR_COLUMN_INVALID, columnName);
				}
			}
		}

		// Partitioning Column
        if (schemaDef != null)
        {
            // Partitioning is checked whenever a schema exists, even if incremental load is off.
            String columnName = dataTable.getPartitioningColumnNameX();
            // The license error and the column error are independent, so an unlicensed table with
            // a bad column gets both.
            if (CdStringUtils.isNotNullAndNotBlank(columnName))
            {
                // Check we are licensed 
                if (!context.isTablePartitioningLicensed())
                    context.addError(OlapBuilderErrorCode.TABLE_PARTITION_NOT_LICENSED);

                // Uses the same lookup and selected test as the incremental column.
                IOlapBuilderDataColumnDef column = dataTable.lookupSelectedColumn(columnName);

                // Column invalid
                if (column == null || !column.isSelected())
                {
                    context.addError(OlapBuilderBaseDataTable.PARTITIONING_COLUMN_NAME, OlapBuilderErrorCode.TABLE_PARTITION_COLUMN_INVALID, dataTable.getName(), columnName);
                }
            }
        }
        
        // Check we do not use INCREMENTAL, INCREMENTAL_TRIGGER or FULL_RELOAD
        if (schemaDef != null && CdStringUtils.isNotNullAndNotBlank(dataTable.getPartitioningColumnNameX()))
        {
            // With no strategy set, partitioning causes no conflict here.
            OlapIncrementalLoadStrategy incrLoadStrategy = dataTable.getIncrementalLoadStrategy();
            if (incrLoadStrategy != null)
            {
                // For example, a table partitioned on a column with strategy FULL_RELOAD gets
                // TABLE_PARTITIONING_WITH_INCR_LOAD, naming the table and the strategy.
                switch (incrLoadStrategy)
                {
                case INCREMENTAL:
                case INCREMENTAL_TRIGGER:
                case FULL_RELOAD:
                    context.addError(OlapBuilderErrorCode.TABLE_PARTITIONING_WITH_INCR_LOAD, dataTable.getName(), incrLoadStrategy);
                    break;

                // Every other strategy is allowed together with partitioning.
                default:
                    break;
                }
            }
        }
	}

}
