/*
 * Joins two underlying tables. Every right table row is read first and buffered in memory under
 * its join-column values; then each left row looks up its key, and the combined rows go to the
 * view with sequential row numbers. doSetupSelectedColumns builds the output columns and two maps
 * that let each emitted row resolve a column either to the left row or to a slot in a buffered
 * right value array. onProcessingInit resets keys, the row counter and the cache before a run, and
 * onNewRow routes rows and refuses right rows once left reading has begun. For right and full
 * joins, onTableProcessingCompleted then emits the buffered right groups that no left row matched.
 */
package rallemex.iccube.builder.model.impl.view.join;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.collection.CdSingleItemList;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderNamedDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderMultiTableDataViewLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderJoinDataViewLogic extends OlapBuilderMultiTableDataViewLogic<OlapBuilderJoinDataView> {
  /**
   * Maps each left output column (a duplicate) to the left source column its value is read from.
   */
  private final Map<IOlapBuilderDataColumnDef, IOlapBuilderDataColumnDef> leftMap;
  /**
   * Maps each right output column to its index in rightValuesRightColDef, which is also its slot
   * in every buffered right value array.
   */
  private final Map<IOlapBuilderDataColumnDef, Integer> rightMap;

  private List<IOlapBuilderDataColumnDef> leftKeys;
  private List<IOlapBuilderDataColumnDef> rightKeys;
  /**
   * Right source columns in buffer order; createValues reads them in this order, so position i
   * here matches index i stored in rightMap.
   */
  private List<IOlapBuilderDataColumnDef> rightValuesRightColDef;
  /**
   * Buffered right rows grouped by the list of right key values; List keys compare element by
   * element, so rows with equal key values share one group. It is set to null after the full-right
   * emission.
   */
  private HashMap<List<Comparable>, List<Comparable[]>> rightTableCache;
  /**
   * Left keys that found a right group; only right and full joins use it, to find the unmatched
   * groups at completion.
   */
  private Set<List<Comparable>> rightTableDone;
  private int rowNum;
  /**
   * Set by the first left row; any right row arriving after that is rejected.
   */
  private boolean leftTableRowReadStarted;

  public OlapBuilderJoinDataViewLogic(OlapBuilderJoinDataView view) {
    super(view);
    this.leftMap = new HashMap<>();
    this.rightMap = new HashMap<>();
    this.rightValuesRightColDef = new ArrayList<>();
  }

  /**
   * Left columns not ignored come first, then right columns that are not join columns and not
   * ignored and, when an include list is given, are in it; an empty include list keeps every right
   * column. A right name equal to a left output name gets "R-" prepended until it no longer
   * matches: with left names amount and R-amount, a right amount becomes R-R-amount.
   */
  @Override
  public List<IOlapBuilderDataColumnDef> doSetupSelectedColumns(OlapBuilderErrorManager errorManager, OlapBuilderReferenceSolver referenceSolver) {
    if (view.isEmpty()) {
      return Collections.emptyList();
    }

    // Clearing lets setup run again without keeping entries from an earlier call.
    this.leftMap.clear();
    this.rightMap.clear();
    this.rightValuesRightColDef.clear();

    IOlapBuilderTabularDataDef leftTable = view.getUnderlyingLeft();
    IOlapBuilderTabularDataDef rightTable = view.getUnderlyingRight();
    List<IOlapBuilderDataColumnDef> ignoreLeftCols = view.getIgnoreLeftColumnsDefs();
    List<IOlapBuilderDataColumnDef> ignoreRightCols = view.getIgnoreRightColumnsDefs();
    List<IOlapBuilderDataColumnDef> includedRightCols = view.getIncludedRightColumnsDefs();

    Set<String> newNames = new HashSet<>();
    List<IOlapBuilderDataColumnDef> cols = new ArrayList<>();

    for (int i = 0; i < leftTable.getSelectedColumns().size(); i++) {
      IOlapBuilderDataColumnDef columnDef = leftTable.getSelectedColumns().get(i);
      if (!ignoreLeftCols.contains(columnDef)) {
        IOlapBuilderDataColumnDef newCol = columnDef.duplicateForView(null);
        cols.add(newCol);
        newNames.add(newCol.getName());
        leftMap.put(newCol, columnDef);
      }
    }

    List<IOlapBuilderDataColumnDef> rightJoinCols = view.getRightJoinColumnsDefs();
    for (int i = 0; i < rightTable.getSelectedColumns().size(); i++) {
      IOlapBuilderDataColumnDef columnDef = rightTable.getSelectedColumns().get(i);
      if (!rightJoinCols.contains(columnDef) // never redefine join columns
              && !ignoreRightCols.contains(columnDef)
              && (includedRightCols.isEmpty() || includedRightCols.contains(columnDef))) {
        String newName = columnDef.getName();

        while (newNames.contains(newName)) {
          newName = "R-" + newName;
        }

        IOlapBuilderDataColumnDef newCol = columnDef.duplicateForView(newName);
        // In array mode each output row carries all matching right values in one cell, so right
        // columns are marked as arrays.
        if (view.isRightTableAsArray()) {
          newCol.setIsArray();
        }

        cols.add(newCol);

        rightValuesRightColDef.add(columnDef);
        // Stores the position just appended, so the output column and the buffer slot stay paired.
        rightMap.put(newCol, rightValuesRightColDef.size() - 1);
      }
    }

    return cols;
  }

  @Override
  protected void onProcessingInit(OlapBuilderContext context) {
    super.onProcessingInit(context);

    // Left and right key lists are paired by position, and the key lists built from them must line
    // up the same way.
    this.leftKeys = view.getLeftJoinColumnsDef();
    this.rightKeys = view.getRightJoinColumnsDefs();
    this.rowNum = 0;
    this.leftTableRowReadStarted = false;

    clearCache();
  }

  @Override
  protected void clearCache() {
    this.rightTableCache = new HashMap<>();
    this.rightTableDone = new HashSet<>();
  }

  @Override
  public boolean onNewRow(OlapBuilderContext context,
                          IOlapBuilderTabularDataDef originalTable,
                          IOlapBuilderTabularDataDef tabularData,
                          List<IOlapBuilderDataColumnDef> columns,
                          @Nullable IOlapBuilderTablePartitionKey partition,
                          int rowNb,
                          IOlapBuilderTableRow row) {
    // The left side looks up a complete cache, so all right rows must arrive before the first left
    // row.
    if (isRightTable(tabularData)) {
      if (leftTableRowReadStarted) {
        throw new CdShouldNotBeHereProgrammingException("Wrong Table order in view [" + view.getName() + "]");
      }

      return onRightTable(context, originalTable, tabularData, columns, partition, rowNb, row);
    } else {
      leftTableRowReadStarted = true;

      return onLeftTable(context, originalTable, tabularData, columns, partition, rowNb, row);
    }
  }

  private boolean onLeftTable(OlapBuilderContext context,
                              IOlapBuilderTabularDataDef originalTable,
                              IOlapBuilderTabularDataDef tabularData,
                              List<IOlapBuilderDataColumnDef> columns,
                              IOlapBuilderTablePartitionKey partition,
                              int rowNb,
                              IOlapBuilderTableRow row) {
    if (view.getUnderlyingLeft() != tabularData) {
      throw new CdShouldNotBeHereProgrammingException();
    }

    OlapBuilderJoinType joinType = view.getJoinType();

    // The key is the list of left values in join-column order, so a left key (7, EU) finds the
    // right group built from right key values (7, EU).
    List<Comparable> keyValues = leftKeys.stream()
            .map(row::getJavaNativeDataValue)
            .collect(Collectors.toList());
    List<Comparable[]> rightTableRows = rightTableCache.get(keyValues);

    // With no match, inner and right joins drop the left row, a lookup join fails, and left and
    // full joins fall through to a row padded with nulls.
    if (rightTableRows == null) {
      if (joinType.skipLeftOnMissingRight()) {
        return true;
      }

      if (joinType.errorOnMissingRight()) {
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.UNEXPECTED_ERROR, "In view [" + view.getName() + "]: missing right table row for key '" + keyValues.toString() + "'");
      }
    }

    // Marks this key as seen by a left row, so completion does not emit its right rows again.
    if (joinType.fullRightTable()) {
      rightTableDone.add(keyValues);
    }

    // Emits the left values with null for every right column.
    if (rightTableRows == null) {
      return view.fireTableNewRow(context, originalTable, null, rowNum++,
              new IOlapBuilderTableRow() {
                @Override
                @Nullable
                public Comparable getJavaNativeDataValue(IOlapBuilderDataColumnDef columnDef) {
                  IOlapBuilderDataColumnDef colLeft = leftMap.get(columnDef);
                  if (colLeft != null) {
                    return row.getJavaNativeDataValue(colLeft);
                  }
                  
                  return null;
                }
              });
    }

    // Matched rows are emitted here, and the left row is reported as handled.
    fireRows(context, originalTable, row, rightTableRows);

    return  true;
  }

  private void fireRows(OlapBuilderContext context,
                        IOlapBuilderTabularDataDef originalTable,
                        IOlapBuilderTableRow row,
                        List<Comparable[]> rightTableRows) {
    // Array mode emits one output row per left row, with each right column holding the values of
    // all matching right rows.
    if (view.isRightTableAsArray()) {
      view.fireTableNewRow(context, originalTable, null, rowNum++,
              new IOlapBuilderTableRow() {
                @Override
                @Nullable
                public Comparable getJavaNativeDataValue(IOlapBuilderDataColumnDef columnDef) {
                  IOlapBuilderDataColumnDef colLeft = leftMap.get(columnDef);
                  if (colLeft != null) {
                    return row.getJavaNativeDataValue(colLeft);
                  }
                  
                  Integer colRightIdx = rightMap.get(columnDef);
                  if (colRightIdx != null) {
                    return asValueArray(rightTableRows, colRightIdx);
                  }

                  // Reached only for a column that is in neither map, that is, not one of the
                  // columns built by doSetupSelectedColumns.
                  throw new CdShouldNotBeHereProgrammingException("missing " + columnDef.getName());
                }
              });
    } else {
      // Otherwise one output row is emitted per matching right row, so a left row with 3 matches
      // yields 3 rows.
      for (int i = 0; i < rightTableRows.size(); i++) {
        Comparable[] rightTableRow = rightTableRows.get(i);
        view.fireTableNewRow(context, originalTable, null, rowNum++,
                new IOlapBuilderTableRow() {
                  @Override
                  @Nullable
                  public Comparable getJavaNativeDataValue(IOlapBuilderDataColumnDef columnDef) {
                    IOlapBuilderDataColumnDef colLeft = leftMap.get(columnDef);
                    if (colLeft != null) {
                      return row.getJavaNativeDataValue(colLeft);
                    }

                    Integer colRightIdx = rightMap.get(columnDef);
                    if (colRightIdx != null) {
                      return rightTableRow[colRightIdx];
                    }

                    throw new CdShouldNotBeHereProgrammingException("missing " + columnDef.getName());
                  }
                });
      }
    }
  }

  private boolean onRightTable(OlapBuilderContext context,
                               IOlapBuilderTabularDataDef originalTable,
                               IOlapBuilderTabularDataDef tabularData,
                               List<IOlapBuilderDataColumnDef> columns,
                               IOlapBuilderTablePartitionKey partition,
                               int rowNb,
                               IOlapBuilderTableRow row) {

    if (!isRightTable(tabularData)) {
      throw new CdShouldNotBeHereProgrammingException();
    }

    // The key is built in right join-column order to match the left key lists.
    List<Comparable> keyValues = rightKeys.stream()
            .map(row::getJavaNativeDataValue)
            .collect(Collectors.toList());

    Comparable[] rightRowValues = createValues(row);
    // For a lookup join the first row of a key is stored as a single-item list; a later row with
    // the same key is accepted only if all its values are equal (Arrays.equals), otherwise the run
    // fails.
    if (view.getJoinType().singleKeyValueOnRight()) {
      List<Comparable[]> oldValue = rightTableCache.putIfAbsent(keyValues, new CdSingleItemList<>(rightRowValues));
      if (oldValue != null
              && !Arrays.equals(oldValue.get(0), rightRowValues)) {
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.UNEXPECTED_ERROR, "more than one right table row for key " + keyValues.toString());
      }
    } else {
      List<Comparable[]> values = rightTableCache.computeIfAbsent(keyValues, k -> new ArrayList<>());
      values.add(rightRowValues);
    }

    return true;
  }

  /**
   * The array length equals the number of kept right columns and may be zero; value i comes from
   * rightValuesRightColDef entry i.
   */
  private Comparable[] createValues(IOlapBuilderTableRow rightTableRow) {
    Comparable[] values = new Comparable[rightValuesRightColDef.size()];

    for (int i = 0; i < rightValuesRightColDef.size(); i++) {
      IOlapBuilderDataColumnDef columnDef = rightValuesRightColDef.get(i);
      values[i] = rightTableRow.getJavaNativeDataValue(columnDef);
    }

    return values;
  }

  @Override
  public void onTableProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
    // After the left table finishes, right and full joins emit every right group no left row
    // matched. An output column whose name equals a left join column's name takes the key value at
    // that position, and all other left columns are null.
    if (!isRightTable(tabularData) && view.getJoinType().fullRightTable()) {
      List<String> keyNames = leftKeys.stream()
              .map(IOlapBuilderNamedDef::getName)
              .collect(Collectors.toList());
      rightTableCache.forEach(
              (keyValues, rightTableRows) -> {
                if (!rightTableDone.contains(keyValues)) {
                  if (view.isRightTableAsArray()) {
                    view.fireTableNewRow(context, tabularData, null, rowNum++,
                            new IOlapBuilderTableRow() {
                              @Override
                              @Nullable
                              public Comparable getJavaNativeDataValue(IOlapBuilderDataColumnDef columnDef) {
                                Integer colRightIdx = rightMap.get(columnDef);
                                if (colRightIdx != null) {
                                  return asValueArray(rightTableRows, colRightIdx);
                                }

                                // With left keys [id, region], a column named region gets
                                // keyValues.get(1).
                                int idx = keyNames.indexOf(columnDef.getName());
                                if (idx >= 0) {
                                  return keyValues.get(idx);
                                }

                                // left table row no part of the join -> we fill with null
                                return null;
                              }
                            });
                  } else {
                    for (int i = 0; i < rightTableRows.size(); i++) {
                      Comparable[] rightTableRow = rightTableRows.get(i);
                      view.fireTableNewRow(context, tabularData, null, rowNum++, new IOlapBuilderTableRow() {
                        @Override
                        @Nullable
                        public Comparable getJavaNativeDataValue(IOlapBuilderDataColumnDef columnDef) {
                          Integer colRightIdx = rightMap.get(columnDef);
                          if (colRightIdx != null) {
                            return rightTableRow[colRightIdx];
                          }

                          int idx = keyNames.indexOf(columnDef.getName());
                          if (idx >= 0) {
                            return keyValues.get(idx);
                          }

                          // left table row no part of the join -> we fill with null
                          return null;
                        }
                      });
                    }
                  }
                }
              }
      );

      // Dropped once emitted, so the buffered right rows can be freed.
      rightTableCache = null;
    }

    super.onTableProcessingCompleted(context, tabularData);
  }

  /**
   * A single match returns the plain value rather than an array; several matches give a
   * CdComparableArray in buffer order, so values 5, 8 and 9 become [5, 8, 9].
   */
  private Comparable asValueArray(List<Comparable[]> rightTableRows, Integer colRight) {
    if (rightTableRows.size() == 1) {
      return rightTableRows.get(0)[colRight];
    }

    Comparable[] values = new Comparable[rightTableRows.size()];
    for (int i = 0; i < rightTableRows.size(); i++) {
      Comparable[] row = rightTableRows.get(i);
      values[i] = row[colRight];
    }

    return new CdComparableArray(values);
  }

  private boolean isRightTable(IOlapBuilderTabularDataDef tabularData) {
    // Tables are matched by identity, not by equals.
    return tabularData == view.getUnderlyingRight();
  }

  private boolean isLeftTable(IOlapBuilderTabularDataDef tabularData) {
    return tabularData == view.getUnderlyingLeft();
  }
}
