/*
 * Configures a `javaFunctions` XML element that names a class whose functions are registered under
 * a module. setupAndValidate resolves className into functionContainerClass. register then passes
 * that class, moduleName and both overwrite flags to the repository's Java user-function
 * registration and returns the functions the repository reports. Because register needs the
 * resolved class, setupAndValidate has to run first.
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

import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "javaFunctions")
public class OlapConfJavaFunctionsPlugin extends OlapConfFunctionPlugin {
    /**
     * Defaults to an empty string when the attribute is absent, although the four-argument
     * constructor can set any value.
     */
    @XmlAttribute(name = "moduleName")
    private String  moduleName      = "";

    @XmlAttribute(name = "className", required = true)
    private String  className;

    /**
     * When their attributes are omitted, overwriteMain defaults to false and overwriteModule to
     * true. Both are passed to the repository unchanged.
     */
    @XmlAttribute(name = "overwriteMain")
    private boolean overwriteMain   = false;

    @XmlAttribute(name = "overwriteModule")
    private boolean overwriteModule = true;

    /**
     * Not bound from XML; only setupAndValidate sets it.
     */
    @XmlTransient
    private Class<?> functionContainerClass;

    public OlapConfJavaFunctionsPlugin() {
    }

    public OlapConfJavaFunctionsPlugin(String moduleName,
                                       String className,
                                       boolean overwriteMain,
                                       boolean overwriteModule) {
        this.moduleName      = moduleName;
        this.className       = className;
        this.overwriteMain   = overwriteMain;
        this.overwriteModule = overwriteModule;
    }

    @Override
    public void setupAndValidate(@Nullable ClassLoader classLoader) throws OlapConfigurationException {
        try {
            // A null loader falls back to Class.forName, which uses this class's own loader;
            // otherwise the supplied loader looks up the name.
            if (classLoader == null) {
                functionContainerClass = Class.forName(className);
            }
            else {
                functionContainerClass = classLoader.loadClass(className);
            }
        }
        catch(ClassNotFoundException ex) {
            // The lookup failure is logged with its cause, then rethrown as an
            // INVALID_JAVA_CLASS_NAME error that carries the unresolved name.
            OlapLoggers.BUILDER.error("Java function plugin validation error", ex);
            throw new OlapConfigurationException(OlapConfigurationErrorCode.INVALID_JAVA_CLASS_NAME, className,
                                                 ex);
        }
    }

    @Override
    public List<OlapFunction> register(OlapFunctionRepository repository) throws OlapConfigurationException {
        return repository.registerJavaUserFunctions(moduleName,
                                                    functionContainerClass,
                                                    overwriteMain,
                                                    overwriteModule);
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getClassName() {
        return className;
    }

    public boolean isOverwriteMain() {
        return overwriteMain;
    }

    public boolean isOverwriteModule() {
        return overwriteModule;
    }
}
