/*
 * Reads a `builder` XML element whose required className attribute names a Java class, and
 * registers that class with the builder meta-information repository. setupAndValidate must succeed
 * first, because it resolves the name into clazz; register then passes that class to the
 * repository and returns it.
 */
package rallemex.iccube.configuration.component.plugins.builder;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.builder.OlapBuilderMetaInformationRepository;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.configuration.component.plugins.OlapConfPlugin;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unchecked")
@XmlRootElement(name = "builder")
public class OlapConfBuilderPlugin extends OlapConfPlugin {
    @XmlAttribute(name = "className", required = true)
    private String className;

    /**
     * Not bound from XML. It stays null until setupAndValidate succeeds, and register checks for
     * that.
     */
    @XmlTransient
    @Nullable
    private Class clazz;

    public OlapConfBuilderPlugin() {
    }

    public OlapConfBuilderPlugin(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    @Override
    public void setupAndValidate(@Nullable ClassLoader classLoader) throws OlapConfigurationException {
        // A null, empty or whitespace-only name such as "  " fails with the text "missing" before
        // any class lookup is tried.
        if ((className == null) || className.trim().isEmpty()) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.INVALID_JAVA_CLASS_NAME, "missing");
        }

        try {
            // With no loader, Class.forName resolves the name through this class's own loader;
            // otherwise the supplied loader resolves it.
            if (classLoader == null) {
                clazz = Class.forName(className);
            }
            else {
                clazz = classLoader.loadClass(className);
            }
        }
        catch(ClassNotFoundException ex) {
            OlapLoggers.BUILDER.error("builder plugin validation error", ex);
            throw new OlapConfigurationException(OlapConfigurationErrorCode.INVALID_JAVA_CLASS_NAME, className, ex);
        }
    }

    public Class register(OlapBuilderMetaInformationRepository builderMetaInformationRepository)
            throws OlapBuilderErrorException {
        Class myClass = clazz;
        if (myClass != null) {
            builderMetaInformationRepository.register(true, myClass);
            return myClass;
        }
        else {
            // Reached when register is called before a successful setupAndValidate.
            throw new CdProgrammingException("Forgot setupAndValidate ?");
        }
    }
}
