/*
 * Names the pluginsDirectory setting; it has no constructor taking a value, and OlapDirectories
 * takes the plugins directory from the runtime instead.
 */
package rallemex.iccube.directories.impl;

import rallemex.iccube.directories.OlapDirectoryConfiguration;

/**
 * <code>&lt;pluginsDirectory&gt;</code> : the directory of the plugins.
 */
public class OlapPluginsDirectoryConfiguration extends OlapDirectoryConfiguration {

  public OlapPluginsDirectoryConfiguration() {
  }

  @Override
  public String getName() {
    return "pluginsDirectory";
  }
}
