/*
 * Declares the permissions that apply across a cube's dimensions: per-dimension authorization, the
 * nested dimension permission, member filters for restricted and invisible members, and the naming
 * context to use for a request.
 */
package rallemex.iccube.olap.entity.permissions;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.component.naming.OlapRequestNamesContext;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;

import org.jetbrains.annotations.Nullable;

public interface IOlapDimensionsPermission extends IOlapPermission {
  public boolean isDimensionAuthorized(OlapDimension dimension);

  public IOlapDimensionPermission getDimensionPermissions(OlapDimension dimension);

  public @Nullable OlapMemberFilter getMemberFilter();

  /**
   * Defaults to no tuple filter, so implementations without one need not override it.
   */
  public default @Nullable OlapTupleFilter getMemberTupleFilter(){
    return null;
  }

  public @Nullable OlapMemberFilter getInvisibleMemberFilter();

  public OlapNameContext getNamingContext(OlapRequestNamesContext requestNamesContext);
}
