/*
 * Holds where a dimension property column sits: an optional axis and a position.
 */
package rallemex.iccube.olap.entity.result.tidy;

import org.jetbrains.annotations.Nullable;

public class TidyTableDimensionPropertyColumnMeta {
  @Nullable
  public final Integer axis;
  public final int pos;

  public TidyTableDimensionPropertyColumnMeta(@Nullable Integer axis, int pos) {
    this.axis = axis;
    this.pos = pos;
  }
}
