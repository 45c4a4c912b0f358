/*
 * Base type for a plugin section that sets itself up and checks itself against an optional runtime
 * class loader.
 */
package rallemex.iccube.configuration.component.plugins;

import rallemex.iccube.configuration.OlapConfigurationException;

import org.jetbrains.annotations.Nullable;

public abstract class OlapConfPlugin {

    public abstract void setupAndValidate(@Nullable ClassLoader runtimeClassLoader) throws OlapConfigurationException;

}
