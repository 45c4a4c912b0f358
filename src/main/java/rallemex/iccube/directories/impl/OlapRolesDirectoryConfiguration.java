/*
 * Names the rolesDirectory setting; the value itself is held and handled by
 * OlapDirectoryConfiguration.
 */
package rallemex.iccube.directories.impl;

import rallemex.iccube.directories.OlapDirectoryConfiguration;

/**
 * <code>&lt;rolesDirectory&gt;</code> : the directory of the roles definitions.
 */
public class OlapRolesDirectoryConfiguration extends OlapDirectoryConfiguration {

  public OlapRolesDirectoryConfiguration() {
  }

  /**
   * Hands the given value to the parent constructor.
   */
  public OlapRolesDirectoryConfiguration(String value) {
    super(value);
  }

  @Override
  public String getName() {
    return "rolesDirectory";
  }
}
