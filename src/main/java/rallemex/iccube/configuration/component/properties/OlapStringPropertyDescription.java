/*
 * Describes a property whose value is a plain string: the XMLA type is a wide string, and
 * conversion in either direction passes the text through unchanged. Parsing never fails and
 * ignores the location.
 */
package rallemex.iccube.configuration.component.properties;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.configuration.OlapConfigurationException;

public abstract class OlapStringPropertyDescription extends OlapPropertyDescription<String> {
  public OlapStringPropertyDescription(String name) {
    super(name, String.class);
  }

  @Override
  public CdXmlaSchemaType getXmlaType() {
    return CdXmlaSchemaType.DBTYPE_WSTR;
  }

  @Override
  public String toXmlaValueAsString(String value) {
    return value;
  }

  @Override
  public OlapProperty<String> asPropertyFromString(String location, String value) throws OlapConfigurationException {
    return new OlapProperty<>(this, value);
  }
}
