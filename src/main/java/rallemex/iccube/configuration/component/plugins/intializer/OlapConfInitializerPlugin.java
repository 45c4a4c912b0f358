/*
 * Binds an `initialization` configuration element that names a class whose static `init` method is
 * run as part of validation. `setupAndValidate` loads the class through the given loader, or
 * through `Class.forName` when none is given, then looks up `init` and invokes it. Each reflective
 * failure is logged and mapped to its own configuration error code. Because the call happens
 * inside validation, every call of `setupAndValidate` runs `init` again.
 */
package rallemex.iccube.configuration.component.plugins.intializer;

import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.configuration.component.plugins.OlapConfPlugin;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name= "initialization")
public class OlapConfInitializerPlugin extends OlapConfPlugin
{
    @XmlAttribute(name="className", required = true)
    private String className;

    public OlapConfInitializerPlugin()
    {
        super();
    }

    public OlapConfInitializerPlugin(String className)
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
        // An empty or whitespace-only name fails here with "missing" before anything is loaded.
        if (this.className == null || this.className.trim().isEmpty()) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.INVALID_JAVA_CLASS_NAME, "missing");
        }

        try {
            Class clazz;
            if (classLoader == null) {
                clazz= Class.forName(this.className);
            } else {
                clazz= classLoader.loadClass(this.className);
            }

            // `getDeclaredMethod` only finds a no-argument `init` declared on this class itself,
            // not one inherited from a superclass.
            Method method= clazz.getDeclaredMethod("init");
            // The null receiver means `init` is expected to be static, and its return value is
            // discarded.
            method.invoke(null);
        } catch (ClassNotFoundException ex) {
            OlapLoggers.BUILDER.error("initialization plugin validation error", ex);
            throw new OlapConfigurationException(OlapConfigurationErrorCode.INVALID_JAVA_CLASS_NAME, this.className, ex);
        } catch (NoSuchMethodException ex) {
            OlapLoggers.BUILDER.error("initialization plugin validation error", ex);
            throw new OlapConfigurationException(OlapConfigurationErrorCode.MISSING_INIT_METHOD, this.className, ex);
        } catch (InvocationTargetException ex) {
            OlapLoggers.BUILDER.error("initialization plugin validation error", ex);
            throw new OlapConfigurationException(OlapConfigurationErrorCode.INIT_METHOD_ERROR, this.className, ex);
        } catch (IllegalAccessException ex) {
            OlapLoggers.BUILDER.error("initialization plugin validation error", ex);
            throw new OlapConfigurationException(OlapConfigurationErrorCode.INIT_METHOD_ERROR, this.className, ex);
        }
    }
}
