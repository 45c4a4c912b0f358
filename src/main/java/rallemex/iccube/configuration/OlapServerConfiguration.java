package rallemex.iccube.configuration;

import rallemex.common.xml.CdXmlUtils;
import rallemex.iccube.configuration.component.OlapEngineComponentConfiguration;
import rallemex.iccube.configuration.component.OlapUserDefinedProperties;
import rallemex.iccube.directories.OlapDirectoriesConfiguration;
import rallemex.iccube.runtime.OlapRuntime;

import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.io.IOException;

/**
 * <code>&lt;icCube&gt;</code> Configuration : the root of the server configuration file, holding
 * the <code>&lt;directories&gt;</code>, <code>&lt;olapEngineComponentConfiguration&gt;</code>,
 * <code>&lt;webApp&gt;</code> and <code>&lt;userDefinedProperties&gt;</code> sections. The last two
 * may be left out (no context parameter, no user defined property).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "icCube")
public class OlapServerConfiguration {

  /**
   * required only states the element is expected; an absent element leaves the field null, which
   * validate checks.
   */
  @XmlElement(name = "directories", required = true)
  private OlapDirectoriesConfiguration directories;

  @XmlElement(name = "olapEngineComponentConfiguration", required = true)
  private OlapEngineComponentConfiguration olapEngineComponentConfiguration;

  /**
   * Initialized so that validate and the getters need no null check when the element is left out.
   */
  @XmlElement(name = "webApp", required = false)
  private OlapWebAppConfiguration webApp = new OlapWebAppConfiguration();

  /**
   * Same as webApp: an absent element keeps this empty instance, so the engine component still
   * gets a non-null source of defaults.
   */
  @XmlElement(name = "userDefinedProperties", required = false)
  private OlapUserDefinedProperties userDefinedProperties = new OlapUserDefinedProperties();

  /**
   * Not part of the XML: the file read, set by read.
   */
  @XmlTransient
  private File file;

  /**
   * Reads the configuration file and validates it with the runtime.
   */
  public static OlapServerConfiguration read(OlapRuntime runtime, File file)
      throws IOException, JAXBException, OlapConfigurationException {
    // The file is read as UTF-8 whatever the platform default encoding is.
    OlapServerConfiguration configuration = CdXmlUtils.unmarshall("UTF-8", file, OlapServerConfiguration.class);
    // Not part of the XML, so set by hand once unmarshalled.
    configuration.file = file;
    configuration.validate(runtime);
    return configuration;
  }

  /**
   * The user defined properties are validated first as the engine component's defaults may be
   * read from them; the directories are then set up from the runtime installation when they have
   * just been created. The server runs without tenants: the tenants directories are left out.
   */
  public void validate(OlapRuntime runtime) throws OlapConfigurationException {
    // Only these two are checked: the other two sections always hold at least their default
    // instance.
    if (directories == null) {
      throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "directories");
    }
    if (olapEngineComponentConfiguration == null) {
      throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "olapEngineComponentConfiguration");
    }

    userDefinedProperties.validate(runtime);
    olapEngineComponentConfiguration.validate(userDefinedProperties);
    webApp.validate();

    // The directories are validated before the set-up calls below read them.
    directories.validate(runtime, false);
    runtime.setUpCubesDirectory(directories);
    runtime.setUpRolesDirectory(directories);
    runtime.setUpUsersDirectory(directories);
    // Unlike the calls above, only the web pub directory is passed, as a file.
    runtime.setUpWebPubDirectory(directories.getWebPubDirectory().asFile());
  }

  public File getFile() {
    return file;
  }

  public OlapDirectoriesConfiguration getDirectories() {
    return directories;
  }

  public OlapEngineComponentConfiguration getOlapEngineComponentConfiguration() {
    return olapEngineComponentConfiguration;
  }

  public OlapWebAppConfiguration getWebApp() {
    return webApp;
  }

  public OlapUserDefinedProperties getUserDefinedProperties() {
    return userDefinedProperties;
  }
}
