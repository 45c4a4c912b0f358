/*
 * Groups the engine's sub-configurations, read by JAXB, around one required OlapProperties
 * element. validate() checks the properties first, then fills each absent optional section with a
 * default, several derived from those properties, and validates it. The getters that throw for
 * missing sections therefore only return values after validate(). __copyForPropertiesOverride()
 * followed by _overrideProperties or _nullifyProperty lets a caller change properties on a copy
 * while the other sections stay shared by reference.
 */
package rallemex.iccube.configuration.component;

import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.configuration.component.properties.OlapPropertyDescription;
import rallemex.iccube.olap.entity.result.tidy.serialize.OlapSerializedTidyResourceCompression;
import rallemex.iccube.olap.entity.result.tidy.serialize.OlapSerializedTidyResourceMode;
import rallemex.iccube.olap.eval.cache.result.cache.OlapResultCacheBufferedPolicy;
import rallemex.iccube.olap.eval.cache.result.cache.OlapResultCacheImmediatePolicy;
import rallemex.iccube.olap.eval.cache.result.cache.OlapResultCacheMode;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "olapEngineComponentConfiguration")
public class OlapEngineComponentConfiguration {

  @XmlElement(name = "olapProperties", required = true)
  private OlapProperties properties;

  @XmlElement(name = "javaMdxConfiguration", required = false)
  private @Nullable OlapEngineJavaMdxConfiguration javaMdxConfiguration;

  @XmlElement(name = "javaMdxNativeConfiguration", required = false)
  private @Nullable OlapEngineJavaMdxNativeConfiguration javaMdxNativeConfiguration;

  @XmlElement(name = "javaViewConfiguration", required = false)
  private @Nullable OlapEngineJavaViewConfiguration javaViewConfiguration;

  @XmlElement(name = "mdxEvalConfiguration", required = false)
  private @Nullable OlapEngineMdxEvalConfiguration evalConfiguration;

  @XmlElement(name = "resultSerializationConfiguration", required = false)
  private @Nullable OlapEngineResultSerializationConfiguration resultSerializationConfiguration;

  @XmlElement(name = "resultCacheConfiguration", required = false)
  private @Nullable OlapEngineResultCacheConfiguration resultCacheConfiguration;

  @XmlElement(name = "backupConfiguration", required = false)
  private @Nullable OlapEngineBackupConfiguration backupConfiguration;

  public OlapEngineComponentConfiguration() {
  }

  /**
   * Used only by the copy method; the no-argument constructor serves JAXB.
   */
  private OlapEngineComponentConfiguration(
          OlapProperties properties,
          @Nullable OlapEngineJavaMdxConfiguration javaMdxConfiguration,
          @Nullable OlapEngineJavaMdxNativeConfiguration javaMdxNativeConfiguration,
          @Nullable OlapEngineJavaViewConfiguration javaViewConfiguration,
          @Nullable OlapEngineMdxEvalConfiguration evalConfiguration,
          @Nullable OlapEngineResultSerializationConfiguration resultSerializationConfiguration,
          @Nullable OlapEngineResultCacheConfiguration resultCacheConfiguration,
          @Nullable OlapEngineBackupConfiguration backupConfiguration
  ) {
    this.properties = properties;
    this.javaMdxConfiguration = javaMdxConfiguration;
    this.javaMdxNativeConfiguration = javaMdxNativeConfiguration;
    this.javaViewConfiguration = javaViewConfiguration;
    this.evalConfiguration = evalConfiguration;
    this.resultSerializationConfiguration = resultSerializationConfiguration;
    this.resultCacheConfiguration = resultCacheConfiguration;
    this.backupConfiguration = backupConfiguration;
  }

  /**
   * Only the properties go through __copy(). Every other section is the same object as in this
   * instance, so changes made to those objects show in both.
   */
  public OlapEngineComponentConfiguration __copyForPropertiesOverride() {
    return new OlapEngineComponentConfiguration(
            this.properties.__copy(),
            this.javaMdxConfiguration,
            this.javaMdxNativeConfiguration,
            this.javaViewConfiguration,
            this.evalConfiguration,
            this.resultSerializationConfiguration,
            this.resultCacheConfiguration,
            this.backupConfiguration
    );
  }

  /**
   * Reassigns the field to the object returned by override. Sections already filled by an earlier
   * validate() are not rebuilt from the new properties.
   */
  public void _overrideProperties(List<OlapProperty> properties) {
    this.properties = this.properties.override(properties);
  }

  public void _nullifyProperty(final OlapPropertyDescription<?> propertyDescription) throws OlapConfigurationException {
    this.properties = this.properties._nullify(propertyDescription);
  }

