/*
 * Holds grant strings read from repeated grant elements of a permissions element; validate()
 * accepts any list.
 */
package rallemex.iccube.configuration.component;

import rallemex.iccube.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "permissions")
public class OlapEngineJavaPermissionsConfiguration {

  @XmlElement(name = "grant", required = false)
  private List<String> grants;

  public OlapEngineJavaPermissionsConfiguration() {
  }

  public OlapEngineJavaPermissionsConfiguration(List<String> grants) {
    this.grants = grants;
  }

  public void validate() throws OlapConfigurationException {
  }

  /**
   * When no list is stored, a fresh empty ArrayList is returned on each call, so adding to it
   * changes nothing here.
   */
  public List<String> getGrants() {
    return grants != null ? grants : new ArrayList<>();
  }
}
