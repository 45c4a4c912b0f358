/*
 * Configures an `olapFunction` XML element whose className must name a subclass of OlapFunction
 * that has a usable no-arg constructor. setupAndValidate loads the class, checks its type and
 * creates the single function object. register then adds that object to the function repository as
 * a standard function, applying overwriteExisting, and returns it in a one-element list. Each kind
 * of setup failure maps to its own configuration error code.
 */
package rallemex.iccube.configuration.component.plugins.function;

import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionRepository;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "olapFunction")
public class OlapConfOlapFunctionPlugin extends OlapConfFunctionPlugin {
    @XmlAttribute(name = "className", required = true)
    private   String       className;

    /**
     * Defaults to false when the XML attribute is absent.
     */
    @XmlAttribute(name = "overwriteExisting")
    private   boolean      overwriteExisting;

    /**
     * Not bound from XML; it holds the one instance built by setupAndValidate, which each register
     * call passes to the repository.
     */
    @XmlTransient
    private   OlapFunction olapFunction;

    public OlapConfOlapFunctionPlugin() {
    }

    public OlapConfOlapFunctionPlugin(String className, boolean overwriteExisting) {
        this.className         = className;
        this.overwriteExisting = overwriteExisting;
    }

    @Override
    public void setupAndValidate(@Nullable ClassLoader classLoader) throws OlapConfigurationException {
        Class<?> function;
        try {
            // With no loader, Class.forName resolves the name through this class's own loader;
            // otherwise the supplied loader is used.
            if (classLoader == null) {
                function = Class.forName(className);
            }
            else {
                function = classLoader.loadClass(className);
            }
        }
        catch(ClassNotFoundException ex) {
            OlapLoggers.BUILDER.error("MDX function plugin validation error", ex);
            throw new OlapConfigurationException(OlapConfigurationErrorCode.INVALID_JAVA_CLASS_NAME, className,
                                                 ex);
        }
        // The type is checked before instantiation, so a wrong class reports
        // CLASS_NOT_EXTENDING_OTHER_CLASS and names the expected base class, rather than failing
        // on the cast.
        if (!OlapFunction.class.isAssignableFrom(function)) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.CLASS_NOT_EXTENDING_OTHER_CLASS,
                                                 className,
                                                 OlapFunction.class.getName());
        }
        try {
            // A missing no-arg constructor, an abstract class or a constructor that throws all map
            // to CLASS_FAILED_ON_EMPTY_CONSTRUCTOR. An inaccessible constructor maps to
            // CLASS_CONSTRUCTOR_ILLEGAL_ACCESS.
            olapFunction = (OlapFunction) function.getDeclaredConstructor().newInstance();
        }
        catch(InstantiationException | NoSuchMethodException | InvocationTargetException ex) {
            OlapLoggers.BUILDER.error("MDX function plugin validation error", ex);
            throw new OlapConfigurationException(OlapConfigurationErrorCode.CLASS_FAILED_ON_EMPTY_CONSTRUCTOR,
                                                 className,
                                                 ex);
        }
        catch(IllegalAccessException ex) {
            OlapLoggers.BUILDER.error("MDX function plugin validation error", ex);
            throw new OlapConfigurationException(OlapConfigurationErrorCode.CLASS_CONSTRUCTOR_ILLEGAL_ACCESS,
                                                 className,
                                                 ex);
        }
    }

    @Override
    public List<OlapFunction> register(OlapFunctionRepository repository) throws OlapConfigurationException {
        // A new list is built on each call and always holds exactly the one configured function.
        List<OlapFunction> functions = new ArrayList<>();
        repository.registerStandardFunction(olapFunction, overwriteExisting, true);
        functions.add(olapFunction);
        return functions;
    }

    public String getClassName() {
        return className;
    }

    public boolean isOverwriteExisting() {
        return overwriteExisting;
    }
}
