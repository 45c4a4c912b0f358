/*
 * Binds an `authenticationService` configuration element that names a Java class and turns that
 * name into a loaded class. `setupAndValidate` resolves the name and keeps the result in `clazz`.
 * `register` then hands that class to the authentication service repository. `setupAndValidate`
 * must therefore run first; otherwise `register` adds nothing and returns null.
 */
package rallemex.iccube.configuration.component.plugins.intializer;

import rallemex.iccube.authentication.OlapAuthenticationServiceClasses;
import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.configuration.component.plugins.OlapConfPlugin;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name= "authenticationService")
public class OlapConfAuthenticationServicePlugin extends OlapConfPlugin
{
    @XmlAttribute(name="className", required = true)
    private String className;

    /**
     * Transient, so JAXB neither reads nor writes it; it stays null until `setupAndValidate`
     * succeeds.
     */
    @XmlTransient
    @Nullable
    private Class clazz;

    public OlapConfAuthenticationServicePlugin()
    {
        super();
    }

    public OlapConfAuthenticationServicePlugin(String className)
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
        // A blank or whitespace-only name is rejected before any class loading, and the error
        // carries the word "missing" instead of the name.
        if (this.className == null || this.className.trim().isEmpty()) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.INVALID_JAVA_CLASS_NAME, "missing");
        }

        try {
            // A null loader falls back to `Class.forName`, which also initializes the class;
            // `loadClass` on a given loader does not have to.
            if (classLoader == null) {
                clazz= Class.forName(this.className);
            } else {
                clazz= classLoader.loadClass(this.className);
            }
        } catch (ClassNotFoundException ex) {
            OlapLoggers.BUILDER.error("initialization plugin validation error", ex);
            throw new OlapConfigurationException(OlapConfigurationErrorCode.INVALID_JAVA_CLASS_NAME, this.className, ex);
        }
    }

    @Nullable
    public Class<?> register(OlapAuthenticationServiceClasses repository)
    {
        // Before a successful `setupAndValidate`, the repository is left untouched and null is
        // returned.
        if (clazz != null) {
            repository.add(clazz);
            return clazz;
        } else return null;
    }
}
