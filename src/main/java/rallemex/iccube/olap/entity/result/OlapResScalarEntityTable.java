/*
 * Presents a two-dimensional array of scalar entities as a builder table. Column definitions are
 * made from the names, with their array positions as indexes, and rows are wrapped on request.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapResScalarEntityTable
{
  private final List<IOlapBuilderDataColumnDef> columns;
  private final OlapScalarEntity[][]            rows;

  public OlapResScalarEntityTable(String[] colNames, OlapScalarEntity[][] rows)
  {
    columns = new ArrayList<IOlapBuilderDataColumnDef>();
    // Each column's index equals its position, so Row can use it directly as an array index; for
    // names {"a","b"}, column b gets index 1.
    for (int ii = 0; ii < colNames.length; ++ii)
    {
      OlapBuilderDataColumn column = new OlapBuilderDataColumn();
      column.setName(colNames[ii]);
      column.setIndex(ii);
      columns.add(column);
    }
    this.rows = rows;
  }

  public int getRowCount()
  {
    return rows.length;
  }

  public List<IOlapBuilderDataColumnDef> getColumns()
  {
    return columns;
  }

  public IOlapBuilderTableRow getRow(int rr)
  {
    // A new Row wrapper is built on each call; rr outside 0 to getRowCount()-1 throws
    // ArrayIndexOutOfBoundsException.
    return new Row(rows[rr]);
  }

  private static class Row implements IOlapBuilderTableRow
  {
    private final OlapScalarEntity[] row;

    public Row(OlapScalarEntity[] row)
    {
      this.row = row;
    }

    @Nullable
    @Override
    public Comparable getJavaNativeDataValue(IOlapBuilderDataColumnDef columnDef)
    {
      // Rows offer only scalar entities, so asking for a native Java value always throws.
      throw new RuntimeException("internal error: unexpected usage of result scalar table row");
    }

    @Override
    public OlapScalarEntity getJavaNativeDataValueAsScalarEntity(IOlapBuilderDataColumnDef columnDef)
    {
      OlapScalarEntity scalar = row[columnDef.getIndex()];
      return scalar;
    }
  }
}
