/*
 * Names the tenantsDirectory setting, which OlapDirectories treats as optional; the value is held
 * by OlapDirectoryConfiguration.
 */
package rallemex.iccube.directories.impl;

import rallemex.iccube.directories.OlapDirectoryConfiguration;

/**
 * <code>&lt;tenantsDirectory&gt;</code> : the directory of the tenants definitions.
 */
public class OlapTenantsDirectoryConfiguration extends OlapDirectoryConfiguration {

  public OlapTenantsDirectoryConfiguration() {
  }

  /**
   * Hands the given value to the parent constructor.
   */
  public OlapTenantsDirectoryConfiguration(String value) {
    super(value);
  }

  @Override
  public String getName() {
    return "tenantsDirectory";
  }
}