  /**
   * Properties are validated before any default is derived from them. Each default is built only
   * while its section is still null, so a repeated validate() keeps earlier choices.
   * userDefinedProperties may be null and is read only for the buffered cache policy.
   */
  public void validate(@Nullable OlapUserDefinedProperties userDefinedProperties) throws OlapConfigurationException {
    if (this.properties == null) {
      throw new OlapConfigurationException( OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "MDX/Properties");
    }
    this.properties.validate();

    if (this.javaMdxConfiguration != null) {
      this.javaMdxConfiguration.validate();
    }

    if (this.javaMdxNativeConfiguration != null) {
      this.javaMdxNativeConfiguration.validate();
    }

    if (this.javaViewConfiguration != null) {
      this.javaViewConfiguration.validate();
    }

    // A missing serialization section defaults to FILE mode with LZ4 compression.
    if (this.resultSerializationConfiguration == null) {
      this.resultSerializationConfiguration = new OlapEngineResultSerializationConfiguration(
              OlapSerializedTidyResourceMode.FILE,
              OlapSerializedTidyResourceCompression.LZ4);
    }
    this.resultSerializationConfiguration.validate();

    // With no explicit cache section, one is migrated from the properties: mode OFF gives a
    // mode-only configuration. Otherwise the policy class name chooses immediate or buffered, and
    // any other name stops validation with an error.
    if (this.resultCacheConfiguration == null) {
      OlapResultCacheMode resultCacheMode = this.properties.getResultCacheMode();
      if (resultCacheMode == OlapResultCacheMode.OFF) {
        this.resultCacheConfiguration = new OlapEngineResultCacheConfiguration(resultCacheMode);
      } else {
        int size = this.properties.getResultCacheSize();
        String resultCachePolicy = this.properties.getResultCachePolicy();
        OlapEngineResultCachePolicyConfiguration resultCachePolicyConfiguration;
        // The policy is compared by fully qualified class name, so the property must hold exactly
        // that name.
        if (OlapResultCacheImmediatePolicy.class.getName().equals(resultCachePolicy)) {
          resultCachePolicyConfiguration =
                  new OlapEngineResultCachePolicyConfiguration(OlapResultCacheImmediatePolicy.class.getName(), null);
        } else if (OlapResultCacheBufferedPolicy.class.getName().equals(resultCachePolicy)) {
          final List<OlapEngineResultCachePolicyConfiguration.Param> params = new ArrayList<>();
          {
            int bufferedRequestCount;
            // -1 marks an absent value, and an explicit -1 is treated the same. With
            // rcp.bufferedRequestCount set to 50, the policy gets the parameter
            // bufferedRequestCount=50; with no user properties or no entry, the list stays empty.
            if (userDefinedProperties != null) {
              bufferedRequestCount = userDefinedProperties.getIntProperty("rcp.bufferedRequestCount", -1);
            } else {
              bufferedRequestCount = -1;
            }
            if (bufferedRequestCount != -1) {
              params.add(
                      new OlapEngineResultCachePolicyConfiguration.Param(
                              "bufferedRequestCount",
                              String.valueOf(bufferedRequestCount)
                      )
              );
            }
          }
          resultCachePolicyConfiguration =
                  new OlapEngineResultCachePolicyConfiguration(OlapResultCacheBufferedPolicy.class.getName(), params);
        } else {
          throw new OlapConfigurationException(OlapConfigurationErrorCode.GENERAL_ERROR,
                  "The icCube.resultCachePolicy cannot be migrated automatically; please upgrade your icCube.xml content."
          );
        }
        // The size comes from the properties; the three true flags are fixed for migrated
        // configurations.
        this.resultCacheConfiguration = new OlapEngineResultCacheConfiguration(
                resultCacheMode,
                size,
                true,
                true,
                true,
                resultCachePolicyConfiguration);
      }
    }
    this.resultCacheConfiguration.validate();

    // An absent evaluation section is built from the already validated properties.
    if (this.evalConfiguration == null) {
      this.evalConfiguration = OlapEngineMdxEvalConfiguration.setupFromProperties(this.properties);
    }
    this.evalConfiguration.validate();

    // Same values as OlapEngineBackupConfiguration.none(): inactive, default sizes, no
    // compression.
    if (this.backupConfiguration == null) {
      this.backupConfiguration = new OlapEngineBackupConfiguration(false, "-1", "-1", "-1", "NONE", null, null);
    }
    this.backupConfiguration.validate();
  }

  public OlapProperties getProperties() {
    return properties;
  }

  /**
   * May be null even after validate(), which supplies no default for this section.
   */
  public @Nullable OlapEngineJavaMdxConfiguration getJavaMdxConfiguration() {
    return javaMdxConfiguration;
  }

  public @Nullable OlapEngineResultSerializationConfiguration getResultSerializationConfiguration() {
    return resultSerializationConfiguration;
  }

  public @Nullable OlapEngineResultCacheConfiguration getResultCacheConfiguration() {
    return resultCacheConfiguration;
  }

  /**
   * Setting null lets the next validate() migrate a cache section from the properties again.
   */
  public void setResultCacheConfiguration(@Nullable OlapEngineResultCacheConfiguration resultCacheConfiguration) {
    this.resultCacheConfiguration = resultCacheConfiguration;
  }

  /**
   * Non-null once validate() has run; throws before that when the element was absent.
   */
  public OlapEngineMdxEvalConfiguration getMdxEvalConfiguration() {
    if (this.evalConfiguration == null) {
      throw new RuntimeException("internal error: missing MDX evaluation configuration");
    }
    return this.evalConfiguration;
  }

  /**
   * Throws before validate() only when no backupConfiguration element was read.
   */
  public OlapEngineBackupConfiguration getBackupConfiguration() {
    if(this.backupConfiguration == null){
      throw new RuntimeException("internal error: missing backup configuration");
    }
    return this.backupConfiguration;
  }

  /**
   * An absent section counts as not activated.
   */
  public boolean isJavaViewsActivated() {
    return this.javaViewConfiguration != null && this.javaViewConfiguration.isActive();
  }

  public boolean isJavaMdxNativesActivated() {
    return this.javaMdxNativeConfiguration != null && this.javaMdxNativeConfiguration.isActive();
  }

}
