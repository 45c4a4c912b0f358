/*
 * Configures an `olapStatFunction` XML element that exposes a statistics class as an MDX function
 * under mdxFunctionName. setupAndValidate loads className, replaces a missing description with an
 * empty one, checks the name, and instantiates the class as either a two-expression or a
 * one-expression statistics plugin. register passes whichever instance was set, together with the
 * name, overwrite flag and description, to the repository's stat user-function registration. It
 * returns the resulting function in a one-element list, and fails if setup never succeeded.
 */
package rallemex.iccube.configuration.component.plugins.function;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionRepository;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.plugin.function.OlapPluginOneExprStatFunctions;
import rallemex.iccube.plugin.function.OlapPluginTwoExprStatFunctions;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "olapStatFunction")
public class OlapConfOlapStatFunctionPlugin extends OlapConfFunctionPlugin {
    @XmlAttribute(name = "mdxFunctionName", required = true)
    private String                       mdxFunctionName;

    @XmlAttribute(name = "className", required = true)
    private String                       className;

    @XmlAttribute(name = "overwriteExisting")
    private boolean                      overwriteExisting;

    /**
     * Optional; setupAndValidate turns a missing value into an empty string before it reaches the
     * repository.
     */
    @XmlAttribute(name = "mdxFunctionDescription")
    private String                       mdxFunctionDescription;

    /**
     * olapFunction1D and olapFunction2D are excluded from XML. A successful setupAndValidate sets
     * one of them, and register uses whichever is non-null, checking the one-expression field
     * first.
     */
    @XmlTransient
    private OlapPluginOneExprStatFunctions olapFunction1D;

    @XmlTransient
    private OlapPluginTwoExprStatFunctions olapFunction2D;

    public OlapConfOlapStatFunctionPlugin() {
    }

    public OlapConfOlapStatFunctionPlugin(String  mdxFunctionName,
                                          String  className,
                                          boolean overwriteExisting,
                                          String  mdxFunctionDescription) {
        this.mdxFunctionName        = mdxFunctionName;
        this.className              = className;
        this.overwriteExisting      = overwriteExisting;
        this.mdxFunctionDescription = mdxFunctionDescription;
    }

    @Override
    public void setupAndValidate(@Nullable ClassLoader classLoader) throws OlapConfigurationException {
        Class<?> function;
        try {
            if (classLoader == null) {
                function = Class.forName(className);
            }
            else {
                function = classLoader.loadClass(className);
            }
        }
        catch(ClassNotFoundException ex) {
            // The class is looked up before the name is checked, so a configuration with both a
            // bad class and an empty name reports the class error.
            OlapLoggers.BUILDER.error("MDX stats function plugin validation error", ex);
            throw new OlapConfigurationException(OlapConfigurationErrorCode.INVALID_JAVA_CLASS_NAME, className,
                                                 ex);
        }

        // This runs even when the name check below fails, so once class loading has succeeded the
        // getter returns "" instead of null.
        mdxFunctionDescription = mdxFunctionDescription == null ? "" : mdxFunctionDescription;
        // A null, empty or blank name such as "  " is rejected with REP_EMPTY_MDX_FUNCTION_NAME.
        if ((mdxFunctionName == null) || mdxFunctionName.trim().isEmpty()) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.REP_EMPTY_MDX_FUNCTION_NAME,
                                                 mdxFunctionName);
        }
        try {
            // The two-expression type is tested first, so a class assignable to both types is
            // treated as a two-expression function.
            if (OlapPluginTwoExprStatFunctions.class.isAssignableFrom(function)) {
                olapFunction2D = (OlapPluginTwoExprStatFunctions) function.getDeclaredConstructor().newInstance();
            }
            else if (OlapPluginOneExprStatFunctions.class.isAssignableFrom(function)) {
                olapFunction1D = (OlapPluginOneExprStatFunctions) function.getDeclaredConstructor().newInstance();
            }
            else {
                // The two accepted base types are joined with " or " to form the expected-class
                // text of the error.
                String expected = OlapPluginOneExprStatFunctions.class.getName() +
                                  " or " +
                                  OlapPluginTwoExprStatFunctions.class.getName();
                throw new OlapConfigurationException(OlapConfigurationErrorCode.CLASS_NOT_EXTENDING_OTHER_CLASS,
                                                     className,
                                                     expected);
            }
        }
        catch(InstantiationException | NoSuchMethodException | InvocationTargetException ex) {
            // A missing no-arg constructor, an abstract class or a constructor that throws all
            // report CLASS_FAILED_ON_EMPTY_CONSTRUCTOR. An inaccessible constructor reports
            // CLASS_CONSTRUCTOR_ILLEGAL_ACCESS just below.
            OlapLoggers.BUILDER.error("MDX stats function plugin validation error", ex);
            throw new OlapConfigurationException(OlapConfigurationErrorCode.CLASS_FAILED_ON_EMPTY_CONSTRUCTOR,
                                                 className,
                                                 ex);
        }
        catch(IllegalAccessException ex) {
            OlapLoggers.BUILDER.error("MDX stats function plugin validation error", ex);
            throw new OlapConfigurationException(OlapConfigurationErrorCode.CLASS_CONSTRUCTOR_ILLEGAL_ACCESS,
                                                 className,
                                                 ex);
        }
    }

    @Override
    public List<OlapFunction> register(OlapFunctionRepository repository) throws OlapConfigurationException {
        List<OlapFunction> functions = new ArrayList<>();
        // Both branches make the same registration call and differ only in which plugin object
        // they pass.
        if (olapFunction1D != null) {
            OlapFunction function = repository.registerOlapStatUserFunction(mdxFunctionName,
                                                                            olapFunction1D,
                                                                            overwriteExisting,
                                                                            mdxFunctionDescription);
            functions.add(function);
        }
        else if (olapFunction2D != null) {
            OlapFunction function = repository.registerOlapStatUserFunction(mdxFunctionName,
                                                                            olapFunction2D,
                                                                            overwriteExisting,
                                                                            mdxFunctionDescription);
            functions.add(function);
        }
        else {
            // Neither field is set, so setupAndValidate has not completed successfully on this
            // object.
            throw new CdProgrammingException("Missing setupAndValidate()");
        }
        return functions;
    }

    public String getMdxFunctionName() {
        return mdxFunctionName;
    }

    public String getClassName() {
        return className;
    }

    public boolean isOverwriteExisting() {
        return overwriteExisting;
    }

    public String getMdxFunctionDescription() {
        return mdxFunctionDescription;
    }
}
