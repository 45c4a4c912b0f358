/*
 * Checks a row-to-columns view after the base checks, reporting empty column names, column names
 * not in strictly ascending order, and an empty list of measure columns.
 */
package rallemex.iccube.builder.model.impl.view.rowscols;

import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.impl.view.colsrows.OlapBuilderColsRowsDataView;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.builder.model.validation.view.OlapBuilderBaseDataViewValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class OlapBuilderRowToColsDataViewValidator
    extends OlapBuilderBaseDataViewValidator<OlapBuilderRowToColsDataView>
{
  @Override
  protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderSchemaDef schemaDef, OlapBuilderRowToColsDataView view)
  {
    super.doValidate(context, schemaDef, view);
    List<String> columnNames = (view.getColumnNames());
    if (columnNames.isEmpty())
    {
      context.addError(OlapBuilderRowToColsDataView.COLUMN_NAMES, OlapBuilderErrorCode.FIELD_IS_EMPTY, OlapBuilderColsRowsDataView.COL_REFS.getName());
    }
    else
    {
      // column names must be in strictly ascending order
      boolean ascending = true;
      for (int i = 1; i < columnNames.size() && ascending; i++)
      {
        // String.compareTo is case-sensitive and lexical, and equal neighbours fail too, so
        // duplicates are rejected; the loop stops at the first violation, giving at most one
        // error.
        ascending = columnNames.get(i).compareTo(columnNames.get(i - 1)) > 0;
        if (!ascending)
        {
          // The error lists the names as they would be once sorted, each bracketed and
          // comma-joined, for example [a],[b],[c].
          ArrayList<String> names = new ArrayList<>(columnNames);
          Collections.sort(names);
          String snames = names.stream().map(n -> "[" + n + "]").collect(Collectors.joining(","));
          context.addError(OlapBuilderRowToColsDataView.COLUMN_NAMES,
                           OlapBuilderErrorCode.DATA_VIEW_ROW2COLS_COLNAMES_SORTED,
                           snames);
        }
      }
    }

    // An empty measure list is reported whether or not a column-name error was found.
    if (view.getMeasureColRefs().isEmpty())
    {
      context.addError(OlapBuilderRowToColsDataView.MEASURE_COLUMNS_REF, OlapBuilderErrorCode.FIELD_IS_EMPTY, OlapBuilderColsRowsDataView.COL_REFS.getName());
    }
  }
}
