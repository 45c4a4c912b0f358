/*
 * Binds an `olapMethods` configuration element that pairs a module name with a factory class.
 * `setupAndValidate` loads the class and creates one instance through its no-argument constructor.
 * It keeps that instance as the module's method-call instruction factory. `register` passes that
 * same instance to a methods repository and returns it, so validation has to come before
 * registration.
 */
package rallemex.iccube.configuration.component.plugins.method;

import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.configuration.component.plugins.OlapConfPlugin;
import rallemex.iccube.olap.eval.method.OlapModuleMethodCallInstrFactory;
import rallemex.iccube.olap.eval.method.OlapModuleMethodsRepository;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name= "olapMethods")
public class OlapConfMethodsPlugin extends OlapConfPlugin
{
    @XmlAttribute(name="moduleName", required = true)
    private String moduleName= "";

    @XmlAttribute(name="className", required = true)
    private String className;

    /**
     * Not bound from XML; it holds the instance built by `setupAndValidate` and is null before
     * that.
     */
    @XmlTransient private OlapModuleMethodCallInstrFactory factory;

    public String getModuleName() { return moduleName; }

    @Override
    public void setupAndValidate(@Nullable ClassLoader classLoader) throws OlapConfigurationException
    {
        try {
            Class<?> clazz;
            if (classLoader == null) {
                clazz= Class.forName(this.className);
            } else {
                clazz= classLoader.loadClass(this.className);
            }
            // Needs an accessible no-argument constructor. A constructor that throws surfaces as
            // `InvocationTargetException`, and all such failures share the
            // `INVALID_JAVA_CLASS_NAME` code.
            this.factory = (OlapModuleMethodCallInstrFactory) clazz.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | NoSuchMethodException
                | InvocationTargetException ex) {
            OlapLoggers.BUILDER.error("methods plugin validation error", ex);
            throw new OlapConfigurationException(OlapConfigurationErrorCode.INVALID_JAVA_CLASS_NAME, this.className, ex);
        }
    }

    public OlapModuleMethodCallInstrFactory register(OlapModuleMethodsRepository repository)
    {
        // Every call registers the same instance again rather than a fresh factory.
        repository.registerModule(factory);
        return factory;
    }
}
