/*
 * Column for member names of an MDX result, always typed CHARACTER, with a row count fixed when
 * built.
 */
package rallemex.iccube.olap.entity.result.tidy;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;

public class OlapResMdxTidyTableMembersColumn<T> extends OlapResMdxTidyTableColumn<T> {

   public OlapResMdxTidyTableMembersColumn(String name, String caption, int rowCount) {
      super(OlapScalarEntityTidyType.CHARACTER, name, caption, rowCount);
   }
}
