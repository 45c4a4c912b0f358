/*
 * Holds the JAXB-read active flag and the allowed package, class and method name lists for a Java
 * MDX section. Getters return an immutable empty list when an element never appeared, and
 * otherwise the stored list itself; validate() accepts any content.
 */
package rallemex.iccube.configuration.component;

import rallemex.iccube.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@XmlRootElement(name = "javaMdxConfiguration")
public class OlapEngineJavaMdxConfiguration {

  @XmlAttribute(name = "active", required = true)
  private boolean active;

  @XmlElement(name = "allowedPackage", required = false)
  private List<String> allowedPackages;

  @XmlElement(name = "allowedClass", required = false)
  private List<String> allowedClasses;

  @XmlElement(name = "allowedMethod", required = false)
  private List<String> allowedMethods;

  public OlapEngineJavaMdxConfiguration() {
  }

  public void validate() throws OlapConfigurationException {
  }

  public boolean isActive() {
    return active;
  }

  public List<String> getAllowedPackages() {
    return allowedPackages == null ? Collections.emptyList() : allowedPackages;
  }

  /**
   * Creates the class list on first use and appends the name, duplicates included. It returns the
   * live list, so changes the caller makes to it are stored.
   */
  public List<String> addAllowedClasses(final String name) {
    if (allowedClasses == null) {
      allowedClasses = new ArrayList<>();
    }
    allowedClasses.add(name);
    return allowedClasses;
  }

  public List<String> getAllowedClasses() {
    return allowedClasses == null ? Collections.emptyList() : allowedClasses;
  }

  public List<String> getAllowedMethods() {
    return allowedMethods == null ? Collections.emptyList() : allowedMethods;
  }

}
