/*
 * Base class for the metadata of one typed property: its full name, Java type, access type,
 * optional default value and how values convert to and from strings. Subclasses supply the parsing
 * and XMLA formatting. `OlapProperties` uses the default value to decide whether a property is
 * required and to fill in values nobody set.
 */
package rallemex.iccube.configuration.component.properties;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.configuration.OlapConfigurationException;

import org.jetbrains.annotations.Nullable;

public abstract class OlapPropertyDescription<T> {
  private static final String PREFIX = "icCube.";

  private final String name;
  private final Class<T> type;
  private final OlapPropertyAccessType accessType;

  public OlapPropertyDescription(String name, Class<T> type) {
    this(name, type, OlapPropertyAccessType.READ_WRITE);
  }

  public OlapPropertyDescription(String name, Class<T> type, OlapPropertyAccessType accessType) {
    // The stored name always starts with "icCube.", so a description built with "x" reports the
    // name "icCube.x".
    this.name = PREFIX + name;
    this.type = type;
    this.accessType = accessType;
  }

  public String getName() {
    return name;
  }

  public abstract String getInfo();

  public Class<T> getType() {
    return type;
  }

  public OlapPropertyAccessType getAccessType() {
    return accessType;
  }

  /**
   * `OlapProperties.validate` does not consult this; it treats a property as required when its
   * default is null.
   */
  public boolean isRequired() {
    return false;
  }

  @SuppressWarnings("unused")
  public abstract CdXmlaSchemaType getXmlaType();

  public abstract String toXmlaValueAsString(T value);

  /**
   * Builds a property that is not marked as overridden.
   */
  public OlapProperty<T> asProperty(T value) {
    return new OlapProperty<>(this, value);
  }

  public abstract OlapProperty<T> asPropertyFromString(String location, String value) throws OlapConfigurationException;

  /**
   * Null unless a subclass overrides it. Null makes the property required during validation and
   * keeps it out of the defaults filled in by `OlapProperties`.
   */
  @Nullable
  public T getDefaultValue() {
    return null;
  }

  @Override
  public String toString() {
    return name;
  }
}
