/*
 * A column stored as an ArrayList of values, so its row count is the list size and each add grows
 * it. Only NUMERIC columns convert to doubles, reading each value as a Number and replacing null
 * with the caller's nullValue; other types fall to the base class, which throws.
 */
package rallemex.iccube.olap.entity.result.tidy;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;

import java.util.ArrayList;

public class OlapResFlatTidyTableColumn<T> extends IOlapResTidyTableColumn<T> {
   private final ArrayList<T> values;

   public OlapResFlatTidyTableColumn(OlapScalarEntityTidyType type, String name, String caption) {
      this(type, name, caption, new ArrayList<>());
   }

   /**
    * The given list is kept as is, not copied, so later changes to it by the caller change this
    * column and its row count.
    */
   public OlapResFlatTidyTableColumn(OlapScalarEntityTidyType type, String name, String caption, ArrayList<T> values) {
      super(type, name, caption);
      this.values = values;
   }

   @Override
   public int getRowCount() {
      return values.size();
   }

   public ArrayList<T> getValues() {
      return values;
   }

   @Override
   public double getDoubleValue(int index, double nullValue) {
      if (getType() == OlapScalarEntityTidyType.NUMERIC) {
         final Object val = values.get(index);
         // A non-null value that is not a Number throws ClassCastException here.
         return val == null ? nullValue : ((Number) val).doubleValue();
      }
      return super.getDoubleValue(index, nullValue);
   }

   @Override
   public double[] toDoubleArray(double nullValue) {
      if (getType() == OlapScalarEntityTidyType.NUMERIC) {
         // For values [1, null, 2.5] and nullValue NaN the result is {1.0, NaN, 2.5}.
         return values.stream().mapToDouble(o -> o == null ? nullValue : ((Number) o).doubleValue()).toArray();
      }
      return super.toDoubleArray(nullValue);
   }

   public void add(T value) {
      values.add(value);
   }

   /**
    * Appends the same value count times; a count of zero or less adds nothing.
    */
   public void add(int count, T value) {
      for (int i = 0; i < count; i++) {
         values.add(value);
      }
   }
}
