/*
 * Row of buffered cell values held in an array indexed by each column definition's index, so put
 * and getJavaNativeDataValue address the same slot for a column. sizeOf estimates memory as the
 * shallow sizes of the row and the array, plus each value's size as reported by the offline
 * serializer.
 */
package rallemex.iccube.builder.datasource.buffer;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.offline.common.OlapBuilderOfflineSerializer;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public final class OlapBuilderBufferDataTableRow
    implements IOlapBuilderTableRow
{
  /**
   * Computed on the first sizeOf call and shared by all rows afterwards; -1 means not yet
   * computed.
   */
  private static long SHALLOW_SIZE_OF = -1;

  private final Comparable[] values;

  public OlapBuilderBufferDataTableRow(int size)
  {
    this(new Comparable[size]);
  }

  public OlapBuilderBufferDataTableRow(int maxSize, List<IOlapBuilderDataColumnDef> columns, IOlapBuilderTableRow data)
  {
    this.values = new Comparable[maxSize];
    for (IOlapBuilderDataColumnDef columnDef : columns)
    {
      put(columnDef, data.getJavaNativeDataValue(columnDef));
    }
  }

  /**
   * Keeps the given array as it is, so writes made through put also change the caller's array.
   */
  public OlapBuilderBufferDataTableRow(Comparable[] values)
  {
    this.values = values;
  }

  public Comparable[] getValues()
  {
    return values;
  }

  public long sizeOf()
  {
    // shallowSizeOf
    long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
    // shallowSizeOf(values)
    size += CdRamUsageEstimator.shallowSizeOf(values);
    for (Comparable value : values)
    {
      try
      {
        OlapBuilderOfflineSerializer.Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForNativeValue(value);
        size += serializer.sizeOf(value);
      }
      catch (IOException e)
      {
        // ignore exception
      }
    }

    return size;
  }

  @Override
  public Comparable getJavaNativeDataValue(IOlapBuilderDataColumnDef columnDef)
  {
    return values[columnDef.getIndex()];
  }

  public void put(IOlapBuilderDataColumnDef column, @Nullable Comparable value)
  {
    values[column.getIndex()] = value;
  }
}
