/*
 * Joins the names of builder definitions into a single comma-separated string.
 */
package rallemex.iccube.olap.util;

import rallemex.iccube.builder.model.def.IOlapBuilderNamedDef;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapNameUtils {

  /**
   * A null or empty list gives "". The names are joined with a comma and no space, so entities
   * named a and b give "a,b".
   */
  public static String availables(@Nullable List<? extends IOlapBuilderNamedDef> entities) {
    StringBuilder available = new StringBuilder();
    boolean needComma = false;
    if (entities != null) {
      for (IOlapBuilderNamedDef entity : entities) {
        if (needComma) {
          available.append(",");
        }
        available.append(entity.getName());
        needComma = true;
      }
    }
    return available.toString();
  }

}
