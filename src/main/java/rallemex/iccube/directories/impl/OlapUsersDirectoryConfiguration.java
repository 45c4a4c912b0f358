/*
 * Names the usersDirectory setting; the value itself is held and handled by
 * OlapDirectoryConfiguration.
 */
package rallemex.iccube.directories.impl;

import rallemex.iccube.directories.OlapDirectoryConfiguration;

/**
 * <code>&lt;usersDirectory&gt;</code> : the directory of the users definitions.
 */
public class OlapUsersDirectoryConfiguration extends OlapDirectoryConfiguration {

  public OlapUsersDirectoryConfiguration() {
  }

  /**
   * Hands the given value to the parent constructor.
   */
  public OlapUsersDirectoryConfiguration(String value) {
    super(value);
  }

  @Override
  public String getName() {
    return "usersDirectory";
  }
}
