/*
 * Pairs one property description with its typed value and an overridden flag. `OlapProperties`
 * uses this flag to tell values applied by `override` from configured or default ones.
 */
package rallemex.iccube.configuration.component.properties;

public class OlapProperty<T> {
  private final OlapPropertyDescription<T> description;
  private final T value;
  /**
   * Set only through the constructor. `asOverridden` returns a new instance, so a property shared
   * between several `OlapProperties` objects never changes its flag.
   */
  private boolean isOverridden;

  public OlapProperty(OlapPropertyDescription<T> description, T value) {
    this(description, value, false);
  }

  private OlapProperty(OlapPropertyDescription<T> description, T value, boolean isOverridden) {
    this.description = description;
    this.value = value;
    this.isOverridden = isOverridden;
  }

  public OlapProperty asOverridden() {
    return new OlapProperty(description, value, true);
  }

  public String getName() {
    return description.getName();
  }

  public String getNameAsMdHref() {
    // Lowercases the name, turns spaces into hyphens and removes dots: "icCube.Foo Bar" becomes
    // "iccubefoo-bar".
    return description.getName().toLowerCase().replace(" ", "-").replace(".", "");
  }

  public OlapPropertyDescription<T> getDescription() {
    return description;
  }

  public boolean isReadOnly() {
    return description.getAccessType() == OlapPropertyAccessType.READ;
  }

  public T getValue() {
    return value;
  }

  public boolean isOverridden() {
    return isOverridden;
  }

  public String getXmlaValueAsString() {
    return description.toXmlaValueAsString(value);
  }

  @Override
  public String toString() {
    // For a property whose XML value failed to parse, the description is null, so this would fail.
    return description.getName() + "(" + value + ")";
  }
}
