/*
 * A property filter that accepts every property name not in its name set; it is serialized with
 * the type tag "exclude".
 */
package rallemex.iccube.builder.ux.meta.common.model;

import rallemex.common.property.CdProperty;

import java.util.List;

public class UxModelPropertyExcludeFilter extends UxModelPropertyFilter {
  public static final String TYPE = "exclude";

  public UxModelPropertyExcludeFilter(CdProperty... props) {
    super(TYPE, props);
  }

  UxModelPropertyExcludeFilter(boolean useGroups, List<String> props) {
    super(TYPE, useGroups, props);
  }

  @Override
  public boolean isAcceptingProperty(String name) {
    // An empty name set accepts every property.
    return !names.contains(name);
  }
}
