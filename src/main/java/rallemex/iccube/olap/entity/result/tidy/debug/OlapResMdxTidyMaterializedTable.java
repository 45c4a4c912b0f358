/*
 * Holds an in-memory tidy MDX result table and offers lookups plus a wide set of test assertions
 * over it. The table has an ordered list of axes, a member-info grid indexed by axis and
 * hierarchy, and an ordered mix of members and cells columns. Columns are told apart by runtime
 * type. A members column's axis info selects an axis entry and a grid cell. A cells column carries
 * the values, formatted values, errors and pages that the assertions read. Most assertions fetch
 * cells columns in table order and match them by position against expected arrays or another
 * table, so column order is part of the contract. Per-column comparison is handed to the column
 * objects and to a members helper built per column.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import rallemex.iccube.collection.OlapIteratorHelper;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyUtils;
import rallemex.iccube.olap.entity.result.tidy.TidyTableClassID;
import rallemex.iccube.olap.entity.result.tidy.prettyprint.OlapResMdxTidyPrettyPrinter;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleHelper;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Adds the MDX axis layout and column kinds to the base tidy table; the methods below read the
 * superclass's rowCount field directly.
 */
public class OlapResMdxTidyMaterializedTable
   extends OlapResTidyMaterializedTable<OlapResMdxTidyMaterializedTableColumn>
{
   /**
    * Axes in index order; getAxis(i) and the axis index stored on each members column both index
    * into this list.
    */
   private final List<OlapResMdxTidyMaterializedTableAxis> axes;
   /**
    * Indexed first by axis and then by hierarchy index; the inner array length is that axis's
    * hierarchy count, and members columns point into it through their axis info.
    */
   private final OlapResMdxTidyMaterializedTableMembersInfo[][] infos;
   /**
    * All columns in table order, members and cells mixed; the filtered getters keep this order,
    * and the positional assertions depend on it.
    */
   private final List<OlapResMdxTidyMaterializedTableColumn> columns;
   /**
    * May be null; getInitialMembers returns this reference as is.
    */
   @Nullable private final List<OlapResMdxTidyMaterializedTableMemberInfo> initialMembers;

   /*package-private*/
   OlapResMdxTidyMaterializedTable(OlapResMdxTidyMaterializedTableQuery query, List<OlapResMdxTidyMaterializedTableAxis> axes, OlapResMdxTidyMaterializedTableMembersInfo[][] infos, List<OlapResMdxTidyMaterializedTableColumn> columns, int rowCount, int tidyMaxRowCount, boolean tidyMaxRowCountReached, boolean withPaging, @Nullable List<OlapResMdxTidyMaterializedTableMemberInfo> initialMembers)
   {
      // Passes the MDX table class id to the shared base state, together with the row count and
      // the row-limit and paging flags.
      super(TidyTableClassID.MDX_TABLE, query, rowCount, tidyMaxRowCount, tidyMaxRowCountReached, withPaging);
      this.axes = axes;
      this.infos = infos;
      this.columns = columns;
      this.initialMembers = initialMembers;
   }

   @Override
   public void setNaN()
   {
      // The base state is handled first. Then each column and each entry of every axis's info
      // array is told the same, so the whole grid is covered, not only the entries that columns
      // reference.
      super.setNaN();

      for (OlapResMdxTidyMaterializedTableColumn column : this.columns)
         column.setNaN();
      for (OlapResMdxTidyMaterializedTableMembersInfo[] info1 : this.infos)
         for (OlapResMdxTidyMaterializedTableMembersInfo inf : info1)
            inf.setNaN();
   }

   //------------------------------- columns ----------------------------------

   public int getColumnCount()
   {
      return this.columns.size();
   }

   public int getRowCount()
   {
      return this.rowCount;
   }

   @Override
   public List<OlapResMdxTidyMaterializedTableColumn> getColumns()
   {
      // Read-only view over the live list: callers cannot add or remove columns, but the elements
      // are the table's own column objects.
      return Collections.unmodifiableList(this.columns);
   }

   /**
    * Builds a new list on each call by filtering on runtime type and keeps table order. Callers
    * index into it, so cells column 0 is the first cells column in the table, whatever members
    * columns come before it. An empty list means the table has no value columns.
    */
   public List<OlapResMdxTidyMaterializedTableCellsColumn> getCellsColumns()
   {
      List<OlapResMdxTidyMaterializedTableCellsColumn> cells = new ArrayList<>();
      for (OlapResMdxTidyMaterializedTableColumn column : this.columns)
         if (column instanceof OlapResMdxTidyMaterializedTableCellsColumn)
            cells.add((OlapResMdxTidyMaterializedTableCellsColumn)column);
      return cells;
   }

   public List<OlapResMdxTidyMaterializedTableMembersColumn> getMembersColumns()
   {
      List<OlapResMdxTidyMaterializedTableMembersColumn> members = new ArrayList<>();
      for (OlapResMdxTidyMaterializedTableColumn column : this.columns)
         if (column instanceof OlapResMdxTidyMaterializedTableMembersColumn)
            members.add((OlapResMdxTidyMaterializedTableMembersColumn)column);
      return members;
   }

   /**
    * Same filter as above, also restricted to columns whose axis info reports the given axis
    * index; an axis with no members columns yields an empty list.
    */
   public List<OlapResMdxTidyMaterializedTableMembersColumn> getMembersColumns(int axis)
   {
      List<OlapResMdxTidyMaterializedTableMembersColumn> members = new ArrayList<>();
      for (OlapResMdxTidyMaterializedTableColumn column : this.columns)
      {
         if ((column.axis.getAxis() == axis) && (column instanceof OlapResMdxTidyMaterializedTableMembersColumn))
            members.add((OlapResMdxTidyMaterializedTableMembersColumn)column);
      }
      return members;
   }

   public OlapResMdxTidyMaterializedTableColumn getColumn(int index)
   {
      return this.columns.get(index);
   }

   /**
    * Linear scan that ignores case, so when two names differ only in case the earlier column wins;
    * returns null when nothing matches.
    */
   public OlapResMdxTidyMaterializedTableColumn getColumn(String name)
   {
      for (OlapResMdxTidyMaterializedTableColumn column : this.columns)
      {
         if (name.equalsIgnoreCase(column.getName()))
            return column;
      }
      return null;
   }

   //------------------------------- axes ----------------------------------

   public int getAxisCount()
   {
      return this.axes.size();
   }

   public OlapResMdxTidyMaterializedTableAxis getAxis(int axis)
   {
      // An axis index outside the list throws IndexOutOfBoundsException from List.get.
      return this.axes.get(axis);
   }

   public OlapResMdxTidyMaterializedTableMembersInfo getMembers(int axis, int hierarchy)
   {
      // Plain array access on the info grid, so an out-of-range axis or hierarchy index throws
      // ArrayIndexOutOfBoundsException.
      return this.infos[axis][hierarchy];
   }

   public int getHierarchyCount(int axis)
   {
      return this.infos[axis].length;
   }

   @Nullable
   public List<OlapResMdxTidyMaterializedTableMemberInfo> getInitialMembers()
   {
      // Null when the table was built without initial members.
      return this.initialMembers;
   }

   //------------------------------ print ----------------------------------

   public void prettyPrint(PrintWriter out)
   {
      // Formatting is delegated entirely to the pretty printer, which receives this table and the
      // writer.
      new OlapResMdxTidyPrettyPrinter(this, out).prettyPrint();
   }

   //------------------------------ asserts ----------------------------------

   @Override
   @Nullable
   public OlapResMdxTidyMaterializedTableCellError getCellError()
   {
      // Scans row by row and, within each row, cells columns in table order, and returns the first
      // error found. With zero rows or no cells columns the loops do nothing and null is returned.
      List<OlapResMdxTidyMaterializedTableCellsColumn> cellsColumns = getCellsColumns();
      for (int rr = 0; rr < this.rowCount; rr++)
      {
         for (OlapResMdxTidyMaterializedTableCellsColumn cellsColumn : cellsColumns)
         {
            OlapResMdxTidyMaterializedTableCellError error = cellsColumn.getError(rr);
            if (error != null)
               return error;
         }
      }
      return null;
   }

   /**
    * Converts the row-0 value of the cells column at the given ordinal into a scalar entity. Null
    * becomes the empty entity and Long and Double become numeric entities; strings, booleans and
    * double vectors map to their own entity types, and any other value type throws.
    */
   public OlapScalarEntity $getCellsScalar(int ordinal)
   {
      // Both preconditions are asserted before the lookup; an ordinal past the last cells column
      // still throws from List.get.
      OlapResMdxTidyUtils.assertTrue("row count", this.rowCount > 0);
      List<OlapResMdxTidyMaterializedTableCellsColumn> cellsColumns = getCellsColumns();
      OlapResMdxTidyUtils.assertTrue("cells-column count", cellsColumns.size() > 0);
      OlapResMdxTidyMaterializedTableCellsColumn cellsColumn = cellsColumns.get(ordinal);
      Object value = cellsColumn.getValue(0);
      if (value == null)
         return OlapEmptyEntity.INSTANCE;
      if (value instanceof Long)
         return new OlapNumericEntity(((Long)value).longValue());
      if (value instanceof Double)
         return new OlapNumericEntity(((Double)value).doubleValue());
      if (value instanceof String)
         return new OlapStringEntity<>((String)value);
      if (value instanceof Boolean)
         return OlapBooleanEntity.value(((Boolean)value).booleanValue());
      if (value instanceof double[])
         return new OlapDoubleVectorEntity((double[])value);
      throw new RuntimeException("NOT YET");
   }

   /**
    * Adds up every cell of every cells column across all rows; both assertCellsSum overloads use
    * it.
    */
   private double $getCellSum()
   {
      OlapResMdxTidyUtils.assertTrue("row count", this.rowCount > 0);
      List<OlapResMdxTidyMaterializedTableCellsColumn> cellsColumns = getCellsColumns();
      OlapResMdxTidyUtils.assertTrue("cells-column count", cellsColumns.size() > 0);
      double sum = 0.0D;
      for (OlapResMdxTidyMaterializedTableCellsColumn cellsColumn : cellsColumns)
      {
         for (int rr = 0; rr < this.rowCount; rr++)
         {
            Object value = cellsColumn.getValue(rr);
            // String cells are parsed as decimals, nulls count as zero and everything else is read
            // as a Number. For the cells 2, null and "1.5" the sum is 3.5.
            if (value instanceof String)
               sum += Double.parseDouble((String)value);
            else
               sum += (value == null) ? 0.0D : ((Number)value).doubleValue();
         }
      }
      return sum;
   }

   /**
    * Expects exactly cellCount rows in a single cells column. Each row must carry the
    * calculated-member stack-overflow error code and a description whose trailing cycle has
    * cycleLength entries.
    */
   public void assertStackOverflow(int cellCount, int cycleLength)
   {
      OlapResMdxTidyUtils.assertEquals("rows count", Integer.valueOf(cellCount), Integer.valueOf(this.rowCount));
      List<OlapResMdxTidyMaterializedTableCellsColumn> cellsColumns = getCellsColumns();
      OlapResMdxTidyUtils.assertEquals("cells-column count", Integer.valueOf(1), Integer.valueOf(cellsColumns.size()));
      OlapResMdxTidyMaterializedTableCellsColumn cellsColumn = cellsColumns.get(0);
      for (int rr = 0; rr < cellCount; rr++)
      {
         String errorCode = cellsColumn.getErrorCode(rr);
         OlapResMdxTidyUtils.assertEquals("cells error:"+rr, "OLAP_CALC_MEMBER_STACK_OVERFLOW", errorCode);
         String error = cellsColumn.getErrorDescription(rr);
         // The cycle text runs from just after this marker up to, but not including, the
         // description's last character. For a description ending "detected at (A B C)" the slice
         // is "A B C", which splits on single spaces into 3 parts, so cycleLength must be 3.
         final String pattern = "detected at (";
         int pos = error.indexOf(pattern);
         String cycle = error.substring(pos + pattern.length(), error.length() - 1);
         String[] parts = cycle.split(" ");
         OlapResMdxTidyUtils.assertEquals("cells cycle:" + rr, Integer.valueOf(cycleLength), Integer.valueOf(parts.length));
      }
   }

   /**
    * An empty result means zero rows and no columns at all, members columns included.
    */
   public void assertHasNoData()
   {
      OlapResMdxTidyUtils.assertTrue("no-data: rows", this.rowCount == 0);
      OlapResMdxTidyUtils.assertTrue("no-data: columns", this.columns.isEmpty());
   }

   /**
    * Full comparison: cell values first, then members columns, then the members attached to cells
    * columns, the last two with the "all" kind.
    */
   public void assertEquals(OlapResMdxTidyMaterializedTable other)
   {
      assertCellsEquals(other);
      assertMembersEquals(other, "all");
      assertCellsMembersEquals(other, "all");
   }

   /**
    * Same sequence as assertEquals, but both members checks receive "caption" as their kind.
    */
   public void assertVisualEquals(OlapResMdxTidyMaterializedTable other)
   {
      assertCellsEquals(other);
      assertMembersEquals(other, "caption");
      assertCellsMembersEquals(other, "caption");
   }

   /**
    * Checks that the members column counts match, then pairs the columns of both tables by
    * position; kind is passed unchanged to each pair's comparison.
    */
   public void assertMembersEquals(OlapResMdxTidyMaterializedTable other, String kind)
   {
      List<OlapResMdxTidyMaterializedTableMembersColumn> thisColumns = getMembersColumns();
      List<OlapResMdxTidyMaterializedTableMembersColumn> otherColumns = other.getMembersColumns();
      OlapResMdxTidyUtils.assertEquals("members columns count", Integer.valueOf(thisColumns.size()), Integer.valueOf(otherColumns.size()));
      for (int cc = 0; cc < thisColumns.size(); cc++)
      {
         OlapResMdxTidyMaterializedTableMembersColumn thisColumn = thisColumns.get(cc);

         // Each column's axis info selects both the axis entry and the info-grid cell, so a column
         // whose indices fall outside this table's grid throws here.
         OlapResMdxTidyMaterializedTableColumnAxisInfo thisColumnAxis = thisColumn.getAxis();
         OlapResMdxTidyMaterializedTableAxis thisAxisInfo = getAxis(thisColumnAxis.getAxis());
         OlapResMdxTidyMaterializedTableMembersInfo thisMembersInfo = getMembers(thisColumnAxis.getAxis(), thisColumnAxis.getHierarchyIdx());

         OlapResMdxTidyMaterializedTableMembersColumn otherColumn = otherColumns.get(cc);
         OlapResMdxTidyMaterializedTableColumnAxisInfo otherColumnAxis = otherColumn.getAxis();
         OlapResMdxTidyMaterializedTableAxis otherAxisInfo = other.getAxis(otherColumnAxis.getAxis());
         OlapResMdxTidyMaterializedTableMembersInfo otherMembersInfo = other.getMembers(otherColumnAxis.getAxis(), otherColumnAxis.getHierarchyIdx());

         // Wraps axis, member info and column into one members object per side, so the comparison
         // sees all three together.
         OlapResMdxTidyMaterializedTableMembers thisC = new OlapResMdxTidyMaterializedTableMembers(thisAxisInfo, thisMembersInfo, thisColumn);
         OlapResMdxTidyMaterializedTableMembers otherC = new OlapResMdxTidyMaterializedTableMembers(otherAxisInfo, otherMembersInfo, otherColumn);

         thisC.assertEquals(otherC, kind);
      }
   }

   /**
    * Counts must match; then each cells column compares its cell-to-member links with the cells
    * column at the same position in the other table.
    */
   public void assertCellsMembersEquals(OlapResMdxTidyMaterializedTable other, String kind)
   {
      List<OlapResMdxTidyMaterializedTableCellsColumn> thisColumns = getCellsColumns();
      List<OlapResMdxTidyMaterializedTableCellsColumn> otherColumns = other.getCellsColumns();
      OlapResMdxTidyUtils.assertEquals("cells columns count", Integer.valueOf(thisColumns.size()), Integer.valueOf(otherColumns.size()));
      for (int cc = 0; cc < thisColumns.size(); cc++)
      {
         OlapResMdxTidyMaterializedTableCellsColumn thisColumn = thisColumns.get(cc);
         OlapResMdxTidyMaterializedTableCellsColumn otherColumn = otherColumns.get(cc);
         thisColumn.assertCellsMembersEquals(otherColumn, kind);
      }
   }

   public void assertAxisCount(int expected)
   {
      OlapResMdxTidyUtils.assertEquals("axis count", Integer.valueOf(expected), Integer.valueOf(this.axes.size()));
   }

   /**
    * Checks one axis against an expected tuple set in one of two layouts. Tuples that became cells
    * columns are checked by column name. Tuples that became rows are checked member by member
    * through that axis's members columns.
    */
   public void assertAxisTuplesEquals(OlapTupleSet expected, int axis)
   {
      // Draws the tuples from a fresh iterator of the expected set into a list, so they can be
      // counted and indexed.
      List<OlapTuple> expectedTuples = OlapIteratorHelper.extractTuplesForTests(expected.getIterator(false));

      // An empty expected set means the table must hold no data at all, and the layout checks are
      // skipped.
      if (expectedTuples.isEmpty())
      {
         assertHasNoData();
         return;
      }

      OlapResMdxTidyUtils.assertTrue("tuple count", expectedTuples.size() > 0);

      List<OlapResMdxTidyMaterializedTableCellsColumn> cellsColumns = getCellsColumns();

      // Grouped as (axis 0 with more than one axis) or (exactly one axis with at least one cells
      // column). With two axes, axis 0 takes the column-name branch and axis 1 the row branch.
      // With one axis and cells columns, any axis argument takes the column-name branch; with one
      // axis and no cells columns, the row branch.
      if ((axis == 0) && (this.axes.size() > 1) || ((this.axes.size() == 1) && (cellsColumns.size() > 0)))
      {
         OlapResMdxTidyUtils.assertEquals("tuple count", Integer.valueOf(cellsColumns.size()), Integer.valueOf(expectedTuples.size()));
         for (int cc = 0; cc < expectedTuples.size(); cc++)
         {
            OlapTuple tuple = expectedTuples.get(cc);
            // Each expected tuple's tidy column name must equal the name of the cells column at
            // the same position.
            String expectedName = OlapTupleHelper.toTidyCellsColumnName(tuple);
            OlapResMdxTidyUtils.assertEquals("member name", expectedName, cellsColumns.get(cc).name);
         }
      }
      else
      {
         // In the row layout there must be one row per expected tuple.
         OlapResMdxTidyUtils.assertEquals("tuple count", Integer.valueOf(this.rowCount), Integer.valueOf(expectedTuples.size()));
         // Only the first tuple's member count is checked against the number of members columns on
         // this axis.
         OlapTuple aTuple = expectedTuples.get(0);
         List<OlapResMdxTidyMaterializedTableMembersColumn> membersColumns = getMembersColumns(axis);
         OlapResMdxTidyUtils.assertEquals("members columns count", Integer.valueOf(aTuple.getMemberCount()), Integer.valueOf(membersColumns.size()));
         for (int hh = 0; hh < aTuple.getMemberCount(); hh++)
         {
            OlapResMdxTidyMaterializedTableMembersColumn membersColumn = membersColumns.get(hh);

            OlapResMdxTidyMaterializedTableColumnAxisInfo membersColumnAxis = membersColumn.getAxis();
            OlapResMdxTidyMaterializedTableMembers members = new OlapResMdxTidyMaterializedTableMembers(getAxis(membersColumnAxis.getAxis()), getMembers(membersColumnAxis.getAxis(), membersColumnAxis.getHierarchyIdx()), membersColumn);

            // Each members column checks its own hierarchy position hh across all expected tuples.
            members.assertEquals(expectedTuples, hh);
         }
      }
   }

   /**
    * Every cells column must have zero pages, then rows times cells columns must equal expected; 3
    * rows and 2 cells columns give 6. Members columns are not counted.
    */
   public void assertCellsCount(int expected)
   {
      List<OlapResMdxTidyMaterializedTableCellsColumn> cellsColumns = getCellsColumns();
      for (OlapResMdxTidyMaterializedTableCellsColumn cellsColumn : cellsColumns)
      {
         OlapResMdxTidyUtils.assertEquals("pages count", Integer.valueOf(0), Integer.valueOf(cellsColumn.getPageCount()));
      }
      int cellCount = this.rowCount * cellsColumns.size();
      OlapResMdxTidyUtils.assertEquals("cells count", Integer.valueOf(expected), Integer.valueOf(cellCount));
   }

   /**
    * Checks the cells column counts, then pairs cells columns by position and compares each pair's
    * values.
    */
   public void assertCellsEquals(OlapResMdxTidyMaterializedTable other)
   {
      List<OlapResMdxTidyMaterializedTableCellsColumn> thisColumns = getCellsColumns();
      List<OlapResMdxTidyMaterializedTableCellsColumn> otherColumns = other.getCellsColumns();
      OlapResMdxTidyUtils.assertEquals("cells columns count", Integer.valueOf(thisColumns.size()), Integer.valueOf(otherColumns.size()));
      for (int cc = 0; cc < thisColumns.size(); cc++)
      {
         OlapResMdxTidyMaterializedTableCellsColumn thisColumn = thisColumns.get(cc);
         OlapResMdxTidyMaterializedTableCellsColumn otherColumn = otherColumns.get(cc);
         thisColumn.assertCellsEquals(otherColumn);
      }
   }

   /**
    * Checks row 0 only, one expected string per cells column from the left. Cells columns past
    * other.length go unchecked, and null cells compare as the empty string.
    */
   public void assertCellsEquals(String[] other)
   {
      OlapResMdxTidyUtils.assertTrue("row count", this.rowCount > 0);
      List<OlapResMdxTidyMaterializedTableCellsColumn> cellsColumns = getCellsColumns();
      OlapResMdxTidyUtils.assertTrue("cells-column count", cellsColumns.size() > 0);
      for (int cc = 0; cc < other.length; cc++)
      {
         OlapResMdxTidyMaterializedTableCellsColumn cellsColumn = cellsColumns.get(cc);
         Object value = cellsColumn.getValue(0);
         // String.valueOf yields the stored value's text form, so a Long 5 must be given as "5"
         // and a Double 5.0 as "5.0".
         String cellValue = (value != null) ? String.valueOf(value) : "";
         OlapResMdxTidyUtils.assertEquals("cells value:" + cc, other[cc], cellValue);
      }
   }

   /**
    * Checks row 0 only; each cell is compared as an object with the boxed expected boolean.
    */
   public void assertCellsEquals(boolean[] other)
   {
      OlapResMdxTidyUtils.assertTrue("row count", this.rowCount > 0);
      List<OlapResMdxTidyMaterializedTableCellsColumn> cellsColumns = getCellsColumns();
      OlapResMdxTidyUtils.assertTrue("cells-column count", cellsColumns.size() > 0);
      for (int cc = 0; cc < other.length; cc++)
      {
         OlapResMdxTidyMaterializedTableCellsColumn cellsColumn = cellsColumns.get(cc);
         Object value = cellsColumn.getValue(0);
         OlapResMdxTidyUtils.assertEquals("cells value:" + cc, Boolean.valueOf(other[cc]), value);
      }
   }

   /**
    * Checks row 0 only, comparing each leftmost cells column within the tolerance delta.
    */
   public void assertCellsEquals(double[] other, double delta)
   {
      OlapResMdxTidyUtils.assertTrue("row count", this.rowCount > 0);
      List<OlapResMdxTidyMaterializedTableCellsColumn> cellsColumns = getCellsColumns();
      OlapResMdxTidyUtils.assertTrue("cells-column count", cellsColumns.size() > 0);
      for (int cc = 0; cc < other.length; cc++)
      {
         OlapResMdxTidyMaterializedTableCellsColumn cellsColumn = cellsColumns.get(cc);
         Object value = cellsColumn.getValue(0);
         // A null cell counts as 0.0; a Long cell is widened, and any other non-null value is cast
         // to Double.
         double cellValue = 0.0D;
         if (value != null)
         {
            if (value instanceof Long)
               cellValue = ((Long)value).longValue();
            else
               cellValue = ((Double)value).doubleValue();
         }
         OlapResMdxTidyUtils.assertEquals("cells value:" + cc, other[cc], cellValue, delta);
      }
   }

   /**
    * Checks row 0 only, comparing each cell with the expected object without conversion.
    */
   public void assertCellsEquals(Object[] other)
   {
      OlapResMdxTidyUtils.assertTrue("row count", this.rowCount > 0);
      List<OlapResMdxTidyMaterializedTableCellsColumn> cellsColumns = getCellsColumns();
      OlapResMdxTidyUtils.assertTrue("cells-column count", cellsColumns.size() > 0);
      for (int cc = 0; cc < other.length; cc++)
      {
         OlapResMdxTidyMaterializedTableCellsColumn cellsColumn = cellsColumns.get(cc);
         Object value = cellsColumn.getValue(0);
         OlapResMdxTidyUtils.assertEquals("cells value:" + cc, other[cc], value);
      }
   }

   /**
    * Whole-grid check over an expected array of rows, then columns. Its length must equal the row
    * count, and the length of its first row fixes the expected cells column count. Each cells
    * column then checks its own column index cc across all rows.
    */
   public void assertCellsEquals(String[][] other)
   {
      OlapResMdxTidyUtils.assertTrue("row count", other.length > 0);
      OlapResMdxTidyUtils.assertEquals("row count", Integer.valueOf(other.length), Integer.valueOf(this.rowCount));
      List<OlapResMdxTidyMaterializedTableCellsColumn> cellsColumns = getCellsColumns();
      OlapResMdxTidyUtils.assertEquals("cells-column count", Integer.valueOf(other[0].length), Integer.valueOf(cellsColumns.size()));
      for (int cc = 0; cc < cellsColumns.size(); cc++)
      {
         OlapResMdxTidyMaterializedTableCellsColumn cellsColumn = cellsColumns.get(cc);
         cellsColumn.assertCellsEquals(other, cc);
      }
   }

   /**
    * Same grid contract as the String[][] overload, for boolean values.
    */
   public void assertCellsEquals(boolean[][] other)
   {
      OlapResMdxTidyUtils.assertTrue("row count", other.length > 0);
      OlapResMdxTidyUtils.assertEquals("row count", Integer.valueOf(other.length), Integer.valueOf(this.rowCount));
      List<OlapResMdxTidyMaterializedTableCellsColumn> cellsColumns = getCellsColumns();
      OlapResMdxTidyUtils.assertEquals("cells-column count", Integer.valueOf(other[0].length), Integer.valueOf(cellsColumns.size()));
      for (int cc = 0; cc < cellsColumns.size(); cc++)
      {
         OlapResMdxTidyMaterializedTableCellsColumn cellsColumn = cellsColumns.get(cc);
         cellsColumn.assertCellsEquals(other, cc);
      }
   }

   /**
    * Same grid contract, with delta passed to each column as the numeric tolerance.
    */
   public void assertCellsEquals(double[][] other, double delta)
   {
      OlapResMdxTidyUtils.assertTrue("row count", other.length > 0);
      OlapResMdxTidyUtils.assertEquals("row count", Integer.valueOf(other.length), Integer.valueOf(this.rowCount));
      List<OlapResMdxTidyMaterializedTableCellsColumn> cellsColumns = getCellsColumns();
      OlapResMdxTidyUtils.assertEquals("cells-column count", Integer.valueOf(other[0].length), Integer.valueOf(cellsColumns.size()));
      for (int cc = 0; cc < cellsColumns.size(); cc++)
      {
         OlapResMdxTidyMaterializedTableCellsColumn cellsColumn = cellsColumns.get(cc);
         cellsColumn.assertCellsEquals(other, cc, delta);
      }
   }

   /**
    * Same grid contract, for untyped expected values.
    */
   public void assertCellsEquals(Object[][] other)
   {
      OlapResMdxTidyUtils.assertTrue("row count", other.length > 0);
      OlapResMdxTidyUtils.assertEquals("row count", Integer.valueOf(other.length), Integer.valueOf(this.rowCount));
      List<OlapResMdxTidyMaterializedTableCellsColumn> cellsColumns = getCellsColumns();
      OlapResMdxTidyUtils.assertEquals("cells-column count", Integer.valueOf(other[0].length), Integer.valueOf(cellsColumns.size()));
      for (int cc = 0; cc < cellsColumns.size(); cc++)
      {
         OlapResMdxTidyMaterializedTableCellsColumn cellsColumn = cellsColumns.get(cc);
         cellsColumn.assertCellsEquals(other, cc);
      }
   }

   /**
    * Requires exactly one cell: one row and one cells column. Its error code must be present and
    * equal the expected code's value before the column runs its own error check.
    */
   public void assertCellOnError(OlapErrorCode expected)
   {
      OlapResMdxTidyUtils.assertEquals("row count", Integer.valueOf(1), Integer.valueOf(this.rowCount));
      List<OlapResMdxTidyMaterializedTableCellsColumn> cellsColumns = getCellsColumns();
      OlapResMdxTidyUtils.assertEquals("cells-column count", Integer.valueOf(1), Integer.valueOf(cellsColumns.size()));

      OlapResMdxTidyMaterializedTableCellsColumn cellsColumn = cellsColumns.get(0);
      String errorCode = cellsColumn.getErrorCode(0);

      OlapResMdxTidyUtils.assertNotNull("error", errorCode);
      OlapResMdxTidyUtils.assertEquals("error-code", expected.getValue(), errorCode);

      cellsColumn.assertCellOnError(expected);
   }

   /**
    * Same single-cell shape as assertCellOnError, but the check itself is left entirely to the
    * column's page-error assertion.
    */
   public void assertCellPageOnError(OlapErrorCode expected)
   {
      OlapResMdxTidyUtils.assertEquals("row count", Integer.valueOf(1), Integer.valueOf(this.rowCount));
      List<OlapResMdxTidyMaterializedTableCellsColumn> cellsColumns = getCellsColumns();
      OlapResMdxTidyUtils.assertEquals("cells-column count", Integer.valueOf(1), Integer.valueOf(cellsColumns.size()));

      OlapResMdxTidyMaterializedTableCellsColumn cellsColumn = cellsColumns.get(0);
      cellsColumn.assertCellPageOnError(expected);
   }

   public void assertCellCount(double expected)
   {
      // Expected zero goes to the empty-table check, so zero here also requires that no columns
      // exist; otherwise the rules match assertCellsCount.
      if (expected == 0.0D)
      {
         assertHasNoData();
         return;
      }
      OlapResMdxTidyUtils.assertTrue("row count", this.rowCount > 0);
      List<OlapResMdxTidyMaterializedTableCellsColumn> cellsColumns = getCellsColumns();
      OlapResMdxTidyUtils.assertTrue("cells-column count", cellsColumns.size() > 0);
      for (OlapResMdxTidyMaterializedTableCellsColumn cellsColumn : cellsColumns)
      {
         OlapResMdxTidyUtils.assertEquals("pages count", Integer.valueOf(0), Integer.valueOf(cellsColumn.getPageCount()));
      }
      // The product is taken in int and widened afterwards; 4 rows and 3 cells columns give 12.0.
      double cellCount = (this.rowCount * cellsColumns.size());
      OlapResMdxTidyUtils.assertEquals("cells count", Double.valueOf(expected), Double.valueOf(cellCount));
   }

   /**
    * Sums every cell with the shared summing helper and compares the total with expected within
    * delta.
    */
   public void assertCellsSum(double expected, double delta)
   {
      OlapResMdxTidyUtils.assertTrue("row count : " + this.rowCount, this.rowCount > 0);
      List<OlapResMdxTidyMaterializedTableCellsColumn> cellsColumns = getCellsColumns();
      OlapResMdxTidyUtils.assertTrue("cells-column count", cellsColumns.size() > 0);

      double sum = $getCellSum();
      OlapResMdxTidyUtils.assertEquals("cells sum", expected, sum, delta);
   }

   /**
    * Compares the two tables' cell sums with each other, so tables of different shapes with equal
    * totals pass.
    */
   public void assertCellsSum(OlapResMdxTidyMaterializedTable other, double delta)
   {
      OlapResMdxTidyUtils.assertTrue("row count", this.rowCount > 0);
      OlapResMdxTidyUtils.assertTrue("row count", other.rowCount > 0);

      double thisSum = $getCellSum();
      double otherSum = other.$getCellSum();

      OlapResMdxTidyUtils.assertEquals("cells sum", thisSum, otherSum, delta);
   }

   /**
    * Supports only ordinal 0, which reads row 0 of the first cells column; any other ordinal
    * throws.
    */
   public void assertCellsValue(int ordinal, Object expected)
   {
      OlapResMdxTidyUtils.assertTrue("row count", this.rowCount > 0);
      List<OlapResMdxTidyMaterializedTableCellsColumn> cellsColumns = getCellsColumns();
      OlapResMdxTidyUtils.assertTrue("cells-column count", cellsColumns.size() > 0);
      if (ordinal == 0)
      {
         OlapResMdxTidyMaterializedTableCellsColumn cellsColumn = cellsColumns.get(0);
         Object cellValue = cellsColumn.getValue(0);
         OlapResMdxTidyUtils.assertEquals("cells value", expected, cellValue);
      }
      else
      {
         throw new RuntimeException("assertCellsValue: unexpected ordinal:" + ordinal);
      }
   }

   /**
    * Ordinal 0 reads row 0 of the first cells column. Ordinal 1 reads row 0 of the second and also
    * requires exactly one row. Other ordinals throw.
    */
   public void assertCellsValue(int ordinal, double expected, double delta)
   {
      OlapResMdxTidyUtils.assertTrue("row count", this.rowCount > 0);
      List<OlapResMdxTidyMaterializedTableCellsColumn> cellsColumns = getCellsColumns();
      OlapResMdxTidyUtils.assertTrue("cells-column count", cellsColumns.size() > 0);
      double cellValue;
      if (ordinal == 0)
      {
         OlapResMdxTidyMaterializedTableCellsColumn cellsColumn = cellsColumns.get(0);
         Object value = cellsColumn.getValue(0);
         // A null cell is read as 0.0 before the tolerance check.
         cellValue = (value == null) ? 0.0D : ((Number)value).doubleValue();
      }
      else if (ordinal == 1)
      {
         OlapResMdxTidyUtils.assertEquals("row count", Integer.valueOf(1), Integer.valueOf(this.rowCount));
         OlapResMdxTidyMaterializedTableCellsColumn cellsColumn = cellsColumns.get(1);
         Object value = cellsColumn.getValue(0);
         cellValue = (value == null) ? 0.0D : ((Number)value).doubleValue();
      }
      else
      {
         throw new RuntimeException("assertCellsValue: unexpected ordinal:" + ordinal);
      }
      OlapResMdxTidyUtils.assertEquals("cells value", expected, cellValue, delta);
   }

   /**
    * Zero rows pass with no cell checked, but at least one cells column is required.
    */
   public void assertCellsValueNull()
   {
      List<OlapResMdxTidyMaterializedTableCellsColumn> cellsColumns = getCellsColumns();
      if (cellsColumns.isEmpty())
         throw new RuntimeException("unexpected missing cells columns");
      for (int cc = 0; cc < cellsColumns.size(); cc++)
      {
         OlapResMdxTidyMaterializedTableCellsColumn column = cellsColumns.get(cc);
         for (int rr = 0; rr < getRowCount(); rr++)
         {
            Object value = column.getValue(rr);
            OlapResMdxTidyUtils.assertNull("cells value ["+cc+"]["+rr+"]", value);
         }
      }
   }

   /**
    * Only checks that cells exist: at least one row and at least one cells column.
    */
   public void assertCells()
   {
      OlapResMdxTidyUtils.assertTrue("row count", this.rowCount > 0);
      List<OlapResMdxTidyMaterializedTableCellsColumn> cellsColumns = getCellsColumns();
      OlapResMdxTidyUtils.assertTrue("cells-column count", cellsColumns.size() > 0);
   }

   /**
    * Every cell must be a non-null Boolean equal to true; a value of any other type throws, with
    * its class in the message.
    */
   public void assertCellsTrue()
   {
      OlapResMdxTidyUtils.assertTrue("row count", this.rowCount > 0);
      List<OlapResMdxTidyMaterializedTableCellsColumn> cellsColumns = getCellsColumns();
      OlapResMdxTidyUtils.assertTrue("cells-column count", cellsColumns.size() > 0);
      for (OlapResMdxTidyMaterializedTableCellsColumn cellsColumn : cellsColumns)
      {
         for (int rr = 0; rr < this.rowCount; rr++)
         {
            Object value = cellsColumn.getValue(rr);
            OlapResMdxTidyUtils.assertNotNull("cells true:" + value, value);
            if (value instanceof Boolean)
            {
               OlapResMdxTidyUtils.assertTrue("cells true:" + value, ((Boolean)value).booleanValue());
            }
            else
            {
               throw new RuntimeException("internal error: value type not asserted yet: "+value.getClass());
            }
         }
      }
   }

   /**
    * Collects every cell into a set; a null or an already-seen value (by equals and hashCode)
    * fails. All cells must therefore be distinct across columns as well as rows.
    */
   public void assertCellsDifferent()
   {
      OlapResMdxTidyUtils.assertTrue("row count", this.rowCount > 0);
      List<OlapResMdxTidyMaterializedTableCellsColumn> cellsColumns = getCellsColumns();
      OlapResMdxTidyUtils.assertTrue("cells-column count", cellsColumns.size() > 0);
      Set<Object> cells = new HashSet<>();
      for (OlapResMdxTidyMaterializedTableCellsColumn cellsColumn : cellsColumns)
      {
         for (int rr = 0; rr < this.rowCount; rr++)
         {
            Object value = cellsColumn.getValue(rr);
            OlapResMdxTidyUtils.assertNotNull("cells different:" + value, value);
            OlapResMdxTidyUtils.assertTrue("cells different:" + value, cells.add(value));
         }
      }
   }

   /**
    * Checks the formatted text rather than the raw value, for row 0 of the first cells column
    * only; other ordinals throw.
    */
   public void assertCellsFormattedValueEquals(int ordinal, String expected)
   {
      OlapResMdxTidyUtils.assertTrue("row count", this.rowCount > 0);
      List<OlapResMdxTidyMaterializedTableCellsColumn> cellsColumns = getCellsColumns();
      OlapResMdxTidyUtils.assertTrue("cells-column count", cellsColumns.size() > 0);
      if (ordinal == 0)
      {
         OlapResMdxTidyMaterializedTableCellsColumn cellsColumn = cellsColumns.get(0);
         Object cellValue = cellsColumn.getFormattedValue(0);
         OlapResMdxTidyUtils.assertEquals("cells value", expected, cellValue);
      }
      else
      {
         throw new RuntimeException("assertCellsFormattedValue: unexpected ordinal:" + ordinal);
      }
   }

   /**
    * The grid contract of assertCellsEquals(String[][]) applied to background colors.
    */
   public void assertCellsBackColorEquals(String[][] other)
   {
      OlapResMdxTidyUtils.assertTrue("row count", other.length > 0);
      OlapResMdxTidyUtils.assertEquals("row count", Integer.valueOf(other.length), Integer.valueOf(this.rowCount));
      List<OlapResMdxTidyMaterializedTableCellsColumn> cellsColumns = getCellsColumns();
      OlapResMdxTidyUtils.assertEquals("cells-column count", Integer.valueOf(other[0].length), Integer.valueOf(cellsColumns.size()));
      for (int cc = 0; cc < cellsColumns.size(); cc++)
      {
         OlapResMdxTidyMaterializedTableCellsColumn cellsColumn = cellsColumns.get(cc);
         cellsColumn.assertCellsBackColorEquals(other, cc);
      }
   }

   /**
    * Grid contract as above; page, name and caption are passed through to each cells column, which
    * checks column cc of the expected grid for that page.
    */
   public void assertCellsPageEquals(int page, String name, String caption, Object[][] other)
   {
      OlapResMdxTidyUtils.assertTrue("row count", other.length > 0);
      OlapResMdxTidyUtils.assertEquals("row count", Integer.valueOf(other.length), Integer.valueOf(this.rowCount));
      List<OlapResMdxTidyMaterializedTableCellsColumn> cellsColumns = getCellsColumns();
      OlapResMdxTidyUtils.assertEquals("cells-column count", Integer.valueOf(other[0].length), Integer.valueOf(cellsColumns.size()));
      for (int cc = 0; cc < cellsColumns.size(); cc++)
      {
         OlapResMdxTidyMaterializedTableCellsColumn cellsColumn = cellsColumns.get(cc);
         cellsColumn.assertCellsPageEquals(page, name, caption, other, cc);
      }
   }
}
