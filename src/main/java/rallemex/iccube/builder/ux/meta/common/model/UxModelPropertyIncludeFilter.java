/*
 * A property filter that accepts only the property names it was given; it is serialized with the
 * type tag "include".
 */
package rallemex.iccube.builder.ux.meta.common.model;

import rallemex.common.property.CdProperty;

import java.util.List;

public class UxModelPropertyIncludeFilter extends UxModelPropertyFilter {
  public static final String TYPE = "include";

  /**
   * Groups stay enabled here; use the boolean constructor to turn them off.
   */
  public UxModelPropertyIncludeFilter(CdProperty... props) {
    super(TYPE, props);
  }

  public UxModelPropertyIncludeFilter(boolean useGroups, CdProperty... props) {
    super(useGroups, TYPE, props);
  }

  UxModelPropertyIncludeFilter(boolean useGroups, List<String> props) {
    super(TYPE, useGroups, props);
  }

  @Override
  public boolean isAcceptingProperty(String name) {
    // With an empty name set, no property is accepted.
    return names.contains(name);
  }
}
