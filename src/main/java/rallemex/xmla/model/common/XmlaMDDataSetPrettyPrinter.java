/*
 * Renders a multidimensional result as a text grid or an HTML table. Slicer axes are dropped; the
 * first remaining axis becomes header lines across the top, and the second, if any, becomes header
 * columns down the left. print first transposes the tuples into the rows and columns lists and
 * measures widths into maxColumnSizes. It then writes the column headers, followed by one line per
 * row tuple: the row headers, then that row's data cells. Both modes take cell text from
 * getFormattedValue; widths are used only by text output.
 */
package rallemex.xmla.model.common;

import rallemex.common.exception.CdRuntimeException;
import rallemex.xmla.model.mddataset.IXmlaAxis;
import rallemex.xmla.model.mddataset.IXmlaCell;
import rallemex.xmla.model.mddataset.IXmlaCellData;
import rallemex.xmla.model.mddataset.IXmlaCellInfo;
import rallemex.xmla.model.mddataset.IXmlaCellProperty;
import rallemex.xmla.model.mddataset.IXmlaError;
import rallemex.xmla.model.mddataset.IXmlaMDDataSet;
import rallemex.xmla.model.mddataset.IXmlaMember;
import rallemex.xmla.model.mddataset.IXmlaPropertyValue;
import rallemex.xmla.model.mddataset.IXmlaTuple;
import rallemex.xmla.model.mddataset.XmlaCellPropertyNames;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class XmlaMDDataSetPrettyPrinter {

  private final IXmlaMDDataSet result;
  /**
   * When true, a cell's FORMATTED_VALUE is preferred over its VALUE; the one-argument constructor
   * passes true.
   */
  private final boolean useFormattedValue;
  /**
   * Text widths. The first columns.size() entries are the row-header columns; after them comes one
   * entry per column tuple, so data column c is at c + columns.size().
   */
  private final List<Integer> maxColumnSizes = new ArrayList<Integer>();
  /**
   * Row-axis headers transposed: columns.get(i).get(r) is the i-th member of row tuple r, i.e. the
   * header for data row r in header column i.
   */
  private final List<List<IXmlaMember>> columns = new ArrayList<List<IXmlaMember>>();
  /**
   * Column-axis headers transposed: rows.get(i) holds the i-th member of each column tuple, giving
   * one printed header line per member position.
   */
  private final List<List<IXmlaMember>> rows = new ArrayList<List<IXmlaMember>>();

  /**
   * CSS names for HTML output; the HTML print methods read the fields directly.
   */
  public static class Html {
    final String tableCss;
    final String emptyHeaderCss;
    final String headerCss;

    /**
     * CSS class names used for the table, the empty header cells and the header cells.
     */
    public Html(String tableCss, String emptyHeaderCss, String headerCss) {
      this.tableCss = tableCss;
      this.emptyHeaderCss = emptyHeaderCss;
      this.headerCss = headerCss;
    }
  }

  public XmlaMDDataSetPrettyPrinter(IXmlaMDDataSet dataSet) {
    this(dataSet, true);
  }

  public XmlaMDDataSetPrettyPrinter(IXmlaMDDataSet dataSet, boolean useFormattedValue) {
    this.result = dataSet;
    this.useFormattedValue = useFormattedValue;
  }

  public String print() {
    final StringWriter out = new StringWriter();
    print(new PrintWriter(out));
    return out.getBuffer().toString();
  }

  /**
   * Emits only a table fragment (or a pre block for a single cell), without html or body elements.
   */
  public String printAsHtml(Html html) {
    final StringWriter out = new StringWriter();
    print(new PrintWriter(out), html);
    return out.getBuffer().toString();
  }

  public void print(PrintWriter out) {
    print(out, null);
  }

  private void print(PrintWriter out, @Nullable Html html) {
    final List<IXmlaAxis> axes = getRegularAxes(result);
    // Slicer axes are already filtered out, so a slicer plus two regular axes still passes this
    // check.
    if (axes.size() > 2) {
      throw new CdRuntimeException("Too many axes [" + axes.size() + "] for pretty printing!");
    }

    final IXmlaCellData cellData = result.getCellData();
    // With no regular axes the result is a single cell at ordinal 0; when that cell is absent,
    // text mode prints an empty line.
    if (axes.size() == 0) {
      // single cell result
      final IXmlaCell cell = cellData.getCellByOrdinal(0);
      if (cell != null) {
        if (html != null) {
          out.println("<pre>" + escapeHtml(getFormattedValue(html, result.getOlapInfo().getCellInfo(), cell)) + "</pre>");
        } else {
          out.println(getFormattedValue(html, result.getOlapInfo().getCellInfo(), cell));
        }
      } else {
        if (html != null) {
          throw new CdRuntimeException("Not yet!"); // TODO: where we can find cell error code and fix that?
        }

        out.println("");
      }
      return;
    }

    // Axis 0 is drawn across the top, and axis 1, when present, down the left side.
    final IXmlaAxis onColumns = axes.get(0);
    final IXmlaAxis onRows = axes.size() > 1 ? axes.get(1) : null;

    // prepareOnRows must run first, because prepareOnColumns takes columns.size() as the offset at
    // which data-column widths begin in maxColumnSizes.
    prepareOnRows(onRows);
    prepareOnColumns(onColumns, onRows, result.getOlapInfo().getCellInfo(), cellData);
    if (html != null) {
      out.println("<table  class=\"" + html.tableCss + "\">");
    }

    printOnColumns(out, html);
    printOnRows(out, html, onColumns, onRows, result.getOlapInfo().getCellInfo(), cellData);
    if (html != null) {
      out.println("</table>");
    }

    out.flush();
  }

  /**
   * Keeps the non-slicer axes in their original order, so list position decides which one becomes
   * columns and which becomes rows.
   */
  private List<IXmlaAxis> getRegularAxes(IXmlaMDDataSet result) {
    final List<IXmlaAxis> axes = new ArrayList<IXmlaAxis>();
    final List<? extends IXmlaAxis> resultAxes = result.getAxes().getAxes();
    for (IXmlaAxis axis : resultAxes) {
      if (!axis.isSlicer()) {
        axes.add(axis);
      }
    }
    return axes;
  }

  /**
   * Each header column's width is the caption length plus two per level, matching the indentation
   * appendMemberCaption writes. Example: captions All at level 0 and 2020 at level 1 give 3 and
   * 4+2=6, so the width is 6. Without a row axis, columns stays empty and the row-header area has
   * zero width.
   */
  private void prepareOnRows(@Nullable IXmlaAxis onRows) {
    if (onRows == null) {
      return;
    }
    for (IXmlaTuple tuple : onRows.getTuples().getTuples()) {
      int columnIdx = 0;
      for (IXmlaMember member : tuple.getMembers()) {
        // A list is created the first time any tuple reaches that member position.
        if (columns.size() <= columnIdx) {
          columns.add(new ArrayList<IXmlaMember>());
        }
        List<IXmlaMember> column = columns.get(columnIdx);
        column.add(member);
        columnIdx++;
      }
    }
    for (int idx = 0; idx < columns.size(); idx++) {
      List<IXmlaMember> column = columns.get(idx);
      for (IXmlaMember member : column) {
        int size = member.getCaption().length() + member.getLevelNumber() * 2;
        // idx walks 0, 1, 2… in order, so at most one add is needed to make index idx valid;
        // widths start at 0.
        if (idx >= maxColumnSizes.size()) {
          maxColumnSizes.add(0);
        }
        if (size > maxColumnSizes.get(idx)) {
          maxColumnSizes.set(idx, size);
        }
      }
    }
  }

  /**
   * Sizes each data column from its header captions (no indentation here) and from every cell
   * value in it, storing the result after the row-header entries.
   */
  private void prepareOnColumns(
    IXmlaAxis onColumns,
    @Nullable IXmlaAxis onRows,
    IXmlaCellInfo cellInfo,
    IXmlaCellData cells
  ) {
    for (IXmlaTuple tuple : onColumns.getTuples().getTuples()) {
      int rowIndex = 0;
      for (IXmlaMember member : tuple.getMembers()) {
        if (rows.size() <= rowIndex) {
          rows.add(new ArrayList<IXmlaMember>());
        }
        rows.get(rowIndex).add(member);
        rowIndex++;
      }
    }
    int columnOffset = columns.size();
    for (List<IXmlaMember> row : rows) {
      for (int col = 0; col < row.size(); col++) {
        IXmlaMember member = row.get(col);
        int size = member.getCaption().length();
        // The list holds columnOffset row-header widths plus one per data column seen so far, and
        // col is at most one past that, so a single add makes col + columnOffset valid. Example:
        // offset 1, size 1, col 0 → add → index 1 exists.
        if (col >= maxColumnSizes.size() - columnOffset) {
          maxColumnSizes.add(0);
        }
        if (size > maxColumnSizes.get(col + columnOffset)) {
          maxColumnSizes.set(col + columnOffset, size);
        }
      }
    }
    // Without a row axis there is one data row, whose cells sit at ordinals 0..n-1 in column
    // order; a missing cell leaves the width unchanged.
    if (onRows == null) {
      int columnIndex = 0;
      for (IXmlaTuple tuple : onColumns.getTuples().getTuples()) {
        final IXmlaCell cell = cells.getCellByOrdinal(columnIndex);
        if (cell != null) {
          int size = getFormattedValue(null, cellInfo, cell).length();
          if (size > maxColumnSizes.get(columnIndex + columnOffset)) {
            maxColumnSizes.set(columnIndex + columnOffset, size);
          }
        }
        columnIndex++;
      }
    } else {
      // With a row axis, every (column, row) cell is measured; a null cell yields an empty string
      // of length 0.
      int rowIndex = 0;
      for (IXmlaTuple rowTuple : onRows.getTuples().getTuples()) {
        int columnIndex = 0;
        onColumns.getTupleCount();
        for (IXmlaTuple columnTuple : onColumns.getTuples().getTuples()) {
          final IXmlaCell cell = getCellByOrdinal(cells, columnIndex, rowIndex);
          // Measured with html null, so error cells count in their longer text form, which is the
          // form text output prints.
          int size = getFormattedValue(null, cellInfo, cell).length();
          if (size > maxColumnSizes.get(columnIndex + columnOffset)) {
            maxColumnSizes.set(columnIndex + columnOffset, size);
          }
          columnIndex++;
        }
        rowIndex++;
      }
    }
  }

  private void printOnColumns(PrintWriter out, @Nullable Html html) {
    if (html != null) {
      printOnColumnsHtml(out, html);
      return;
    }

    // The blank corner spans the row-header area. Each row-header cell in a data line takes its
    // width plus 3 for the " | " before it. Example: widths [6] give 9 spaces.
    int horizontalOffset = 0;
    for (int col = 0; col < columns.size(); col++) {
      int maxSize = maxColumnSizes.get(col);
      horizontalOffset += maxSize + 3;
    }

    for (int row = 0; row < rows.size(); row++) {
      StringBuilder line = new StringBuilder();
      for (int p = 0; p < horizontalOffset; p++) {
        line.append(" ");
      }
      List<IXmlaMember> members = rows.get(row);
      for (int col = 0; col < members.size(); col++) {
        IXmlaMember member = members.get(col);
        line.append(" | ");
        int len = line.length();
        line.append(member.getCaption());
        // len marks where the caption starts, so padding equals width minus caption length; a
        // caption wider than the column gets no padding.
        int padding = (len + maxColumnSizes.get(col + columns.size()) - line.length());
        for (int p = 0; p < padding; p++) {
          line.append(" ");
        }
      }
      out.println(line + " |");
    }
  }

  /**
   * One tr per column-axis header line, with one empty cell above each row-header column so header
   * captions line up with the data cells below.
   */
  private void printOnColumnsHtml(PrintWriter out, Html html) {
    for (int row = 0; row < rows.size(); row++) {
      out.println("<tr>");
      for (int col = 0; col < columns.size(); col++) {
        out.println("  <td class=\"" + html.emptyHeaderCss + "\"></td>");
      }
      List<IXmlaMember> members = rows.get(row);
      for (int col = 0; col < members.size(); col++) {
        IXmlaMember member = members.get(col);
        out.println("  <td class=\"" + html.headerCss + "\">" + escapeHtml(member.getCaption()) + "</td>");
      }
      out.println("</tr>");
    }
  }

  private void printOnRows(
    PrintWriter out,
    @Nullable Html html,
    IXmlaAxis onColumns,
    @Nullable IXmlaAxis onRows,
    IXmlaCellInfo cellInfo,
    IXmlaCellData cells
  ) {
    if (html != null) {
      printOnRowsHtml(out, html, onColumns, onRows, cellInfo, cells);
      return;
    }
    // Column-only result: one line of cells by ordinal, with no row-header area (columns is empty
    // here).
    if (onRows == null) {
      StringBuilder line = new StringBuilder();
      int columnIdx = 0;
      for (IXmlaTuple tuple : onColumns.getTuples().getTuples()) {
        line.append(" | ");
        int len = line.length();
        final IXmlaCell cell = cells.getCellByOrdinal(columnIdx);
        line.append(getFormattedValue(html, cellInfo, cell));
        int padding = (len + maxColumnSizes.get(columnIdx + columns.size()) - line.length());
        for (int p = 0; p < padding; p++) {
          line.append(" ");
        }
        columnIdx++;
      }
      out.println(line + " |");
      return;
    }
    int rowIndex = 0;
    for (IXmlaTuple rowTuple : onRows.getTuples().getTuples()) {
      StringBuilder line = new StringBuilder();
      for (int col = 0; col < columns.size(); col++) {
        line.append(" | ");
        List<IXmlaMember> column = columns.get(col);
        IXmlaMember member = column.get(rowIndex);
        int len = line.length();
        // A row-header caption is written on the first row, when it differs from the row above in
        // the same column, or when the column just to its left changed. Otherwise only padding is
        // written, so repeated members appear once per group. Only the immediate left column is
        // compared.
        if (rowIndex == 0) {
          appendMemberCaption(line, member);
        } else if (!member.equals(column.get(rowIndex - 1))) {
          appendMemberCaption(line, member);
        } else if (col > 0) {
          if (!columns.get(col - 1).get(rowIndex).equals(columns.get(col - 1).get(rowIndex - 1))) {
            appendMemberCaption(line, member);
          }
        }
        // Row-header cells own the first entries of maxColumnSizes, so col indexes it directly.
        int padding = (len + maxColumnSizes.get(col) - line.length());
        for (int p = 0; p < padding; p++) {
          line.append(" ");
        }
      }
      int columnIndex = 0;
      onColumns.getTupleCount();
      for (IXmlaTuple columnTuple : onColumns.getTuples().getTuples()) {
        line.append(" | ");
        int len = line.length();
        // Cell at (column, row) of the two-axis grid, in the same order that prepareOnColumns
        // measured.
        final IXmlaCell cell = getCellByOrdinal(cells, columnIndex, rowIndex);
        line.append(getFormattedValue(html, cellInfo, cell));
        int padding = (len + maxColumnSizes.get(columnIndex + columns.size()) - line.length());
        for (int p = 0; p < padding; p++) {
          line.append(" ");
        }
        columnIndex++;
      }
      out.println(line + " |");
      rowIndex++;
    }
  }

  private void printOnRowsHtml(
    PrintWriter out,
    Html html,
    IXmlaAxis onColumns,
    @Nullable IXmlaAxis onRows,
    IXmlaCellInfo cellInfo,
    IXmlaCellData cells
  ) {
    // Without a row axis, a single tr holds all cells in ordinal order.
    if (onRows == null) {
      int columnIdx = 0;
      out.println("<tr>");
      for (IXmlaTuple tuple : onColumns.getTuples().getTuples()) {
        final IXmlaCell cell = cells.getCellByOrdinal(columnIdx);
        printCellValue(out, html, cellInfo, cell);
        columnIdx++;
      }
      out.println("</tr>");
    } else {
      int rowIndex = 0;
      for (IXmlaTuple rowTuple : onRows.getTuples().getTuples()) {
        out.println("<tr>");
        for (int col = 0; col < columns.size(); col++) {
          List<IXmlaMember> column = columns.get(col);
          IXmlaMember member = column.get(rowIndex);
          if (rowIndex == 0) {
            out.println("<td class=\"" + html.headerCss + "\">" + getMemberCaptionForHtml(member) + "</td>");
          } else if (!member.equals(column.get(rowIndex - 1))) {
            out.println("<td class=\"" + html.headerCss + "\">" + getMemberCaptionForHtml(member) + "</td>");
          } else if (col > 0) {
            // Repeated captions produce an empty td, so every row keeps the same number of cells
            // as the first row.
            if (!columns.get(col - 1).get(rowIndex).equals(columns.get(col - 1).get(rowIndex - 1))) {
              out.println("<td class=\"" + html.headerCss + "\">" + getMemberCaptionForHtml(member) + "</td>");
            } else {
              out.println("<td class=\"" + html.headerCss + "\"></td>");
            }
          } else {
            out.println("<td class=\"" + html.headerCss + "\"></td>");
          }
        }
        int columnIndex = 0;
        onColumns.getTupleCount();
        for (IXmlaTuple columnTuple : onColumns.getTuples().getTuples()) {
          final IXmlaCell cell = getCellByOrdinal(cells, columnIndex, rowIndex);
          printCellValue(out, html, cellInfo, cell);
          columnIndex++;
        }
        out.println("</tr>");
        rowIndex++;
      }
    }
  }

  /**
   * Optional per-cell style and className properties become inline style and class attributes.
   * Their values are escaped, including single quotes, because the attributes are single-quoted.
   */
  private void printCellValue(PrintWriter out, Html html, IXmlaCellInfo cellInfo, @Nullable IXmlaCell cell) {
    final IXmlaPropertyValue style = cell == null ? null : cell.getPropertyValue("style");
    final IXmlaPropertyValue className = cell == null ? null : cell.getPropertyValue("className");
    final String cssStyle = style == null ? "" : (" style='" + escapeHtml(style.asString()) + "'");
    final String cssClassName = className == null ? "" : (" class='" + escapeHtml(className.asString()) + "'");
    out.println(" <td" + cssStyle + cssClassName + ">" + escapeHtml(getFormattedValue(html, cellInfo, cell)) + "</td>");
  }

  /**
   * Returns null for null input. Otherwise it replaces &, <, >, " and ' with entities; the builder
   * starts at the input length and grows as entities are added.
   */
  private static String escapeHtml(@Nullable String text) {
    if (text == null) {
      return null;
    }
    final StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      final char c = text.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Indents three non-breaking spaces per level. Only the caption passes through escapeHtml, so
   * the entities stay as markup.
   */
  private String getMemberCaptionForHtml(IXmlaMember member) {
    StringBuilder sb = new StringBuilder();
    for (int idx = 0; idx < member.getLevelNumber(); idx++) {
      sb.append("&nbsp;&nbsp;&nbsp;");
    }
    sb.append(escapeHtml(member.getCaption()));
    return sb.toString();
  }

  /**
   * Two spaces per level: the same indentation that prepareOnRows added to the column width.
   */
  private void appendMemberCaption(StringBuilder line, IXmlaMember member) {
    for (int d = 0; d < member.getLevelNumber(); d++) {
      line.append("  ");
    }
    line.append(member.getCaption());
  }

  /**
   * Picks a cell's text in this order: empty for a null cell, an error text, FORMATTED_VALUE when
   * enabled, then VALUE, else empty. A property is read only when the cell info declares it, and
   * an MDX null falls through to the next choice.
   */
  private String getFormattedValue(@Nullable Html html, IXmlaCellInfo cellInfo, @Nullable IXmlaCell cell) {
    if (cell == null) {
      return "";
    }

    if (cell.isOnError()) {
      IXmlaError error = cell.getError();
      if (error == null) {
        return "ERROR:missing-error-message";
      } else {
        // The HTML form omits the description, keeping error cells short.
        if (html != null) {
          return "#ERROR : (" + error.getCode() + ")";
        }
        return "ERROR : (" + error.getCode() + ") " + error.getDescription();
      }
    }

    if (useFormattedValue) {
      // fetch formatted value
      for (IXmlaCellProperty cellProperty : cellInfo.getCellProperties()) {
        if (cellProperty.isFormattedValue()) {
          final IXmlaPropertyValue formattedValue = cell.getPropertyValue(XmlaCellPropertyNames.FORMATTED_VALUE.name());
          if (!formattedValue.isMdxNull()) {
            return formattedValue.asString();
          }
        }
      }
    }

    // fetch non formatted value
    for (IXmlaCellProperty cellProperty : cellInfo.getCellProperties()) {
      if (cellProperty.isValue()) {
          final IXmlaPropertyValue value = cell.getPropertyValue(XmlaCellPropertyNames.VALUE.name());
          if (!value.isMdxNull()) {
            return value.asString();
          }
      }
    }
    return "";
  }

  // TODO: move to IXmlaCellData
  private IXmlaCell getCellByOrdinal(IXmlaCellData cells, int column, int row) {
    // Looks up the cell by column and row position rather than by ordinal.
    return cells.getCell(column, row);
  }
}
