/*
 * Holds the result-cache settings bound from XML through direct field access and, once validated,
 * the cache policy object they describe. validate checks the mode, then the size, then the policy
 * section. It then loads the class named in the nested OlapEngineResultCachePolicyConfiguration by
 * reflection, creates it with its no-argument constructor and configures it with that section's
 * parameters. getCachingPolicy therefore returns null until validate has succeeded with a mode
 * other than OFF.
 */
package rallemex.iccube.configuration.component;

import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.olap.eval.cache.result.cache.IOlapResultCachePolicy;
import rallemex.iccube.olap.eval.cache.result.cache.OlapResultCacheMode;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "resultCacheConfiguration")
public class OlapEngineResultCacheConfiguration {

    @XmlElement(name = "mode", required = true)
    private OlapResultCacheMode mode;

    @XmlElement(name = "size", required = true)
    private int size;

    @XmlElement(name = "gvi", required = true)
    private boolean gvi;

    @XmlElement(name = "xmla", required = true)
    private boolean xmla;

    /**
     * Left null when the element is absent; isRestApi reads null as true.
     */
    @XmlElement(name = "rest_api", required = false)
    private Boolean restApi;

    /**
     * Left null when absent; isAlerts reads null as false, the opposite default to restApi.
     */
    @XmlElement(name = "alerts", required = false)
    private @Nullable Boolean alerts;

    @XmlElement(name = "cachingPolicy", required = true)
    private OlapEngineResultCachePolicyConfiguration cachingPolicyConfiguration;

    /**
     * Not bound from XML and set only by validate, so it stays null in OFF mode or before
     * validation.
     */
    @XmlTransient
    private IOlapResultCachePolicy cachingPolicy;

    public OlapEngineResultCacheConfiguration() {
        // JAXB
    }

    /**
     * Leaves size at 0 and no policy section, so validate accepts an object built this way only
     * when mode is OFF.
     */
    public OlapEngineResultCacheConfiguration(OlapResultCacheMode mode) {
        this.mode = mode;
    }

    public OlapEngineResultCacheConfiguration(OlapResultCacheMode mode, int size, boolean gvi, boolean xmla,
                                              boolean alerts, OlapEngineResultCachePolicyConfiguration configuration) {
        this.mode = mode;
        this.size = size;
        this.gvi = gvi;
        this.xmla = xmla;
        this.alerts = alerts;
        this.cachingPolicyConfiguration = configuration;
    }

    public void validate() throws OlapConfigurationException {

        if (mode == null) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "Result cache mode");
        }

        // With caching off, size and policy are not checked and no policy object is created.
        if (mode == OlapResultCacheMode.OFF) {
            return;
        }

        // Zero, which is also what an absent element leaves in this int field, counts as missing.
        if (size == 0) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "Result cache size");
        }

        if (cachingPolicyConfiguration == null) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "Result cache cachingPolicyConfiguration");
        }

        // Rejects a blank class name and substitutes variables in the parameter values before they
        // are read below.
        cachingPolicyConfiguration.validate();

        try {
            Class<?> clazz = Class.forName(cachingPolicyConfiguration.getClazz());
            // The class needs an accessible no-argument constructor. A class that does not
            // implement IOlapResultCachePolicy fails the cast with ClassCastException, which the
            // RuntimeException branch wraps like the reflection errors.
            cachingPolicy = (IOlapResultCachePolicy) clazz.getDeclaredConstructor().newInstance();
            cachingPolicy.configure(cachingPolicyConfiguration.createServiceConfiguration());

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | RuntimeException |
                 NoSuchMethodException | InvocationTargetException ex) {
            throw new OlapConfigurationException(ex, OlapConfigurationErrorCode.GENERAL_ERROR,
                    "result cache caching policy setup error");
        }
    }

    public OlapResultCacheMode getMode() {
        return this.mode;
    }

    public int getSize() {
        return this.size;
    }

    public boolean isGvi() {
        return this.gvi;
    }

    public boolean isXmla() {
        return this.xmla;
    }

    public boolean isRestApi() {
        return restApi == null || restApi;
    }

    public boolean isAlerts() {
        return alerts != null && alerts;
    }

    public IOlapResultCachePolicy getCachingPolicy() {
        return this.cachingPolicy;
    }

}
