/*
 * Holds a set of property names plus a group flag, and lets subclasses decide whether a property
 * passes by checking its name against that set. Filters are built either from property objects,
 * whose names are taken, or from a name list read back from JSON. Only the include and exclude
 * subclasses are produced by fromJson.
 */
package rallemex.iccube.builder.ux.meta.common.model;

import rallemex.common.property.CdProperty;
import rallemex.common.utils.CdMaths;
import rallemex.iccube.ux.UxSerializable;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Decides if property should be included in form.
 */
public abstract class UxModelPropertyFilter implements UxSerializable {
  /**
   * Shared with the subclasses, whose isAcceptingProperty checks membership here; the getter
   * returns this live set, not a copy.
   */
  protected final Set<String> names = new HashSet<>();
  private final boolean useGroups;
  private final String type;

  /**
   * Shorthand that always sets useGroups to true.
   */
  protected UxModelPropertyFilter(String type, CdProperty... props) {
    this(true, type, props);
  }

  /**
   * Used when rebuilding from JSON; a null list leaves the set empty, and duplicate names collapse
   * into one entry.
   */
  protected UxModelPropertyFilter(String type, boolean useGroups, List<String> props) {
    this.useGroups = useGroups;
    this.type = type;
    if (props != null) {
      names.addAll(props);
    }
  }

  /**
   * Stores each property's name; a null array leaves the set empty, which makes an include filter
   * reject everything and an exclude filter accept everything.
   */
  public UxModelPropertyFilter(boolean useGroups, String type, CdProperty... props) {
    this.useGroups = useGroups;
    this.type = type;
    if (props != null) {
      for (CdProperty prop : props) {
        names.add(prop.getName());
      }
    }
  }

  public Set<String> getNames() {
    return names;
  }

  public boolean useGroups() {
    return useGroups;
  }

  /**
   * Compares by name only, so two properties sharing a name get the same answer.
   */
  public boolean isAcceptingProperty(CdProperty prop) {
    return isAcceptingProperty(prop.getName());
  }

  abstract boolean isAcceptingProperty(String name);

  @Nullable
  public static UxModelPropertyFilter fromJson(@Nullable Object json) {
    // Anything that is not a map, including null, yields no filter.
    if (!(json instanceof Map<?, ?>)) {
      return null;
    }
    Map<?, ?> jsonM = (Map<?, ?>) json;
    String type = (String) jsonM.get("type");
    // A missing useGroups entry is passed to CdMaths.toBoolean as null.
    boolean useGroups = CdMaths.toBoolean((Boolean) jsonM.get("useGroups"));
    List<String> jsonNames = (List<String>) jsonM.get("names");
    // The include tag is matched ignoring case, while the exclude tag below must match exactly, so
    // "Exclude" falls through to null.
    if (UxModelPropertyIncludeFilter.TYPE.equalsIgnoreCase(type)) {
      return new UxModelPropertyIncludeFilter(useGroups, jsonNames);
    }
    if (UxModelPropertyExcludeFilter.TYPE.equals(type)) {
      return new UxModelPropertyExcludeFilter(useGroups, jsonNames);
    }
    return null;
  }
}
