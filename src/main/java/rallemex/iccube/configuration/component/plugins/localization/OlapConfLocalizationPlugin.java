/*
 * Binds a `localization` configuration element that names a class and loads it during validation.
 * `setupAndValidate` checks that the name is not blank. It then loads the class through the given
 * loader, or through `Class.forName` when none is given, and caches it in `clazz`.
 * `getLocalization` exposes that cached class, which is null until validation has succeeded.
 */
package rallemex.iccube.configuration.component.plugins.localization;

import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.configuration.component.plugins.OlapConfPlugin;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name= "localization")
public class OlapConfLocalizationPlugin extends OlapConfPlugin
{
    @XmlAttribute(name="className", required = true)
    private String className;

    /**
     * Excluded from XML binding; it only holds the class resolved from `className`.
     */
    @XmlTransient
    @Nullable
    private Class clazz;

    public OlapConfLocalizationPlugin()
    {
        super();
    }

    public OlapConfLocalizationPlugin(String className)
    {
        super();
        this.className= className;
    }

    public String getClassName()
    {
        return className;
    }

    @Override
    public void setupAndValidate(@Nullable ClassLoader classLoader) throws OlapConfigurationException
    {
        // A blank name is reported as "missing" rather than echoing the value.
        if (this.className== null || this.className.trim().isEmpty()) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.INVALID_JAVA_CLASS_NAME, "missing");
        }

        try {
            if (classLoader == null) {
                clazz= Class.forName(this.className);
            } else {
                clazz= classLoader.loadClass(this.className);
            }
        } catch (ClassNotFoundException ex) {
            // The cause is logged before being wrapped, so the loader's stack trace survives even
            // if the caller drops the wrapped exception.
            OlapLoggers.BUILDER.error("localization plugin validation error", ex);
            throw new OlapConfigurationException(OlapConfigurationErrorCode.INVALID_JAVA_CLASS_NAME, this.className, ex);
        }
    }

    /**
     * Returns null when `setupAndValidate` has not run or did not complete.
     */
    @Nullable
    public Class<?> getLocalization()
    {
        return clazz;
    }
}
