/*
 * Sorts rows breadth-first as a tree. Roots are rows whose parent id is null, equals their own id,
 * or is accepted by a caller predicate; each later pass takes the rows whose parent id matches an
 * id in the previous level. Each level is sorted by the id column alone and appended to the
 * output. Columns and options come from doSetupSelectedColumns when the logic is bound to a view,
 * or from the standalone constructor. Sorting consumes the input list. Leftover rows are moved
 * under the configured missing-parent id and the sort is retried once; without that id, an error
 * lists their parent ids.
 */
package rallemex.iccube.builder.model.impl.view.parentchildsort.sort;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.datasource.buffer.OlapBuilderBufferDataTableRow;
import rallemex.iccube.builder.errors.OlapBuilderError;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.impl.view.sort.OlapBuilderBaseSortDataViewLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderParentChildSortDataViewLogic
    extends OlapBuilderBaseSortDataViewLogic<OlapBuilderParentChildSortDataView> {

  /**
   * sortAsParenChild reads these fields, so a view-bound instance needs doSetupSelectedColumns to
   * run first.
   */
  private IOlapBuilderDataColumnDef childColDef;
  private IOlapBuilderDataColumnDef parentColDef;
  private String viewMissingParentId;
  private boolean desOrder;
  private String viewName;

  OlapBuilderParentChildSortDataViewLogic(OlapBuilderParentChildSortDataView view) {
    super(view);
  }

  // standalone sorter, not bound to a view
  public OlapBuilderParentChildSortDataViewLogic(String viewName, IOlapBuilderDataColumnDef childColDef,
      IOlapBuilderDataColumnDef parentColDef, String viewMissingParentId, boolean desOrder) {
    // With no view, the arguments given here are the only source of columns and options.
    super(null);
    this.viewName = viewName;
    this.childColDef = childColDef;
    this.parentColDef = parentColDef;
    this.viewMissingParentId = viewMissingParentId;
    this.desOrder = desOrder;
  }

  @Override
  public List<IOlapBuilderDataColumnDef> doSetupSelectedColumns(OlapBuilderErrorManager errorManager,
      OlapBuilderReferenceSolver referenceSolver) {
    // The child and parent columns are looked up by name among the columns selected from the
    // underlying table.
    List<IOlapBuilderDataColumnDef> selected = getSelectedColumnsFromUnderlying();

    OlapBuilderDataColumnRef childColRef = view.getChildColRef();
    OlapBuilderDataColumnRef parentColRef = view.getParentColRef();

    if (childColRef == null) {
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.UNEXPECTED_ERROR,
          "Parent/Child View, child column is empty ");
    }

    if (parentColRef == null) {
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.UNEXPECTED_ERROR,
          "Parent/Child View, parent column is empty");
    }

    this.childColDef = OlapBuilderDataColumn.lookupColumn(selected, childColRef.getName());
    this.parentColDef = OlapBuilderDataColumn.lookupColumn(selected, parentColRef.getName());
    this.viewMissingParentId = view.getMissingParentId();
    this.desOrder = view.getDesOrder();
    this.viewName = view.getName();

    return selected;
  }

  @Override
  protected List<OlapBuilderBufferDataTableRow> sort(List<OlapBuilderBufferDataTableRow> bufferTableRows) {
    // Because this predicate rejects every id, only null or self-referencing parent ids make a row
    // a root.
    return sortAsParenChild(bufferTableRows, key -> false);
  }

  /**
   * existing lets a caller name parent ids that are known outside these rows, so rows pointing at
   * them become roots.
   */
  public List<OlapBuilderBufferDataTableRow> sortAsParenChild(List<OlapBuilderBufferDataTableRow> bufferTableRows,
      Predicate<Comparable> existing) {
    return sortAsParenChild(bufferTableRows, existing, false);
  }

  /**
   * changedMissing is true on the retry, so leftover rows are reassigned at most once and the
   * recursion goes one level deep.
   */
  private List<OlapBuilderBufferDataTableRow> sortAsParenChild(List<OlapBuilderBufferDataTableRow> bufferTableRows,
      Predicate<Comparable> existing, boolean changedMissing) {

    final IOlapBuilderDataColumnDef idCol = childColDef;
    final IOlapBuilderDataColumnDef parentIdCol = parentColDef;
    Comparable missingParentId = null;

    if (!CdStringUtils.isNullOrBlank(viewMissingParentId)) {
      // The text value is converted to the id column's native type so that it compares equal to id
      // values.
      missingParentId = idCol.getType().toJavaNativeValue("n/a", viewMissingParentId);
    }

    List<OlapBuilderBufferDataTableRow> allRows = new ArrayList<>();
    List<OlapBuilderBufferDataTableRow> root = new ArrayList<>();
    // find root
    Iterator<OlapBuilderBufferDataTableRow> iter = bufferTableRows.iterator();
    while (iter.hasNext()) {
      OlapBuilderBufferDataTableRow row = iter.next();
      Comparable parentId = row.getJavaNativeDataValue(parentIdCol);
      // For example, a row with id 5 and parent 5 is a root, and so is a row with id 3 and a null
      // parent.
      if (parentId == null || existing.test(parentId) || parentId.equals(row.getJavaNativeDataValue(idCol))) {
        root.add(row);
        iter.remove();
      }
    }

    // Having no root means every row points at another parent, whether missing or part of a cycle;
    // the list of ids is cut to 99 characters plus "...".
    if (root.isEmpty()) {
      String missingIds = logMissingParentId(bufferTableRows, idCol, parentIdCol);
      missingIds = (missingIds.length() < 100 ? missingIds : missingIds.substring(0, 99) + "...");
      throw new OlapBuilderErrorException(
          new OlapBuilderError(OlapBuilderErrorCode.UNEXPECTED_ERROR, "Parent/Child '" + viewName
              + "' : Could not solve the following parentIds : " + missingIds));
    }

    List<IOlapBuilderDataColumnDef> sortingCols = Collections.singletonList(idCol);
    // Siblings are ordered only by id, and desOrder sets the direction.
    sortColumns(root, sortingCols, desOrder);
    allRows.addAll(root);
    List<OlapBuilderBufferDataTableRow> currentParents = root;

    while (true) {
      List<OlapBuilderBufferDataTableRow> currentLevel = new ArrayList<>();
      iter = bufferTableRows.iterator();
      while (iter.hasNext()) {
        OlapBuilderBufferDataTableRow row = iter.next();
        Comparable lookupParentId = row.getJavaNativeDataValue(parentIdCol);
        // isIn scans the whole previous level for each row, so each pass costs the remaining rows
        // times the size of that level.
        if (isIn(currentParents, idCol, lookupParentId)) {
          currentLevel.add(row);
          iter.remove();
        }
      }
      sortColumns(currentLevel, sortingCols, desOrder);
      allRows.addAll(currentLevel);
      // The level is appended before this check, so the last level is never lost.
      if (bufferTableRows.isEmpty()) {
        return allRows;
      }

      // An empty level while rows remain means their parents are not among the placed rows. For
      // example, with A as root, B under A, C under X, and missing id A: A and B are placed, C is
      // left, its parent becomes A, and the retry gives A, then B and C.
      if (currentLevel.isEmpty()) {
        // prepare to retry with missing parent
        if (missingParentId != null && !changedMissing) {
          return handleMissing(parentIdCol, missingParentId, bufferTableRows, allRows, existing);
        }
        // nothing left to do, parentId cannot be resolved
        OlapBuilderError error = new OlapBuilderError(OlapBuilderErrorCode.UNEXPECTED_ERROR,
            "Parent/Child '" + viewName + "' with a list of unsolved parentId's ["
                + forError(bufferTableRows, parentIdCol) + "].");
        throw new OlapBuilderErrorException(error);
      }

      // Only the previous level has to be searched, because children of earlier levels were
      // already taken out in earlier passes.
      currentParents = currentLevel;
    }
  }

  /**
   * @return the parent ids (at most 50) that match no id of the given rows
   */
  private String logMissingParentId(List<OlapBuilderBufferDataTableRow> bufferTableRows, IOlapBuilderDataColumnDef idCol,
      IOlapBuilderDataColumnDef parentIdCol) {

    Set<Comparable> idS = new HashSet<>();
    Set<Comparable> parentS = new HashSet<>();
    Iterator<OlapBuilderBufferDataTableRow> iter = bufferTableRows.iterator();
    while (iter.hasNext()) {
      OlapBuilderBufferDataTableRow row = iter.next();
      idS.add(row.getJavaNativeDataValue(idCol));
      parentS.add(row.getJavaNativeDataValue(parentIdCol));
    }

    // For example, ids {1, 2} and parent ids {2, 7} give "7"; the sorted order keeps the message
    // stable.
    parentS.removeAll(idS);
    return parentS.stream().sorted().limit(50).map(Object::toString).collect(Collectors.joining(", "));
  }

  private List<OlapBuilderBufferDataTableRow> handleMissing(IOlapBuilderDataColumnDef parentIdCol,
      Comparable missingParentId, List<OlapBuilderBufferDataTableRow> bufferTableRows,
      List<OlapBuilderBufferDataTableRow> allRows, Predicate<Comparable> existing) {

    // The rows are changed in place, so the new parent id stays in the data that is returned.
    for (int i = 0; i < bufferTableRows.size(); i++) {
      OlapBuilderBufferDataTableRow row = bufferTableRows.get(i);
      row.put(parentIdCol, missingParentId);
    }

    // Rows placed earlier are put back so the whole tree is rebuilt from its roots, and the
    // reassigned rows land at their right level.
    bufferTableRows.addAll(allRows);

    // On the retry, the caller's predicate is kept, so the same rows count as roots.
    return sortAsParenChild(bufferTableRows, existing, true);
  }

  private String forError(List<OlapBuilderBufferDataTableRow> bufferTableRows, IOlapBuilderDataColumnDef parentIdCol) {

    boolean overflow = false;
    // TreeSet removes duplicates and sorts the values. Collecting stops at 10 distinct values, and
    // the list is then marked with ", ...".
    Set<Comparable> values = new TreeSet<>();
    for (int i = 0; i < bufferTableRows.size(); i++) {
      values.add(bufferTableRows.get(i).getJavaNativeDataValue(parentIdCol));
      if (values.size() == 10) {
        overflow = true;
        break;
      }
    }

    int count = 0;
    StringBuilder builder = new StringBuilder();
    for (Comparable value : values) {
      if (count++ != 0) {
        builder.append(", ");
      }

      builder.append(value);
    }

    if (overflow) {
      builder.append(", ...");
    }

    return builder.toString();
  }

  private boolean isIn(List<OlapBuilderBufferDataTableRow> parentRows, IOlapBuilderDataColumnDef idCols,
      @Nullable Comparable lookupParentId) {
    // A null parent id never matches a row, since such rows were already taken as roots.
    if (lookupParentId != null) {
      for (int i = 0; i < parentRows.size(); i++) {
        OlapBuilderBufferDataTableRow parentRow = parentRows.get(i);
        if (lookupParentId.equals(parentRow.getJavaNativeDataValue(idCols))) {
          return true;
        }
      }
    }
    return false;
  }
}
