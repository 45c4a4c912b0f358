/*
 * Configures a `tableAggregator` XML element whose className names either an aggregator factory or
 * an aggregator itself; name is the key it is registered under. setupAndValidate loads the class,
 * builds one instance through its no-arg constructor and turns either kind into a factory.
 * register then stores name and that factory in the table aggregator repository, and getUxInfo
 * uses the factory to describe the plugin.
 */
package rallemex.iccube.configuration.component.plugins.function;

import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.configuration.component.plugins.OlapConfPlugin;
import rallemex.iccube.olap.eval.facts.aggregation.table.IOlapFactTableAggregator;
import rallemex.iccube.olap.eval.facts.aggregation.table.IOlapFactTableAggregatorFactory;
import rallemex.iccube.olap.eval.facts.aggregation.table.OlapTableAggregatorRepository;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "tableAggregator")
public class OlapConfJavaTableAgrregatorPlugin extends OlapConfPlugin {
    @XmlAttribute(name = "name")
    private              String                          name;

    @XmlAttribute(name = "className", required = true)
    private              String                          className;

    /**
     * Not bound from XML. While it is null, for example before setup, getUxInfo reports that state
     * instead of failing.
     */
    @XmlTransient
    private              IOlapFactTableAggregatorFactory factory;

    @Override
    public void setupAndValidate(@Nullable ClassLoader classLoader) throws OlapConfigurationException {
        try {
            Class<?> functionContainerClass;
            if (classLoader == null) {
                functionContainerClass = Class.forName(className);
            }
            else {
                functionContainerClass = classLoader.loadClass(className);
            }
            // Only a declared no-arg constructor is used; a class without one raises
            // NoSuchMethodException, which is caught below.
            Constructor<?> declaredConstructor = functionContainerClass.getDeclaredConstructor();
            Object instance = declaredConstructor.newInstance();
            // A factory instance is stored and used directly as the factory.
            if (instance instanceof IOlapFactTableAggregatorFactory aggregatorFactory) {
                this.factory = aggregatorFactory;
            }
            else if (instance instanceof IOlapFactTableAggregator) {
                // For a plain aggregator, the probe instance is dropped and each factory call runs
                // the same constructor again, so every caller gets a new aggregator. A failure at
                // that later point is wrapped in a RuntimeException.
                this.factory = () -> {
                    try {
                        return (IOlapFactTableAggregator) declaredConstructor.newInstance();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                };
            }
            else {
                // Any other type is rejected. This exception is not among the caught types, so it
                // propagates unchanged and without a cause.
                OlapLoggers.BUILDER.error("Java function plugin validation error");
                throw new OlapConfigurationException(OlapConfigurationErrorCode.INVALID_JAVA_CLASS_NAME,
                                                     className);
            }
        }
        catch(ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException |
              InvocationTargetException ex) {
            OlapLoggers.BUILDER.error("Java function plugin validation error", ex);
            throw new OlapConfigurationException(OlapConfigurationErrorCode.INVALID_JAVA_CLASS_NAME, className,
                                                 ex);
        }
    }

    public void register(OlapTableAggregatorRepository repository) throws OlapConfigurationException {
        repository.register(name,
                            factory);
    }

    public String getUxInfo() {
        if (factory == null) {
            return name + " NO FACTORY (" + className + ")";
        }

        // A new aggregator is built only to ask for its description. For example, name "sum" and
        // className "com.x.Agg" give "sum, <info> (com.x.Agg)".
        IOlapFactTableAggregator aggregator = this.factory.newInstance();
        String uxInfo = aggregator.getUxInfo();
        return name + ", " + uxInfo + " (" + className + ")";
    }
}
