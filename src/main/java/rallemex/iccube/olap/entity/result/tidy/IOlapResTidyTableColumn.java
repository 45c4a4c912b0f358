/*
 * Base type for one tidy-table column, holding its tidy type, name and caption and leaving the row
 * count to subclasses. The numeric accessors throw unless a subclass overrides them, and header
 * MDX info is null by default.
 */
package rallemex.iccube.olap.entity.result.tidy;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;

import org.jetbrains.annotations.Nullable;

public abstract class IOlapResTidyTableColumn<T> {
   private final OlapScalarEntityTidyType type;
   private final String name;
   private final String caption;

   public IOlapResTidyTableColumn(OlapScalarEntityTidyType type, String name, String caption) {
      this.type = type;
      this.name = name;
      this.caption = caption;
   }

   public OlapScalarEntityTidyType getType() {
      return type;
   }

   public String getName() {
      return name;
   }

   public String getCaption() {
      return caption;
   }

   public @Nullable OlapResTidyTableMdxInfo getHeaderMdxInfo() {
      return null;
   }


   public abstract int getRowCount();

   /**
    * Reaching this base version means a caller asked for doubles from a column whose type or
    * subclass does not support it; the message names the column and its type so the mismatch can
    * be traced.
    */
   public double getDoubleValue(int index, double nullValue) {
      throw new RuntimeException("internal error : inconsistent getDoubleValue() usage for column [name:" + getName() + "] [type:" + getType() + "]");
   }

   public double[] toDoubleArray(double nullValue) {
      throw new RuntimeException("internal error : inconsistent toDoubleArray() usage for column [name:" + getName() + "] [type:" + getType() + "]");
   }

   @Override
   public String toString() {
      return getName();
   }
}
