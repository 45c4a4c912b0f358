/*
 * Writes each row of the underlying table as one text line to a file and forwards the same row
 * downstream. The stream in out is shared across the table callbacks. onTableProcessingStarted
 * opens it and writes a header, and it must run before onNewRow. onNewRow writes one line per row.
 * onTableProcessingCompleted flushes, and onTableProcessingFinally closes.
 */
package rallemex.iccube.builder.model.impl.view.dump;

import rallemex.common.utils.CdCsvUtils;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderSingleTableDataViewLogic;
import rallemex.iccube.fs.OlapFile;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderDumpDataViewLogic extends OlapBuilderSingleTableDataViewLogic<OlapBuilderDumpDataView> {

  /**
   * Stays null until onTableProcessingStarted opens the file, and is closed in
   * onTableProcessingFinally.
   */
  private PrintStream out;
  private String columnSeparator;

  public OlapBuilderDumpDataViewLogic(OlapBuilderDumpDataView view) {
    super(view);
  }

  @Override
  public List<IOlapBuilderDataColumnDef> doSetupSelectedColumns(
      OlapBuilderErrorManager errorManager, OlapBuilderReferenceSolver referenceSolver) {
    // Cleared first so that a repeated setup does not keep mappings from earlier copies.
    underlyingColumnDefs.clear();

    final List<IOlapBuilderDataColumnDef> underlyings = view.getDirectUnderlying().getSelectedColumns();
    final List<IOlapBuilderDataColumnDef> list = new ArrayList<>(underlyings.size());

    for (int i = 0; i < underlyings.size(); i++) {
      final IOlapBuilderDataColumnDef columnDef = underlyings.get(i);
      // Each view column is a copy of an underlying column. The map lets onNewRow read a value by
      // view column from the underlying row.
      final IOlapBuilderDataColumnDef forView = columnDef.duplicateForView(null);
      list.add(forView);
      underlyingColumnDefs.put(forView, columnDef);
    }

    return list;
  }

  @Override
  public void onTableProcessingStarted(
      OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
    super.onTableProcessingStarted(context, tabularData);

    try {
      columnSeparator = CdCsvUtils.unescapeJava(view.getColumnSeparator());

      OlapFile file = view.createFile(context.asRuntimeContext());

      // A directory gets a file named after the view inside it. A view named sales writes
      // sales_dump.txt.
      if (file.isDirectory()) {
        file = file.getFileSystem().create(file, view.getName() + "_dump.txt");
      }

      out = file.createPrintStream();

      // Every name is followed by the separator, so with ";" the header for columns a and b reads
      // "a;b;".
      for (final IOlapBuilderDataColumnDef column : view.getSelectedColumns()) {
        out.print(column.getName());
        out.print(columnSeparator);
      }
      out.println();

    } catch (IOException ex) {
      // Any I/O failure while opening or writing the header becomes an IO_ERROR builder error.
      throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.IO_ERROR, ex.toString());
    }
  }

  @Override
  public boolean onNewRow(
      OlapBuilderContext context,
      IOlapBuilderTabularDataDef originalTable,
      IOlapBuilderTabularDataDef tabularData,
      List<IOlapBuilderDataColumnDef> columns,
      @Nullable IOlapBuilderTablePartitionKey partition,
      int rowNb,
      IOlapBuilderTableRow data) {

    // A null value prints nothing. With ";" a row of 1 and null becomes "1;;", which keeps the
    // columns aligned with the header.
    for (final IOlapBuilderDataColumnDef column : tabularData.getSelectedColumns()) {
      final Comparable value = data.getJavaNativeDataValue(column);
      if (value != null) out.print(value);
      out.print(columnSeparator);
    }
    out.println();

    // The row is passed on unchanged. Each view column reads its value through the underlying
    // column mapped in doSetupSelectedColumns, and the downstream result is returned.
    return view.fireTableNewRow(
        context,
        originalTable,
        partition,
        rowNb,
        columnDef -> data.getJavaNativeDataValue(underlyingColumnDefs.get(columnDef)));
  }

  @Override
  public void onTableProcessingCompleted(
      OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
    // Null when onTableProcessingStarted failed before the stream was opened.
    if (out != null) out.flush();
    super.onTableProcessingCompleted(context, tabularData);
  }

  @Override
  public void onTableProcessingFinally(
      OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
    // Runs even after a failure. Commons IO closeQuietly accepts null and swallows close errors,
    // so cleanup in the superclass still happens.
    IOUtils.closeQuietly(out);
    super.onTableProcessingFinally(context, tabularData);
  }
}
