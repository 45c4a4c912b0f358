/*
 * Contract for non-scalar entities: filtering and dynamic-category flags plus MDX rendering, which
 * may throw OlapTruncatedString; asString defaults to a quoted rendering with maxLength 256.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;

public interface OlapNonScalarEntity extends OlapEntity {

  boolean isFilteredOut();
  boolean isDynamicCategory();

  String toMdxString(OlapNameContext nameContext, boolean withQuotes, int maxLength) throws OlapTruncatedString;

  @Override
  default String asString() {
    return toMdxString(OlapNameContext.DEFAULT_VALUES, true, 256);
  }
}
