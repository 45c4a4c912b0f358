/*
 * Sort view logic: its selected columns are view copies of every underlying column, the referenced
 * sort columns are looked up among those copies, and sort orders the buffered rows by them,
 * descending when the view asks for it.
 */
package rallemex.iccube.builder.model.impl.view.sort;

import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.datasource.buffer.OlapBuilderBufferDataTableRow;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;

import java.util.ArrayList;
import java.util.List;

public class OlapBuilderSortDataViewLogic
    extends OlapBuilderBaseSortDataViewLogic<OlapBuilderSortDataView>
{
  /**
   * Rebuilt by each doSetupSelectedColumns call, so sort uses the columns of the latest setup.
   */
  private List<IOlapBuilderDataColumnDef> sortingColumns = new ArrayList<>();

  public OlapBuilderSortDataViewLogic(OlapBuilderSortDataView view)
  {
    super(view);
  }

  @Override
  public List<IOlapBuilderDataColumnDef> doSetupSelectedColumns(OlapBuilderErrorManager errorManager, OlapBuilderReferenceSolver referenceSolver)
  {
    List<IOlapBuilderDataColumnDef> selected = new ArrayList<>();
    IOlapBuilderTabularDataDef underlying = view.getDirectUnderlying();
    if (underlying != null)
    {
      for (IOlapBuilderDataColumnDef columnDef : underlying.getSelectedColumns())
      {
        selected.add(columnDef.duplicateForView(null));
      }
    }

    sortingColumns = new ArrayList<>();
    List<OlapBuilderDataColumnRef> sortColRefs = view.getSortColRefs();
    if(sortColRefs != null)
    {
      for (int ii = 0; ii < sortColRefs.size(); ii++)
      {
        OlapBuilderDataColumnRef columnRef = sortColRefs.get(ii);
        // The lookup runs against the view copies in selected rather than the underlying columns,
        // so the sorting keys are the view's own columns.
        IOlapBuilderDataColumnDef columnDef = OlapBuilderDataColumn.lookupColumn(selected, columnRef.getName());
        sortingColumns.add(columnDef);
      }
    }

    return selected;
  }

  @Override
  protected List<OlapBuilderBufferDataTableRow> sort(List<OlapBuilderBufferDataTableRow> bufferTableRows)
  {
    // Sorts the buffer in place and returns that same list.
    sortColumns(bufferTableRows, sortingColumns, view.getDesOrder());
    return bufferTableRows;
  }
}
