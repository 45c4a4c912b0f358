/*
 * A string-keyed map of wizard values, filled in code with addProperty or wrapped around an
 * existing map such as parsed JSON. Readers pull values out as strings or as UUID/name pairs. The
 * three constants are the key names used for data source, cube and dimension.
 */
package rallemex.iccube.builder.ux.meta.common.wizard;

import rallemex.iccube.ux.UxSerializable;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class UxBuilderWizardProps implements UxSerializable {
  public static final String DATA_SOURCE_NAME = "dataSourceName";
  public static final String CUBE_NAME = "cubeName";
  public static final String DIMENSION_NAME = "dimensionName";

  /**
   * The map passed to the constructor is kept by reference, so writes through addProperty reach
   * the caller's map.
   */
  private final Map<String, Object> props;

  public UxBuilderWizardProps() {
    this(new HashMap<>());
  }

  public UxBuilderWizardProps(Map<String, Object> props) {
    this.props = props;
  }

  public void addProperty(String name, Object value) {
    props.put(name, value);
  }

  @Nullable
  public String getStringProperty(String name) {
    // Any non-null value is turned into text with toString, so a number 5 comes back as "5".
    Object value = props.get(name);
    if (value == null) {
      return null;
    }
    return value.toString();
  }

  @Nullable
  public UxBuilderWizardUuidProp getUuidProperty(String name) {
    Object value = props.get(name);
    if (value == null) {
      return null;
    } else if (value instanceof UxBuilderWizardUuidProp) {
      return (UxBuilderWizardUuidProp) value;
    } else if (value instanceof Map<?, ?>) {
      String vUUID = (String) ((Map<?, ?>) value).get("uuid");
      String vNAME = (String) ((Map<?, ?>) value).get("name");
      return new UxBuilderWizardUuidProp(vUUID, vNAME);
    } else {
      // Values of any other type, such as a plain string, are rejected with an exception.
      throw new RuntimeException("internal error: unexpected UUID prop. type : " + value.getClass().getName());
    }
  }
}
