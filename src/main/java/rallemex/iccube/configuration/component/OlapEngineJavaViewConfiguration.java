/*
 * Carries the active flag of a javaViewConfiguration element; the component configuration treats
 * an absent section as not activated.
 */
package rallemex.iccube.configuration.component;

import rallemex.iccube.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "javaViewConfiguration")
public class OlapEngineJavaViewConfiguration {

  @XmlAttribute(name = "active", required = true)
  private boolean active;

  public OlapEngineJavaViewConfiguration() {
  }

  public void validate() throws OlapConfigurationException {
  }

  public boolean isActive() {
    return active;
  }
}
