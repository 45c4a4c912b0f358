/*
 * Carries one argument of the dimension-properties post-processor: the property identifier, an
 * optional axis, a position and, after resolution, the hierarchy that owns the property. The
 * three-argument constructor leaves the hierarchy null.
 */
package rallemex.iccube.olap.eval.select.tidypostprocessor;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;

import org.jetbrains.annotations.Nullable;

public class OlapDimensionPropertiesTidyPostProcessorArg {

  public final OlapEntityIdentifier id;
  @Nullable public final OlapHierarchy hierarchy;
  @Nullable public final Integer axis;
  /**
   * Holds the given position or, by default, -(argument index + 1), for example -1 for the first
   * argument.
   */
  public final int pos;

  public OlapDimensionPropertiesTidyPostProcessorArg(
      OlapEntityIdentifier id, @Nullable Integer axis, int pos
  ) {
    this.id = id;
    this.hierarchy = null;
    this.axis = axis;
    this.pos = pos;
  }

  public OlapDimensionPropertiesTidyPostProcessorArg(
      OlapEntityIdentifier id, @Nullable OlapHierarchy hierarchy, @Nullable Integer axis, int pos
  ) {
    this.id = id;
    this.hierarchy = hierarchy;
    this.axis = axis;
    this.pos = pos;
  }
}
