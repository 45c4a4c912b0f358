package rallemex.iccube.builder.model.def;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.collection.CdIComparableList;
import rallemex.common.collection.CdMultiColumnValue;
import rallemex.iccube.olap.entity.OlapScalarEntityFactory;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * One source row; the single abstract method reads one column as a native Java value.
 */
@FunctionalInterface
public interface IOlapBuilderTableRow {

  default boolean isEmpty() {
    return false;
  }

  @Nullable Comparable getJavaNativeDataValue(IOlapBuilderDataColumnDef columnName);

  /**
   * Wraps the raw value, which may be null, as a scalar entity through the factory.
   */
  default OlapScalarEntity getJavaNativeDataValueAsScalarEntity(IOlapBuilderDataColumnDef columnName) {
    final Comparable value = getJavaNativeDataValue(columnName);
    return OlapScalarEntityFactory.create(value);
  }

  @Nullable
  default <T extends Comparable> T getJavaNativeDataValues(List<IOlapBuilderDataColumnDef> cols) {
    // A single column gives its raw value without wrapping; multi-column keys are wrapped.
    if (cols.size() == 1)
      return (T) getJavaNativeDataValue(cols.get(0));
    else {
      Comparable[] val = new Comparable[cols.size()];
      boolean allValuesNull = true;

      for (int i = 0; i < cols.size(); ++i) {
        Comparable rowValue = getJavaNativeDataValue(cols.get(i));

        // A list value in any column switches to row expansion; values already read are thrown
        // away.
        if (rowValue instanceof CdIComparableList) {
          return __internalValuesMulti(cols);
        }

        allValuesNull &= (rowValue == null);

        val[i] = rowValue;
      }

      // If every column is null the key is null; partly null keys are kept as multi-column values.
      return allValuesNull ? null : (T) new CdMultiColumnValue(val);
    }
  }

  /**
   * Default ignores the lookup index; implementations may use it when resolving members.
   */
  @Nullable
  default Comparable getJavaNativeDataValueForResolveMembers(int lookup, List<IOlapBuilderDataColumnDef> columnDef) {
    return getJavaNativeDataValues(columnDef);
  }

  /**
   * Expands list-valued columns into one multi-column value per position, aligned by index.
   */
  default <T extends Comparable> T __internalValuesMulti(List<IOlapBuilderDataColumnDef> cols) {
    CdIComparableList[] input = new CdIComparableList[cols.size()];
    int maxSize = 0;

    // Prepare a list for each column and get the biggest size
    for (int i = 0; i < cols.size(); ++i) {
      Comparable rowValue = getJavaNativeDataValue(cols.get(i));
      if (rowValue == null) {
        // A null in any column gives no key at all.
        return null;
      }

      if (rowValue instanceof CdIComparableList) {
        input[i] = (CdIComparableList) rowValue;
      } else {
        input[i] = new CdComparableArray(new Comparable[]{rowValue});
      }

      maxSize = Math.max(maxSize, input[i].size());
    }

    // An empty list in every column gives maxSize 0 and an empty result; an empty list next to a
    // longer one gives null in that column.
    Comparable[] out = new Comparable[maxSize];

    // Build one multi-column value per position
    for (int i = 0; i < maxSize; ++i) {

      // Collect the value of each column at this position
      Comparable[] val = new Comparable[cols.size()];
      for (int c = 0; c < cols.size(); ++c) {
        CdIComparableList list = input[c];
        // if the list is shorter, always take the latest value
        //noinspection unchecked
        val[c] = list.size() == 0 ? null : list.get(Math.min(i, list.size() - 1));
      }

      out[i] = new CdMultiColumnValue(val);
    }

    return (T) new CdComparableArray(out);
  }

  /**
   * By default every row defines a new member of the level.
   */
  default boolean definesNewMember(IOlapBuilderHierarchyLevelDef level) {
    return true;
  }
}
