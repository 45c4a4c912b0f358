/*
 * Turns a raw cell, which subclasses read through getDataImpl, into a Comparable matching the
 * column's input type. Scalar columns go through asJavaValue, which maps null or blank strings to
 * the column's null object and converts the rest with the column type. Columns decorated as ARRAY
 * go through toArray. It accepts comparable lists, space-separated strings, Java arrays, Lists or
 * a single value, and converts each element the same way.
 */
package rallemex.iccube.builder.model.def;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.collection.CdIComparableList;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.type.OlapBuilderColumnDecorationType;
import rallemex.iccube.builder.type.OlapBuilderInputType;

import java.lang.reflect.Array;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings({
                      "AbstractClassExtendsConcreteClass",
                      "PublicInnerClass"
})
public abstract class OlapBuilderAbstractTableRow implements IOlapBuilderTableRow {
  @Override
  public final @Nullable Comparable getJavaNativeDataValue(final IOlapBuilderDataColumnDef columnDef) {
    final Object value = this.getDataImpl(columnDef);
    if (columnDef.getDecorationType() != OlapBuilderColumnDecorationType.ARRAY) {
      return asJavaValue(columnDef, value);
    }

    final CdComparableArray ret = toArray(columnDef, value);
    final Comparable        nullObject = columnDef.getNullObject();
    // An absent or empty array becomes a one-element array holding the column's null object when
    // one is defined. Otherwise null is returned.
    if (ret == null && nullObject != null) {
      return new CdComparableArray(new Comparable[] { nullObject });
    }
    return ret;
  }

  @SuppressWarnings("InstanceofChain")
  private @Nullable CdComparableArray toArray(final IOlapBuilderDataColumnDef columnDef, @Nullable Object value) {
    if (value == null) {
      return null;
    }
    // A comparable list is returned as its own comparable array, with no per-element conversion
    // and no null-object mapping.
    if (value instanceof CdIComparableList) {
      return ((CdIComparableList) value).toComparableArray();
    }
    if (value instanceof String) {
      // For example, "a b c" gives three elements. Two spaces in a row give an empty element,
      // which asJavaValue treats as blank and replaces with the null object.
      value = ((String) value).split(" ");
    }
    final OlapBuilderInputType columnType = columnDef.getType();
    final String               columnName = columnDef.getName();
    // Reflection lets primitive arrays such as int[] be handled as well as object arrays, because
    // Array.get boxes each element.
    if (value.getClass().isArray()) {
      final int length = Array.getLength(value);
      // A zero-length array or list returns null, so getJavaNativeDataValue can substitute the
      // null object.
      if (length == 0) {
        return null;
      }
      final Comparable[] converterValue = new Comparable[length];

      for (int i = 0; i < length; ++i) {
        final Object inputValue = Array.get(value, i);
        converterValue[i] = asJavaValue(columnDef, inputValue);
      }
      return new CdComparableArray(converterValue);
    }
    if (value instanceof List) {
      final var list = (List<?>) value;
      if (list.isEmpty()) {
        return null;
      }
      final Comparable[] converterValue = new Comparable[list.size()];

      for (int i = 0; i < list.size(); ++i) {
        final Object inputValue = list.get(i);
        converterValue[i] = asJavaValue(columnDef, inputValue);
      }
      return new CdComparableArray(converterValue);
    }
    // Any other single value is converted by the column type and wrapped as a one-element array.
    // It skips the null and blank check that array elements get.
    final Comparable converterValue = columnType.toJavaNativeValue(columnName, value);
    return new CdComparableArray(new Comparable[] { converterValue });
  }

  private @Nullable Comparable asJavaValue(final IOlapBuilderDataColumnDef columnDef, final @Nullable Object inputValue) {
    if (inputValue == null || (inputValue instanceof String && CdStringUtils.isNullOrBlank((String) inputValue))) {
      return columnDef.getNullObject();
    }
    return columnDef.getType().toJavaNativeValue(columnDef.getName(), inputValue);
  }

  protected abstract @Nullable Object getDataImpl(IOlapBuilderDataColumnDef columnDef);
}
