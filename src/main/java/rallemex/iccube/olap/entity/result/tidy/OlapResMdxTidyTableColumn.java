/*
 * Base for MDX-result columns whose row count is fixed when built, not taken from stored values;
 * numeric access keeps the throwing defaults unless a subclass overrides it.
 */
package rallemex.iccube.olap.entity.result.tidy;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;

public abstract class OlapResMdxTidyTableColumn<T> extends IOlapResTidyTableColumn<T> {
   private final int rowCount;

   public OlapResMdxTidyTableColumn(OlapScalarEntityTidyType type, String name, String caption, int rowCount) {
      super(type, name, caption);
      this.rowCount = rowCount;
   }

   @Override
   public int getRowCount() {
      return rowCount;
   }

}
