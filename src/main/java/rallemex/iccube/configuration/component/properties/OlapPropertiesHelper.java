/*
 * Converts one name/value pair from a configuration file into a typed property, looking up the
 * description registered under that name and letting it parse the string.
 */
package rallemex.iccube.configuration.component.properties;

import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;

public abstract class OlapPropertiesHelper {
  //
  // XML specific
  //

  @SuppressWarnings("unchecked")
  public static OlapProperty unmarshall(
    String filename, String name, String value) throws OlapConfigurationException {
    // description
    OlapPropertyDescription description = OlapPropertyDescriptions.getDescription(name);

    // process
    if (description == null) {
      // An unknown name throws, carrying the file name as the location.
      throw new OlapConfigurationException(filename, OlapConfigurationErrorCode.PROPERTY_IS_UNKNOWN, name);
    }
    // Parsing and its error reporting are left to the description subclass.
    OlapProperty property = description.asPropertyFromString(filename, value);

    // processed
    return property;
  }
}
