/*
 * Names the multiTenantDirectory setting, which OlapDirectories treats as optional; the value is
 * held by OlapDirectoryConfiguration.
 */
package rallemex.iccube.directories.impl;

import rallemex.iccube.directories.OlapDirectoryConfiguration;

/**
 * <code>&lt;multiTenantDirectory&gt;</code> : the directory of the tenants data.
 */
public class OlapMultiTenantDirectoryConfiguration extends OlapDirectoryConfiguration {

  public OlapMultiTenantDirectoryConfiguration() {
  }

  /**
   * Hands the given value to the parent constructor.
   */
  public OlapMultiTenantDirectoryConfiguration(String value) {
    super(value);
  }

  @Override
  public String getName() {
    return "multiTenantDirectory";
  }
}
