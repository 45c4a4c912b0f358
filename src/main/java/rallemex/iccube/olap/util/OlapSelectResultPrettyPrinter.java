/*
 * Renders a select result with at most two axes as a text table. print handles error results and
 * results with zero axes directly. Otherwise prepareOnRows fills columns and sizes the row-header
 * widths. prepareOnColumns then fills rows and sizes the data-column widths after those.
 * printOnColumns writes the header lines and printOnRows writes one line per row tuple. The lists
 * are filled during print and never cleared.
 */
package rallemex.iccube.olap.util;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.exception.ICdException;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyValues;
import rallemex.iccube.olap.entity.result.OlapResAxis;
import rallemex.iccube.olap.entity.result.OlapResCell;
import rallemex.iccube.olap.entity.result.OlapResCellData;
import rallemex.iccube.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.iccube.olap.entity.result.OlapResStatementDataSet;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapSelectResultPrettyPrinter {

  /**
   * The first columns.size() entries are the widths of the row-header columns, and the entries
   * after them are the widths of the data columns.
   */
  private final List<Integer> maxColumnSizes = new ArrayList<>();
  /**
   * One list per member position of the row-axis tuples, so columns.get(i).get(r) is member i of
   * row tuple r.
   */
  private final List<List<OlapMember>> columns = new ArrayList<>();
  /**
   * One list per member position of the column-axis tuples. Each list becomes one header line.
   */
  private final List<List<OlapMember>> rows = new ArrayList<>();
  private final OlapResStatementDataSet result;
  private final Map<OlapMember, OlapMemberPropertyValues> allMemberPropertyValues;
  private OlapNameContext nameContext;

  public OlapSelectResultPrettyPrinter(OlapResStatementDataSet result, Locale locale) {
    this.result = result;
    this.nameContext = OlapNameContext.DEFAULT_VALUES;
    // Stays null for error results. print returns before any caption lookup in that case.
    this.allMemberPropertyValues = result.isError() ? null : ((OlapResSelectStatementDataSet) result).getAllMemberPropertyValues();
  }

  public String print() {
    StringWriter out = new StringWriter();
    print(new PrintWriter(out));
    return out.getBuffer().toString();
  }

  public void print(PrintWriter out) {
    ICdException error = result.getException();
    if (error != null) {
      out.println("ERROR [" + error.getMessage() + "]");
      error.printStackTrace(out);
      return;
    }
    OlapResSelectStatementDataSet myResult = (OlapResSelectStatementDataSet) result;
    // More than two axes produce no output at all.
    if (myResult.getAxes().length > 2) {
      return;
    }
    OlapResCellData cells = myResult.getCells();
    if (cells.getCellCount() > 0) {
      out.println("");
      out.print("Cell Properties :");
      for (OlapCellProperty prop : cells.getRequestedProperties()) {
        out.print(" " + prop.getName());
      }
      out.println("");
    }
    OlapResAxis[] axes = myResult.getAxes();
    if (axes.length > 2) {
      throw new CdProgrammingException("Too many axes [" + axes.length + "] for pretty printing!");
    }
    if (axes.length == 0) {
      // With zero axes, one cell is printed on its own and no cells print a message. More than one
      // cell throws.
      if (cells.getCellCount() > 1) {
        throw new CdProgrammingException("Boom!");
      } else if (cells.getCellCount() == 1) {
        out.println("");
        out.println(getFormattedValue(cells.getCell(0)));
      }
      if (cells.getCellCount() == 0) {
        out.println("");
        out.println("Empty SELECT result!");
      }
      return;
    }
    OlapResAxis onColumns = axes[0];
    OlapResAxis onRows = axes.length > 1 ? axes[1] : null;
    // Must run before prepareOnColumns, because columns.size() is the offset at which the
    // data-column widths start.
    prepareOnRows(onRows);
    prepareOnColumns(onColumns, onRows, cells);
    out.println("");
    printOnColumns(out);
    printOnRows(null, out, onColumns, onRows, cells);
  }

  private void prepareOnColumns(OlapResAxis onColumns, @Nullable OlapResAxis onRows, OlapResCellData cells) {
    for (OlapTuple tuple : onColumns.getTuples()) {
      // The header lists are created from the first tuple's member count.
      if (rows.isEmpty()) {
        for (int idx = 0; idx < tuple.getMemberCount(); idx++) {
          rows.add(new ArrayList<>());
        }
      }
      for (int idx = 0; idx < tuple.getMemberCount(); idx++) {
        OlapMember member = tuple.getMember(idx);
        rows.get(idx).add(member);
      }
    }

    int colOffset = columns.size();
    for (List<OlapMember> row : rows) {
      for (int col = 0; col < row.size(); col++) {
        OlapMember member = row.get(col);
        int size = (getMemberCaption(member)).length();
        // Adds a width entry the first time a data column is seen. For example, with colOffset 2
        // and two entries, col 0 gives 0 >= 0 and adds index 2.
        if (col >= maxColumnSizes.size() - colOffset) {
          maxColumnSizes.add(0);
        }
        if (size > maxColumnSizes.get(col + colOffset)) {
          maxColumnSizes.set(col + colOffset, size);
        }
      }
    }
    // Widens each data column to fit its cell text. Without a row axis, cells are addressed by
    // column index alone.
    if (onRows == null) {
      for (int col = 0; col < onColumns.getTupleCount(); col++) {
        OlapResCell cell = cells.getCell(col);
        int size = (getFormattedValue(cell)).length();
        if (size > maxColumnSizes.get(col + colOffset)) {
          maxColumnSizes.set(col + colOffset, size);
        }
      }
    } else {
      for (int row = 0; row < onRows.getTupleCount(); row++) {
        for (int col = 0; col < onColumns.getTupleCount(); col++) {
          OlapResCell cell = cells.getCell(col, row);
          int size = (getFormattedValue(cell)).length();
          if (size > maxColumnSizes.get(col + colOffset)) {
            maxColumnSizes.set(col + colOffset, size);
          }
        }
      }
    }
  }

  private void printOnColumns(PrintWriter out) {
    // Header lines are indented past the row-header columns: each width plus 3 for the " | "
    // separator. Widths 5 and 7 give an indent of 18.
    int horizontalOffset = 0;
    for (int col = 0; col < columns.size(); col++) {
      int msize = maxColumnSizes.get(col);
      horizontalOffset += msize + 3;
    }
    for (int row = 0; row < rows.size(); row++) {
      StringBuilder line = new StringBuilder();
      for (int p = 0; p < horizontalOffset; p++) {
        line.append(" ");
      }
      List<OlapMember> members = rows.get(row);
      for (int col = 0; col < members.size(); col++) {
        OlapMember member = members.get(col);
        line.append(" | ");
        int len = line.length();
        line.append(getMemberCaption(member));
        // The padding is start + width - current length, so a caption as wide as the column gets
        // no spaces. A negative value adds none.
        int padding = len + maxColumnSizes.get(col + columns.size()) - line.length();
        for (int p = 0; p < padding; p++) {
          line.append(" ");
        }
      }
      out.println(line + " |");
    }
  }

  private void prepareOnRows(@Nullable OlapResAxis onRows) {
    if (onRows == null) {
      return;
    }
    for (OlapTuple tuple : onRows.getTuples()) {
      if (columns.isEmpty()) {
        for (int idx = 0; idx < tuple.getMemberCount(); idx++) {
          columns.add(new ArrayList<>());
        }
      }
      for (int idx = 0; idx < tuple.getMemberCount(); idx++) {
        List<OlapMember> column = columns.get(idx);
        OlapMember member = tuple.getMember(idx);
        column.add(member);
      }
    }
    for (int idx = 0; idx < columns.size(); idx++) {
      List<OlapMember> column = columns.get(idx);
      for (OlapMember member : column) {
        // Adds 2 characters per level depth to match the indent from appendMemberCaption. Caption
        // "Paris" at depth 2 needs width 9.
        int size = (getMemberCaption(member)).length() + member.getLevel().getDepth() * 2;
        if (idx >= maxColumnSizes.size()) {
          maxColumnSizes.add(0);
        }
        if (size > maxColumnSizes.get(idx)) {
          maxColumnSizes.set(idx, size);
        }
      }
    }
  }

  private void printOnRows(OlapNameContext nameContext, PrintWriter out, OlapResAxis onColumns, @Nullable OlapResAxis onRows, OlapResCellData cells) {
    if (onRows == null) {
      StringBuilder line = new StringBuilder();
      for (int col = 0; col < onColumns.getTupleCount(); col++) {
        line.append(" | ");
        int len = line.length();
        OlapResCell cell = cells.getCell(col);
        line.append(getFormattedValue(cell));
        int padding = len + maxColumnSizes.get(col + columns.size()) - line.length();
        for (int p = 0; p < padding; p++) {
          line.append(" ");
        }
      }
      out.println(line + " |");
      return;
    }
    for (int row = 0; row < onRows.getTupleCount(); row++) {
      StringBuilder line = new StringBuilder();
      for (int col = 0; col < columns.size(); col++) {
        line.append(" | ");
        List<OlapMember> column = columns.get(col);
        OlapMember member = column.get(row);
        int len = line.length();
        // The caption is printed on the first row, when it differs from the row above, or when the
        // column to its left changed on this row. Otherwise the cell stays blank, so a repeated
        // member shows once per group.
        if (row == 0) {
          appendMemberCaption(line, member);
        } else if (!(member.equals(column.get(row - 1)))) {
          appendMemberCaption(line, member);
        } else if (col > 0 && !(columns.get(col - 1).get(row).equals(columns.get(col - 1).get(row - 1)))) {
          appendMemberCaption(line, member);
        }
        int padding = len + maxColumnSizes.get(col) - line.length();
        for (int p = 0; p < padding; p++) {
          line.append(" ");
        }
      }
      for (int col = 0; col < onColumns.getTupleCount(); col++) {
        line.append(" | ");
        int len = line.length();
        OlapResCell cell = cells.getCell(col, row);
        line.append(getFormattedValue(cell));
        int padding = len + maxColumnSizes.get(col + columns.size()) - line.length();
        for (int p = 0; p < padding; p++) {
          line.append(" ");
        }
      }
      out.println(line + " |");
    }
  }

  private void appendMemberCaption(StringBuilder line, OlapMember member) {
    for (int d = 0; d < member.getLevel().getDepth(); d++) {
      line.append("  ");
    }
    line.append(getMemberCaption(member));
  }

  /**
   * Uses the caption from the result's member property values when present, and the member's name
   * otherwise.
   */
  private String getMemberCaption(OlapMember member) {
    OlapMemberPropertyValues values = allMemberPropertyValues.get(member);
    if (values != null) {
      return nameContext.getCaption(values);
    }
    return member.getName(nameContext);
  }

  /**
   * Error cells give "ERROR:" plus the message, and empty cells give their toString. Otherwise the
   * first FORMATTED_VALUE and the first VALUE property are combined, for example "(v)1234
   * (fv)1,234". If neither is requested, the result is "".
   */
  private static String getFormattedValue(OlapResCell cell) {
    if (cell.isOnError()) {
      return "ERROR:" + cell.getException().getMessage();
    }
    if (cell.isEmpty()) {
      return cell.toString();
    }
    List<OlapCellProperty> properties = cell.getRequestedProperties();
    String fv = null;
    for (int pos = 0; pos < properties.size(); pos++) {
      OlapCellProperty property = properties.get(pos);
      if (!property.isFormattedValue()) {
        continue;
      }
      OlapScalarEntity value = cell.getRequestedPropertyValues()[pos];
      if (value == null) {
        // A requested property with no value stops printing with an exception instead of showing a
        // blank.
        throw new CdRuntimeException("Missing FORMATTED_VALUE property value!");
      }
      fv = value.asString();
      break;
    }
    String v = null;
    for (int pos = 0; pos < properties.size(); pos++) {
      OlapCellProperty property = properties.get(pos);
      if (!property.isValue()) {
        continue;
      }
      OlapScalarEntity value = cell.getRequestedPropertyValues()[pos];
      if (value == null) {
        throw new CdRuntimeException("Missing VALUE property value!");
      }
      v = value.asString();
      break;
    }
    if (v != null) {
      if (fv != null) {
        return "(v)" + v + " (fv)" + fv;
      } else {
        return "(v)" + v;
      }
    }
    if (fv != null) {
      return "(fv)" + fv;
    }
    return "";
  }
}
