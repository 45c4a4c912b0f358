/*
 * Callback pair for class registration: onBegin takes no arguments, and onClassRegistered receives
 * a class and may fail with OlapConfigurationException.
 */
package rallemex.iccube.configuration.component.plugins;

import rallemex.iccube.configuration.OlapConfigurationException;

public interface OlapConfPluginClassProcessor {

    void onBegin();

    void onClassRegistered(@SuppressWarnings("rawtypes") Class clazz) throws OlapConfigurationException;

}
